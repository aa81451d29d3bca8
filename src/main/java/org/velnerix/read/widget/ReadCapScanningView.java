/*
 * Takes ProgressPanel's behaviour as it is, passing the activity and container straight to it.
 */
package org.velnerix.read.widget;

import android.view.View;

import org.velnerix.read.ReadActivity;

/**
 * The scanning panel: ProgressPanel's loading state, then the scan's two counts.
 */
class ReadCapScanningView extends ProgressPanel {
    public ReadCapScanningView(ReadActivity a, View container) {
        super(a, container);
    }
}
