/*
 * Upgrades a backup's JSON in two passes: each document under "docs" may get a new uri and has its
 * aliases cleared, recording old-to-new uri in a shared map, then each collection under "colls"
 * has its document uri list rewritten through that map. The document pass must run first, because
 * the collection pass only reads the map.
 */
package org.velnerix.service;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.velnerix.App;

import cyrenor.android.utils.L;

class BackupMigration102 {

    public static JSONObject migrate(JSONObject backup) throws JSONException {
        if (App.DEBUG) {
            L.log("BackupMigration102 migrate");
        }

        // Filled by migrateDocument with every document uri, changed or not, and read only by
        // migrateCollection.
        HashMap<String, String> mapping = new HashMap<>();

        JSONArray docs = backup.getJSONArray("docs");
        for (int i = 0; i < docs.length(); i++) {
            JSONObject doc = docs.getJSONObject(i);
            doc = migrateDocument(doc, mapping);
            docs.put(i, doc);
        }
        backup.put("docs", docs);

        JSONArray colls = backup.getJSONArray("colls");
        for (int i = 0; i < colls.length(); i++) {
            JSONObject coll = colls.getJSONObject(i);
            coll = migrateCollection(coll, mapping);
            colls.put(i, coll);
        }
        backup.put("colls", colls);

        return backup;
    }

    private static JSONObject migrateCollection(JSONObject coll, Map<String, String> mapping) throws JSONException {
        final JSONArray docs = coll.getJSONArray("docs");
        for (int i = 0; i < docs.length(); i++) {
            String uri = docs.getString(i);
            String newuri = mapping.get(uri);
            // A collection entry is rewritten only when the backup's documents map its uri to a
            // different one.
            if (newuri != null && !uri.equals(newuri)) {
                docs.put(i, newuri);
            }
        }

        coll.put("docs", docs);
        return coll;
    }

    private static JSONObject migrateDocument(JSONObject doc, Map<String, String> mapping) throws JSONException {
        final JSONObject data = doc.getJSONObject("data");

        String uri = doc.getString("uri");
        String newuri = uri;
        // Only uris that begin with "size" and contain no dash are renamed, e.g. "size42" with
        // doc_modified_time "7" becomes "size42-7"; a uri that already has a dash is kept, so a
        // second run renames nothing more.
        if (uri.startsWith("size") && !uri.contains("-")) {
            newuri = uri + "-" + data.getString("doc_modified_time");
            doc.put("uri", newuri);
        }

        doc.put("aliases", new JSONArray());

        mapping.put(uri, newuri);
        return doc;
    }
}
