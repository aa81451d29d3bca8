/*
 * A single-method contract: getLabel returns the text shown for one choice.
 */
package org.velnerix.pref.h4;

/**
 * A settings choice with a display label.
 */
public interface Labeled {
    String getLabel();
}
