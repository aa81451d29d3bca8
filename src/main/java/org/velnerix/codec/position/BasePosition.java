/*
 * Carries a reading position as public mutable fields and converts it to and from a JSONObject.
 * The JSON constructor reads every key with a default, so partial records still load. toJson
 * writes the same keys back and leaves out null strings, so a round trip keeps nulls as nulls.
 * getKey gives the identity that subclasses use for equality and for matching rectangles.
 */
package org.velnerix.codec.position;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A place in a document: page, point on the page (fractions), zoom, page count, progress through
 * the book and, for reflowable text, an xpath. Stored as JSON (see toJson).
 */
public class BasePosition {
    public int page;
    public float x;
    public float y;
    public float zoom;
    public int count;
    public double progress;
    /** Place along the book, 0..1; used for tick marks. */
    public double fraction;
    public String xPath;
    protected String prefix;
    protected String suffix;

    public BasePosition() {
    }

    public BasePosition(final JSONObject json) throws JSONException {
        page = json.optInt("page", 0);
        x = (float) json.optDouble("x", 0);
        y = (float) json.optDouble("y", 0);
        zoom = (float) json.optDouble("zoom", 0);
        count = json.optInt("count", 0);
        progress = json.optDouble("progress", 0);
        // Records without a fraction key take progress as their fraction, e.g. progress 0.4 gives
        // fraction 0.4.
        fraction = json.optDouble("fraction", progress);
        xPath = json.has("xpath") ? json.getString("xpath") : null;
        prefix = json.has("prefix") ? json.getString("prefix") : null;
        suffix = json.has("suffix") ? json.getString("suffix") : null;
    }

    /**
     * JSONObject.put rejects NaN or infinite numbers with JSONException, which is why this method
     * declares it.
     */
    public JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("page", page);
        json.put("x", (double) x);
        json.put("y", (double) y);
        json.put("zoom", (double) zoom);
        json.put("count", count);
        json.put("progress", progress);
        json.put("fraction", fraction);
        if (xPath != null) {
            json.put("xpath", xPath);
        }
        if (prefix != null) {
            json.put("prefix", prefix);
        }
        if (suffix != null) {
            json.put("suffix", suffix);
        }
        return json;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getSuffix() {
        return suffix;
    }

    /**
     * The xpath when there is one, otherwise the page number.
     */
    public String getKey() {
        // E.g. page 12 with no xpath gives "12".
        return xPath != null ? xPath : String.valueOf(page);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{page=" + page + ", x=" + x + ", y=" + y
                + ", xPath=" + xPath + '}';
    }
}
