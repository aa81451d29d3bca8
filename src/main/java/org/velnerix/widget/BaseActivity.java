/*
 * Adds nothing to AppCompatActivity; Dialogs and book cards take it as their host type.
 */
package org.velnerix.widget;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
}
