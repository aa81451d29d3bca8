/*
 * Reads one change row from a database cursor into final fields, orders records by their time, and
 * turns a record into a compact JSON object keyed by single letters.
 */
package org.velnerix.book;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeRecord implements Comparable<ChangeRecord> {
    public static final ChangeRecord[] EMPTY = new ChangeRecord[]{};
    public final long id;
    public final String action;
    public final String uri;
    public final String data;
    public final long time;
    public final int stat;

    /**
     * The cursor must already sit on a row that has all six change_ columns; only the current row
     * is read.
     */
    public ChangeRecord(final Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndex("change_id"));
        action = cursor.getString(cursor.getColumnIndex("change_action"));
        uri = cursor.getString(cursor.getColumnIndex("change_uri"));
        data = cursor.getString(cursor.getColumnIndex("change_data"));
        time = cursor.getLong(cursor.getColumnIndex("change_time"));
        stat = cursor.getInt(cursor.getColumnIndex("change_stat"));
    }

    @Override
    public int compareTo(ChangeRecord other) {
        // Any record sorts after null, since a non-null record compares greater.
        if (other == null) {
            return 1;
        }

        // Only time decides order, so two records with equal times compare as 0 even when their
        // ids differ.
        return Long.compare(this.time, other.time);
    }

    /**
     * The stat field is left out. Keys are i, a, u, d and t, and org.json drops a key whose value
     * is null.
     */
    public JSONObject toJson() throws JSONException {
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put("i", id);
        jsonObject.put("a", action);
        jsonObject.put("u", uri);
        jsonObject.put("d", data);
        jsonObject.put("t", time);
        return jsonObject;
    }

    @Override
    public String toString() {
        return "Change{" +
                "id=" + id +
                ", action='" + action + '\'' +
                ", uri='" + uri + '\'' +
                ", data='" + data + '\'' +
                ", time=" + time +
                ", stat=" + stat +
                '}';
    }
}
