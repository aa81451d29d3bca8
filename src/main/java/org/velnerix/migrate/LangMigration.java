/*
 * Adds language tables to the docs schema and fills them from each doc's doc_lang text.
 * createLangTables creates langs, docs_to_langs and their indexes, then linkDocLangs walks every
 * doc, parses doc_lang with LangParser and, for each parsed language, finds or inserts its langs
 * row and adds a docs_to_langs link, before recounting doc_active_count for all languages.
 */
package org.velnerix.migrate;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.velnerix.book.LangInfo;
import org.velnerix.service.LangParser;

class LangMigration {

  private static void insertDocLangs(SQLiteDatabase db, long docId, LangInfo[] langs) {
    if (langs == null || langs.length == 0) {
      return;
    }

    ContentValues values = new ContentValues();
    int n = 0;
    // lang_number records the parse order starting at 0: for parsed languages A then B the links
    // are (docId, A's id, 0) and (docId, B's id, 1); a name repeated within one doc breaks the
    // (doc_id, lang_id) primary key and insertOrThrow throws.
    for (LangInfo lang : langs) {
      long langId;
      String sql = "SELECT lang_id from langs where lang_name = ?";

      try (Cursor cursor1 = db.rawQuery(sql, new String[] { lang.getName() })) {
        if (cursor1.moveToFirst()) {
          langId = cursor1.getLong(0);
        } else {
          values.clear();
          values.put("lang_name", lang.getName());

          langId = db.insertOrThrow("langs", null, values);
        }
      }

      // values still holds lang_name when a langs row was just inserted, so it is cleared here to
      // keep that key out of docs_to_langs, which has no such column.
      values.clear();
      values.put("doc_id", docId);
      values.put("lang_id", langId);
      values.put("lang_number", n);
      db.insertOrThrow("docs_to_langs", null, values);
      n++;
    }

  }

  static void createLangTables(SQLiteDatabase db, int oldVersion, int newVersion, String version) {
    db.execSQL("ALTER TABLE docs ADD COLUMN user_langs TEXT");

    db.execSQL("CREATE TABLE langs("
        + "lang_id INTEGER PRIMARY KEY AUTOINCREMENT, "
        + "lang_name TEXT UNIQUE NOT NULL, "
        + "doc_active_count INTEGER DEFAULT 0)");
    db.execSQL("CREATE TABLE docs_to_langs("
        + "doc_id INTEGER NOT NULL REFERENCES docs(doc_id), "
        + "lang_id INTEGER NOT NULL REFERENCES langs(lang_id), "
        + "lang_number INTEGER NOT NULL, "
        + "PRIMARY KEY (doc_id, lang_id))");
    db.execSQL("CREATE UNIQUE INDEX langs_id_index " + "ON langs(lang_id)");
    db.execSQL("CREATE UNIQUE INDEX langs_name_index " + "ON langs(lang_name)");
    if (Versions.VERSION_COMPARATOR.compare(version, "3.8") >= 0) {
      db.execSQL("CREATE INDEX langs_active_index  ON langs(lang_name) where doc_active_count > 0");
    }
    db.execSQL("CREATE INDEX docs_to_langs_doc_id_index " + "ON docs_to_langs(doc_id)");
    db.execSQL("CREATE INDEX docs_to_langs_lang_id_index " + "ON docs_to_langs(lang_id)");

    linkDocLangs(db);
  }

  /** Links every doc to the languages of its doc_lang and recounts each language's active docs. */
  static void linkDocLangs(SQLiteDatabase db) {
    String sql = "SELECT doc_id, doc_lang FROM docs";
    try (Cursor cursor = db.rawQuery(sql, null)) {
      for (int i = 0; i < cursor.getCount(); i++) {
        cursor.moveToPosition(i);
        migrateDocLangs(db, cursor);
      }
    }
    // SUM over a language with no linked docs yields NULL, so such a row gets NULL rather than the
    // column default of 0.
    String updSql = "update langs set doc_active_count=(select sum(d.doc_active) " +
        "from docs d, docs_to_langs g " +
        "where d.doc_id = g.doc_id and g.lang_id=langs.lang_id)";
    db.execSQL(updSql);
  }

  private static void migrateDocLangs(SQLiteDatabase db, Cursor cursor) {
    long id = cursor.getLong(0);
    String lang = cursor.getString(1);

    if (lang == null) {
      return;
    }

    LangInfo[] langs = LangParser.parse(lang);
    insertDocLangs(db, id, langs);
  }
}
