/*
 * Keeps the preview target in a static volatile field, so any thread that reads it next sees the
 * latest value set.
 */
package org.velnerix.pref;

import org.velnerix.pref.h4.PageDirection;

/**
 * Reader settings for the next reader launch. A settings page sets the preview before it opens a
 * book in the reader to show a choice on a real page.
 */
public class ReadPrefs {
    public static volatile PageDirection previewTarget;

    public static void setPreview(final PageDirection target, final boolean hasToc) {
        previewTarget = target;
    }
}
