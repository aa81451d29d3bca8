/*
 * Upgrades the docs schema by adding doc_md5 and doc_sha1 columns, an aliases table with its
 * indexes, and a size index in place of docs_sizescan_index, then fills doc_sha1 on every docs
 * row. The DDL runs first so doc_sha1 exists before the row loop writes it, and each write goes
 * through setDocSha1, whose one-row check aborts the migration at the first failing row.
 */
package org.velnerix.migrate;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

class DocHashMigration {

  /**
   * Sets doc_sha1 on the row whose doc_id equals docId. Anything other than exactly one updated row
   * throws, which halts the migration.
   */
  private static void setDocSha1(SQLiteDatabase db, long docId, String sha1) {
    ContentValues values = new ContentValues();
    values.put("doc_sha1", sha1);
    int r = db.update("docs", values, "doc_id=?", new String[] {String.valueOf(docId)});
    if (r != 1)
      throw new IllegalStateException();
  }

  public static void migrate(SQLiteDatabase db, int oldVersion, int newVersion, String version) {
    db.execSQL("ALTER TABLE docs ADD COLUMN doc_md5 TEXT");
    db.execSQL("ALTER TABLE docs ADD COLUMN doc_sha1 TEXT");
    db.execSQL("CREATE TABLE aliases("
        + "doc_id INTEGER, "
        + "doc_uri TEXT UNIQUE NOT NULL "
        + ")");
    db.execSQL("DROP INDEX IF EXISTS docs_sizescan_index");
    db.execSQL("CREATE INDEX docs_size_index ON docs(doc_file_size)");
    db.execSQL("CREATE UNIQUE INDEX aliases_doc_id_index " + "ON aliases(doc_uri)");
    db.execSQL("CREATE INDEX aliases_doc_uri_index " + "ON aliases(doc_id)");

    String sql = "SELECT doc_id, doc_uri FROM docs";

    try (Cursor cursor = db.rawQuery(sql, null)) {

      for (int i = 0; i < cursor.getCount(); i++) {
        cursor.moveToPosition(i);
        setSha1FromUri(db, cursor);
      }
    }
  }

  private static void setSha1FromUri(SQLiteDatabase db, Cursor cursor) {
    long id = cursor.getLong(0);
    String uri = cursor.getString(1);
    Uri u = Uri.parse(uri);

    // The hash is the part between the scheme's colon and any fragment: for a doc_uri of x:abc it
    // is abc.
    String sha1 = u.getSchemeSpecificPart();
    setDocSha1(db, id, sha1);
  }
}
