/*
 * Appends the doc's doc_modified_time to each doc_uri that starts with size and has no hyphen, so
 * size:1024 modified at 1700 becomes size:1024-1700, then deletes every aliases row.
 */
package org.velnerix.migrate;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

class SizeUriMigration {

  static void migrateSizeUris(SQLiteDatabase db, int oldVersion, int newVersion, String version) {
    String sql = "SELECT doc_id, doc_uri, doc_modified_time FROM docs";
    try (Cursor cursor = db.rawQuery(sql, null)) {

      for (int i = 0; i < cursor.getCount(); i++) {
        cursor.moveToPosition(i);
        rewriteSizeUri(db, cursor);
      }
    }

    db.execSQL("DELETE FROM aliases");
  }

  private static void rewriteSizeUri(SQLiteDatabase db, Cursor cursor) {
    long id = cursor.getLong(0);
    String uri = cursor.getString(1);
    long modified = cursor.getLong(2);

    if (!uri.startsWith("size")) {
      return;
    }

    // Uri already carries the modified time suffix
    if (uri.contains("-")) {
      return;
    }

    String newUri = uri + "-" + modified;

    ContentValues values = new ContentValues();
    values.put("doc_uri", newUri);
    int r = db.update("docs", values, "doc_id=?", new String[] {String.valueOf(id)});
    // Anything but one updated row throws, ending the migration at that doc.
    if (r != 1)
      throw new IllegalStateException();
  }
}
