/*
 * Reads a note's position and builds its anchor range from the JSON anchor key, or from page and
 * xpath when that key is missing.
 */
package org.velnerix.codec.position;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A note attached to a word; anchor is the word range it hangs on. Two notes are equal when they
 * sit on the same xpath of the same page.
 */
public class NotePosition extends CitationPosition {
    public final PositionRange anchor;

    public NotePosition(final JSONObject json) throws JSONException {
        super(json);
        // E.g. page 4 with xpath /p[2] gives 4:/p[2], and page 4 without an xpath gives 4;
        // PositionRange throws NumberFormatException when the page part is not a number.
        final String range = json.optString("anchor", xPath != null ? page + ":" + xPath : String.valueOf(page));
        anchor = new PositionRange(0, range, 0, 1, null);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NotePosition)) {
            return false;
        }
        final NotePosition other = (NotePosition) o;
        // getKey is the xpath, or the page text when there is none, so notes without an xpath
        // match by page alone.
        return page == other.page && getKey().equals(other.getKey());
    }

    @Override
    public int hashCode() {
        return 31 * page + getKey().hashCode();
    }
}
