/*
 * Reads a speech unit from JSON, defaulting type to 21 and text to null, and matches it to the
 * page's speech rectangles by key.
 */
package org.velnerix.codec.position;

import org.json.JSONException;
import org.json.JSONObject;
import org.velnerix.read.PageView;

import java.util.ArrayList;
import java.util.List;

/**
 * One read-aloud unit (a sentence, type 21, or a paragraph, type 22) with its xpath. Equal when
 * type and xpath are equal.
 */
public class SpeechPosition extends BasePosition {
    public int type;
    public boolean locked;
    public final String text;

    public SpeechPosition(final JSONObject json) throws JSONException {
        super(json);
        type = json.optInt("type", 21);
        text = json.optString("text", null);
    }

    public String getXpath() {
        return xPath;
    }

    /**
     * The page's speech rectangles that belong to this unit; null when the page has none loaded.
     */
    public List<PagePositionRect> getRects(PageView page) {
        final List<PageSpeechRect> all = page.getSpeechRects();
        if (all == null) {
            return null;
        }
        // getKey falls back to the page number when there is no xpath, so rects are then matched
        // against that text.
        final String key = getKey();
        final List<PagePositionRect> result = new ArrayList<>();
        for (PageSpeechRect rect : all) {
            if (key.equals(rect.xPath)) {
                result.add(rect);
            }
        }
        // An empty list means rects are loaded but none belong to this unit, unlike null.
        return result;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SpeechPosition)) {
            return false;
        }
        final SpeechPosition other = (SpeechPosition) o;
        // Page and text are not compared, so the same type and xpath on different pages count as
        // equal.
        return type == other.type && (xPath == null ? other.xPath == null : xPath.equals(other.xPath));
    }

    @Override
    public int hashCode() {
        return 31 * type + (xPath == null ? 0 : xPath.hashCode());
    }
}
