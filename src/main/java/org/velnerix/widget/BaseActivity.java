package org.velnerix.widget;

import androidx.appcompat.app.AppCompatActivity;

import cyrenor.android.utils.L;

public class BaseActivity extends AppCompatActivity {

    protected final L log = new L(getClass().getSimpleName());
}
