/*
 * Drives the app through Robolectric to check library sync against a Drive object. The preferences
 * written by configure decide whether a pull to refresh on MainActivity uploads books to the
 * "Books" folder and change sets to "Sync", and whether sets from another device are applied. The
 * tests share the application context and the Drive for the fixed account, and they inspect its
 * folders by name through names. One test deletes a synced book file and has the reader fetch it
 * again, and another seeds an unversioned backup zip in "Backups" that the first pull must restore
 * into the database.
 */
package org.velnerix.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import androidx.preference.PreferenceFragmentCompat;

import com.google.api.services.drive.Drive;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.velnerix.BackupWorker;
import org.velnerix.MainActivity;
import org.velnerix.R;
import org.velnerix.TestApp;
import org.velnerix.book.Book;
import org.velnerix.migrate.Database;
import org.velnerix.pref.Prefs;
import org.velnerix.pref.PrefsActivity;
import org.velnerix.read.ReadActivity;
import org.velnerix.service.LibraryPaths;
import org.velnerix.service.ZipUtils;

import cyrenor.android.utils.CyrenorUtils;

/** Pull to refresh syncs the library with the drive stand-in when sync is on and an account is configured. */
public class SyncTest extends LibraryTestBase {
    /**
     * Application context shared by all helpers and the activities, so preferences written here
     * are the ones the app reads.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    private Drive configure(boolean syncOn, String account) {
        ctx.getSharedPreferences("prefs", 0).edit().putBoolean("syncEnabled", syncOn).commit();
        CyrenorUtils.getPrefs().edit().putString("drive_account", account).commit();
        return Drive.forAccount(ctx, "me@example.org");
    }

    /**
     * Collects the names of the files listed in a folder, keeping duplicates and list order.
     */
    private static List<String> names(Drive drive, String folder) {
        final List<String> names = new ArrayList<>();
        for (Drive.File f : drive.list(folder)) {
            names.add(f.name);
        }
        return names;
    }

    /**
     * With sync turned on in the settings, the books and their changes go up; another device's
     * later change to a book comes down.
     */
    @Test
    public void pullSendsChangesAndTakesOtherDevices() throws Exception {
        // Sync starts off, so the click on syncEnabled in the settings screen is what turns it on.
        final Drive drive = configure(false, "me@example.org");
        final MainActivity a = start().get();
        // The menu item starts PrefsActivity by intent, and that activity is built here from the
        // next started intent.
        shadowOf(a).clickMenuItem(R.id.eu);
        final PrefsActivity settings = Robolectric.buildActivity(PrefsActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.prefs_root))
                .findPreference("syncEnabled").performClick();
        pull(a);
        // Both library books are uploaded on the first pull, plus exactly one change set under
        // Sync.
        assertEquals(2, names(drive, "Books").size());
        assertTrue(names(drive, "Books").contains("alpha.fb2"));
        final List<Drive.File> sets = drive.list("Sync");
        assertEquals(1, sets.size());

        final ByteArrayOutputStream sent = new ByteArrayOutputStream();
        drive.download(sets.get(0).id, sent);
        final JSONArray changes = new JSONObject(sent.toString("UTF-8")).getJSONArray("changes");
        final JSONObject change = changes.getJSONObject(0);
        // Takes the first uploaded change and rewrites its title inside the JSON string under "d".
        // It then sets "t" one second past the current clock, so this change is the later one.
        final JSONObject data = new JSONObject(change.getString("d")).put(Database.COL_TITLE, "Alpha Two");
        change.put("d", data.toString()).put("t", System.currentTimeMillis() + 1000);
        // Uses a name distinct from the set the app uploaded, so it reads as another device's set.
        final File other = new File(ctx.getCacheDir(), "9-9-otherdevice.json");
        Files.write(other.toPath(), new JSONObject().put("changes", new JSONArray().put(change)).toString()
                .getBytes(StandardCharsets.UTF_8));
        drive.create("Sync", other.getName(), other);

        // The second pull downloads that set and applies it to the row whose doc_uri is the
        // change's "u". The book count staying at 2 shows that applying it uploads no copy.
        pull(a);
        assertEquals("Alpha Two", DatabaseUtils.stringForQuery(Database.getInstance().getDatabase(),
                "SELECT " + Database.COL_TITLE + " FROM docs WHERE doc_uri = ?", new String[]{change.getString("u")}));
        assertEquals(2, names(drive, "Books").size());
    }

    /** A book that the sync linked and that is gone from storage downloads from the drive when the reader retries, and opens from that copy next time. */
    @Test
    public void readerDownloadsMissingLinkedBook() throws Exception {
        configure(true, "me@example.org");
        final MainActivity a = start().get();
        pull(a);
        // Bytes are kept before the delete so the downloaded file can be compared byte for byte.
        final byte[] text = Files.readAllBytes(new File(downloads(), "alpha.fb2").toPath());
        assertTrue(new File(downloads(), "alpha.fb2").delete());
        final ReadActivity reader = read(a, "Alpha").get();
        // The test waits for view sh to be visible after the file is found missing, then clicks it
        // to start the download.
        waitFor(() -> reader.findViewById(R.id.sh) != null && reader.findViewById(R.id.sh).getVisibility() == View.VISIBLE);
        reader.findViewById(R.id.sh).performClick();
        waitFor(() -> reader.getDocument() != null);
        assertArrayEquals(text, Files.readAllBytes(new File(LibraryPaths.getDownloadDir(), "alpha.fb2").toPath()));
        // A second open must load the document without another click, from the copy now on
        // storage.
        final ReadActivity again = read(a, "Alpha").get();
        waitFor(() -> again.getDocument() != null);
    }

    /** With sync off, or on without an account, nothing reaches the drive. */
    @Test
    public void pullSendsNothingWithSyncOffOrNoAccount() throws Exception {
        final Drive drive = configure(false, "me@example.org");
        final MainActivity a = start().get();
        // First pull with sync off and an account set.
        pull(a);
        // Then sync is on but with no account.
        configure(true, null);
        // The settings read anew, as by a new process.
        TestApp.clear(Prefs.class, "current");
        pull(a);
        assertTrue(names(drive, "Books").isEmpty());
        assertTrue(names(drive, "Sync").isEmpty());
    }

    /**
     * The first sync restores the drive's newest backup, here one in the oldest form (no version),
     * which BackupMigration97 and 102 upgrade before it loads.
     */
    @Test
    public void firstPullRestoresOldBackupFromDrive() throws Exception {
        final Drive drive = configure(true, "me@example.org");
        // Doc uri size:100 with doc_modified_time 42 loads as "size:100-42", and its sha1 identity
        // comes out as "100", as the asserts check. The alias size:99 is not kept, so the aliases
        // table stays empty.
        final JSONObject doc = new JSONObject().put("uri", "size:100")
                .put("data", new JSONObject().put("doc_modified_time", 42).put(Database.COL_FORMAT, "FB2"))
                .put("aliases", new JSONArray().put("size:99"));
        // The collection Fav lists the doc by its old uri and must become the book's first tag.
        final JSONObject old = new JSONObject().put("docs", new JSONArray().put(doc)).put("colls",
                new JSONArray().put(new JSONObject().put("name", "Fav").put("docs", new JSONArray().put("size:100"))));
        final File zip = new File(ctx.getCacheDir(), "backup-1.zip");
        ZipUtils.writeTextToZip(zip, BackupWorker.ENTRY, old.toString());
        drive.create("Backups", zip.getName(), zip);

        // A fresh activity makes this the first pull, which restores the backup found in Backups.
        pull(start().get());
        final SQLiteDatabase sql = Database.getInstance().getDatabase();
        final Book loaded = Database.getInstance().findDocById(DatabaseUtils.longForQuery(sql,
                "SELECT doc_id FROM docs WHERE doc_uri = 'size:100-42'", null), false);
        assertEquals("100", loaded.getIdentity().sha1);
        assertEquals("Fav", loaded.getTags()[0].getName());
        assertEquals(0, DatabaseUtils.queryNumEntries(sql, "aliases"));
    }
}
