/*
 * Runs a full backup: it inserts one document with a tag, runs the main activity until it stops so
 * it schedules the unique "backup" work, forces that work's delay to pass with the test driver,
 * and reads the JSON entry back from the zip the work reports. Tags come back as collections: the
 * tag name becomes the collection name, and its docs list holds the document's URI.
 */
package org.velnerix;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.io.File;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.RuntimeEnvironment;
import org.velnerix.book.Book;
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
        final long id = db.insertDoc(new Book(Uri.parse("size:7-1"), true,
                new DocFile(0, new File(ctx.getFilesDir(), "war.txt"), 0, false)));
        final ContentValues tag = new ContentValues();
        tag.put("doc_id", id);
        tag.put("tag_name", "Fav");
        // A tags row keyed by the new doc's id; the backup is expected to list it as the
        // collection Fav.
        db.getDatabase().insertOrThrow("tags", null, tag);

        ShadowEnvironment.addExternalDir("sdcard");
        // Pausing and stopping the activity is what schedules the backup work.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
        final WorkManager work = WorkManager.getInstance(ctx);
        final UUID workId = work.getWorkInfosForUniqueWork("backup").get().get(0).getId();
        // Marking the initial delay as met lets the work run at once; the test then expects it to
        // have succeeded.
        WorkManagerTestInitHelper.getTestDriver(ctx).setInitialDelayMet(workId);
        final WorkInfo info = work.getWorkInfoById(workId).get();
        assertEquals(WorkInfo.State.SUCCEEDED, info.getState());

        // The work's output data names the written zip file under "file".
        final JSONObject backup = new JSONObject(ZipUtils.readZipEntry(
                new File(info.getOutputData().getString("file")), BackupWorker.ENTRY));
        assertEquals("size:7-1", backup.getJSONArray("docs").getJSONObject(0).getString("uri"));
        final JSONObject coll = backup.getJSONArray("colls").getJSONObject(0);
        assertEquals("Fav", coll.getString("name"));
        assertEquals("size:7-1", coll.getJSONArray("docs").getString(0));
    }
}
