/*
 * Two values; ReadPrefs.previewTarget holds one of them for a preview.
 */
package org.velnerix.pref.h4;

/**
 * How pages follow each other: turned side by side, or scrolled as one vertical list.
 */
public enum PageDirection {
    HORIZONTAL,
    VERTICAL
}
