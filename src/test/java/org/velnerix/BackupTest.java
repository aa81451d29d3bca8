package org.velnerix;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.io.File;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.RuntimeEnvironment;
import org.velnerix.book.Book2;
import org.velnerix.book.DocFile;
import org.velnerix.migrate.Database;
import org.velnerix.service.ZipUtils;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** The "backup" work that leaving the library schedules writes a zip with the library's documents and collections. */
    @Test
    public void scheduledBackupWritesDocsAndColls() throws Exception {
        final Database db = Database.getInstance();
        final long id = db.insertDoc(new Book2(Uri.parse("size:7-1"), true,
                new DocFile(0, new File(ctx.getFilesDir(), "war.txt"), 0, false)));
        final ContentValues tag = new ContentValues();
        tag.put("doc_id", id);
        tag.put("tag_name", "Fav");
        db.getDatabase().insertOrThrow("tags", null, tag);

        ShadowEnvironment.addExternalDir("sdcard");
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
        final WorkManager work = WorkManager.getInstance(ctx);
        final UUID workId = work.getWorkInfosForUniqueWork("backup").get().get(0).getId();
        WorkManagerTestInitHelper.getTestDriver(ctx).setInitialDelayMet(workId);
        final WorkInfo info = work.getWorkInfoById(workId).get();
        assertEquals(WorkInfo.State.SUCCEEDED, info.getState());

        final JSONObject backup = new JSONObject(ZipUtils.readZipEntry(
                new File(info.getOutputData().getString("file")), BackupWorker.ENTRY));
        assertEquals("size:7-1", backup.getJSONArray("docs").getJSONObject(0).getString("uri"));
        final JSONObject coll = backup.getJSONArray("colls").getJSONObject(0);
        assertEquals("Fav", coll.getString("name"));
        assertEquals("size:7-1", coll.getJSONArray("docs").getString(0));
    }

    /** A backup in the oldest form (no version) is upgraded by BackupMigration97 and 102 before it loads. */
    @Test
    public void restoreOfOldBackupRunsMigrations() throws Exception {
        final JSONObject doc = new JSONObject().put("uri", "size:100")
                .put("data", new JSONObject().put("doc_modified_time", 42).put(Database.COL_FORMAT, "FB2"))
                .put("aliases", new JSONArray().put("size:99"));
        final JSONObject old = new JSONObject().put("docs", new JSONArray().put(doc)).put("colls",
                new JSONArray().put(new JSONObject().put("name", "Fav").put("docs", new JSONArray().put("size:100"))));
        final File zip = new File(ctx.getCacheDir(), "old.zip");
        ZipUtils.writeTextToZip(zip, BackupWorker.ENTRY, old.toString());

        BackupWorker.restore(zip);
        final SQLiteDatabase sql = Database.getInstance().getDatabase();
        final Book2 loaded = Database.getInstance().findDocById(DatabaseUtils.longForQuery(sql,
                "SELECT doc_id FROM docs WHERE doc_uri = 'size:100-42'", null), false);
        assertEquals("100", loaded.getIdentity().sha1);
        assertEquals("Fav", loaded.getTags()[0].getName());
        assertEquals(0, DatabaseUtils.queryNumEntries(sql, "aliases"));
    }
}
