/*
 * Adds doc_outdated_position to docs and creates the links, sync_points, changes and tasks tables,
 * each before the indexes built on it. links and tasks reference docs rows, changes may reference
 * a sync point, and a sync point may reference another row of its own table.
 */
package org.velnerix.migrate;

import android.database.sqlite.SQLiteDatabase;

class LinksSyncMigration {
  public static void createLinksSyncTables(SQLiteDatabase db, int oldVersion, int newVersion,
      String version) {
    // Existing docs rows get NULL here, as does any later row that omits the column.
    db.execSQL("ALTER TABLE docs ADD COLUMN doc_outdated_position TEXT DEFAULT NULL");

    db.execSQL("CREATE TABLE links("
        + "link_id INTEGER PRIMARY KEY AUTOINCREMENT, "
        + "link_uri TEXT UNIQUE NOT NULL, "
        + "doc_id INTEGER NOT NULL REFERENCES docs(doc_id), "
        + "file_size INTEGER, "
        + "file_name TEXT, "
        + "file_created_time INTEGER NOT NULL DEFAULT 0, "
        + "file_upload_time INTEGER NOT NULL DEFAULT 0)");
    db.execSQL("CREATE UNIQUE INDEX links_link_id_index " + "ON links(link_id)");
    db.execSQL("CREATE UNIQUE INDEX links_link_uri_index " + "ON links(link_uri)");
    db.execSQL("CREATE INDEX links_doc_id_index " + "ON links(doc_id)");

    // sync_point_prev references sync_points itself, so a row can name another row of the same
    // table; it is NULL unless set.
    db.execSQL("CREATE TABLE sync_points("
        + "sync_point_id INTEGER PRIMARY KEY AUTOINCREMENT, "
        + "sync_point_devid TEXT NOT NULL,"
        + "sync_point_xmax INTEGER NOT NULL, "
        + "sync_point_xmin INTEGER NOT NULL, "
        + "sync_point_prev INTEGER DEFAULT NULL REFERENCES sync_points(sync_point_id))");
    // An insert lacking change_action, change_uri, change_time or change_stat fails on NOT NULL;
    // sync_point_id stays NULL unless given.
    db.execSQL("CREATE TABLE changes("
        + "change_id INTEGER PRIMARY KEY AUTOINCREMENT, "
        + "change_action TEXT NOT NULL, "
        + "change_uri TEXT NOT NULL, "
        + "change_data TEXT, "
        + "change_time INTEGER NOT NULL, "
        + "change_stat INTEGER NOT NULL, "
        + "sync_point_id INTEGER DEFAULT NULL REFERENCES sync_points(sync_point_id) )");

    db.execSQL("CREATE UNIQUE INDEX sync_points_id_index ON sync_points(sync_point_id)");
    // A second sync point with the same sync_point_devid and sync_point_xmax is rejected by this
    // index.
    db.execSQL("CREATE UNIQUE INDEX sync_points_uni_index "
        + "ON sync_points(sync_point_devid, sync_point_xmax)");
    db.execSQL("CREATE UNIQUE INDEX changes_change_id_index " + "ON changes(change_id)");
    db.execSQL("CREATE INDEX changes_sync_point_id_index " + "ON changes(sync_point_id)");
    db.execSQL("CREATE INDEX changes_change_stat_index " + "ON changes(change_stat)");

    db.execSQL("CREATE TABLE tasks("
        + "task_id INTEGER PRIMARY KEY AUTOINCREMENT, " //0
        + "doc_id INTEGER NOT NULL REFERENCES docs(doc_id), " //1
        + "task_type INTEGER NOT NULL, " //2
        + "task_time INTEGER NOT NULL " //3
        + ")");
    db.execSQL("CREATE UNIQUE INDEX tasks_task_id_index " + "ON tasks(task_id)");
    db.execSQL("CREATE INDEX tasks_doc_id_index " + "ON tasks(doc_id)");
    db.execSQL("CREATE INDEX tasks_task_time_index " + "ON tasks(task_time)");
  }
}
