/*
 * Adds nothing to BasePosition; it only gives citation-like positions their own type, built from
 * the same JSON.
 */
package org.velnerix.codec.position;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A position that marks a piece of text (a citation, a note or a dictionary word).
 */
public class CitationPosition extends BasePosition {
    public CitationPosition(final JSONObject json) throws JSONException {
        super(json);
    }
}
