/*
 * Lets a screen hand out the DataLayoutHelper that manages its layout states.
 */
package org.velnerix.widget;

public interface DataLayoutHost {
    DataLayoutHelper getLayout();
}
