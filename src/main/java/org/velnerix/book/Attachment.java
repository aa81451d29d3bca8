package org.velnerix.book;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A file attached to a book (for example a cover or a supplement), kept in the book's attachments
 * JSON array.
 */
public class Attachment {
    public final String name;
    public final String uri;
    public final String mimeType;

    public Attachment(JSONObject json) throws JSONException {
        name = json.getString("name");
        uri = json.getString("uri");
        mimeType = json.optString("mime", null);
    }
}
