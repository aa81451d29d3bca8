/*
 * Represents a numbered copy of a document, using the path as both name and base name. The
 * localized copy word is read once at class load; localizeCopyMarker turns "Book #2" into "Book "
 * plus that word plus "2", and getDisplayName appends the word and number only when copyNumber is
 * above 0.
 */
package org.velnerix.book;

import org.velnerix.R;

import cyrenor.android.utils.CyrenorUtils;

public class NumberedDoc extends LangInfo {
    public final static String copyWord = CyrenorUtils.getString(R.string.aa7);
    public final static NumberedDoc[] EMPTY = {};
    public final int copyNumber;
    public final String baseName;

    public NumberedDoc(long id, String path, int color, int copyNumber) {
        super(ItemKind.NUMBERED, DEFAULT_GROUP, path, path, id, null, color);
        this.copyNumber = copyNumber;
        this.baseName = path;
    }

    public static String localizeCopyMarker(String original) {
        if (original == null) {
            return null;
        }

        return original.replace(" #", " " + copyWord);
    }

    public String getDisplayName() {
        return copyNumber > 0 ? getName() + " " + copyWord + copyNumber : getName();
    }
}
