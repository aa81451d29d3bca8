/*
 * Adds a "doc_sha1" field to each document's "data" object, copied from the scheme-specific part
 * of the document's uri.
 */
package org.velnerix.service;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.velnerix.App;

import cyrenor.android.utils.L;

class BackupMigration97 {

    /**
     * Mutates each document in place and returns the same backup object.
     */
    public static JSONObject migrate(JSONObject backup) throws JSONException {
        if (App.DEBUG) {
            L.log("BackupMigration97 migrate");
        }

        JSONArray docs = backup.getJSONArray("docs");
        for (int i = 0; i < docs.length(); i++) {
            JSONObject doc = docs.getJSONObject(i);
            doc = addDocSha1(doc);
            docs.put(i, doc);
        }
        backup.put("docs", docs);

        return backup;
    }

    private static JSONObject addDocSha1(JSONObject doc) throws JSONException {
        final JSONObject data = doc.getJSONObject("data");

        String uri = doc.getString("uri");
        final Uri parse = Uri.parse(uri);

        // For a uri such as "x:abc" the scheme-specific part is "abc"; any existing doc_sha1 value
        // is overwritten.
        data.put("doc_sha1", parse.getSchemeSpecificPart());
        return doc;
    }
}
