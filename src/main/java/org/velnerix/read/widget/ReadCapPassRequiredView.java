/*
 * Reuses PasswordPanel's prompt and submit behaviour unchanged, and only adds the toolbar set up
 * on the same container.
 */
package org.velnerix.read.widget;

import android.view.View;

import org.velnerix.read.ReadActivity;

/**
 * The password panel: PasswordPanel's typed value goes to the reader, which opens the document
 * with it; bind(true) says the last password was wrong.
 */
class ReadCapPassRequiredView extends PasswordPanel {
    public ReadCapPassRequiredView(ReadActivity a, View container) {
        super(a, container);
        setupToolbar(container);
    }
}
