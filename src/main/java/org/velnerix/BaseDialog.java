package org.velnerix;

import androidx.fragment.app.DialogFragment;

/**
 * Base of the app's dialog fragments.
 */
public class BaseDialog extends DialogFragment {
}
