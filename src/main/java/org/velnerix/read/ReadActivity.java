/*
 * Runs a document reader screen: the static launchers build an Intent carrying a URI, a library id
 * and flags, and onCreate wires the views and then starts load on a background thread. load
 * resolves the Book by id, by the id at the end of a book URI, or from a file or copied content.
 * It then opens the book, shows the missing-file state, or scans the storage volumes for a file of
 * the same name; found, picked and downloaded files all pass through openFile into openDocument.
 * openDocument opens a PageRenderer in the background and hands it to onOpened on the UI thread,
 * which builds the queue, surface and page mode and turns to the starting page. From then on,
 * events on the private bus and the default EventBus drive the panel, progress line and indicator;
 * onPause writes the book's state back, and onDestroy tears the pipeline down.
 */
package org.velnerix.read;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import org.velnerix.ActionMenuHelper;
import org.velnerix.R;
import org.velnerix.ReadAloudService;
import org.velnerix.Step;
import org.velnerix.book.Book;
import org.velnerix.book.DocFile;
import org.velnerix.book.DocLink;
import org.velnerix.codec.position.BookPosition;
import org.velnerix.codec.position.CitationPosition;
import org.velnerix.codec.position.PageTextRect;
import org.velnerix.codec.position.TocEntry;
import org.velnerix.core.DocsCache;
import org.velnerix.docs.cache.DocStructsCache;
import org.velnerix.drive.CloudDrive;
import org.velnerix.drive.DriveStorage;
import org.velnerix.event.DownloadProgress;
import org.velnerix.event.DownloadResult;
import org.velnerix.event.PageCounts;
import org.velnerix.event.PositionJumpEvent;
import org.velnerix.library.SelectionHost;
import org.velnerix.migrate.Database;
import org.velnerix.minipages.MinipagesGrid;
import org.velnerix.pref.Prefs;
import org.velnerix.pref.PrefsActivity;
import org.velnerix.pref.ViewPrefs;
import org.velnerix.pref.h4.ProgressStyle;
import org.velnerix.pref.h4.Theme;
import org.velnerix.read.dialogs.TipDialog;
import org.velnerix.read.pagemode.PagesModeBase;
import org.velnerix.read.pagemode.PagesModeSpread;
import org.velnerix.read.pagemode.PositionChangedEvent;
import org.velnerix.read.pagemode.PositionSelection;
import org.velnerix.read.pagemode.SelectionActions;
import org.velnerix.read.pagemode.SelectionRange;
import org.velnerix.read.widget.ImmersiveModeHelper;
import org.velnerix.read.widget.PageIndicator;
import org.velnerix.read.widget.ReadCapView;
import org.velnerix.read.widget.ReadJumpbar;
import org.velnerix.read.widget.ReadSurface;
import org.velnerix.render.PageRenderer;
import org.velnerix.render.events.TocTree;
import org.velnerix.render.tasks.RenderQueue;
import org.velnerix.service.Bookmark;
import org.velnerix.service.LibraryPaths;
import org.velnerix.widget.BaseActivity;
import org.velnerix.widget.ReadProgressView;

import cyrenor.android.utils.L;
import cyrenor.android.utils.UiHandler;
import cyrenor.android.utils.io.CyrenorFileUtils;
import cyrenor.android.utils.widget.ZenActionMenuView;

/**
 * The reader. It finds the document (a library book by id, or a file or content URI), opens it in
 * the engine and renders its pages through the tile pipeline (PageRenderer, RenderQueue,
 * RenderTileTask, TileRenderEvent on getBus()). Until the pages are there the status panels
 * (ReadCapView) show the way: preparing, error, file missing with a scan for the file, password,
 * downloading the linked copy. Then the page mode that PagesModeBase.create picks shows the pages
 * on a ReadSurface, and the panel (book action menu, chapter, jump bar), the progress line and the
 * page indicator follow its PositionChangedEvent.
 */
public class ReadActivity extends BaseActivity {
    /**
     * Intent extra keys: EXTRA_DOC_ID is read as a long where 0 means no library id, and
     * EXTRA_FLAGS as an int bit set that isFlagSet tests.
     */
    private static final String EXTRA_DOC_ID = "docId";
    private static final String EXTRA_FLAGS = "flags";
    /**
     * Request code for reselectFile's document picker; onActivityResult acts only on results
     * carrying this code.
     */
    private static final int REQUEST_RESELECT = 1;
    /**
     * scan returns once depth exceeds this, so directories at depths 0 (the storage root) through
     * 16 are searched, which is 17 levels in all.
     */
    private static final int SCAN_DEPTH = 16;

    /**
     * A bus for this reader only, handed to PageRenderer and RenderQueue; it is registered in
     * onCreate and unregistered in onDestroy.
     */
    private final EventBus bus = new EventBus();
    /**
     * Filled by scan on a background thread and handed out by getScanResults, so it is wrapped in
     * a synchronized list; callers that iterate it still have to lock on it themselves.
     */
    private final List<File> scanResults = Collections.synchronizedList(new ArrayList<>());
    /**
     * Written by load, openFound and download, some of them on background threads, and read on the
     * UI thread, hence volatile.
     */
    private volatile Book book;
    private volatile DocFile file;
    /**
     * renderer, queue and document are all set together in onOpened on the UI thread; they are
     * null until then, and several methods test for that.
     */
    private PageRenderer renderer;
    private RenderQueue queue;
    private Document document;
    private ReadSurface surface;
    private ReadCapView capView;
    private ProgressBar brightnessBar;
    private ImmersiveModeHelper immersive;
    private View panel;
    private ZenActionMenuView actionsView;
    private ActionMenuHelper actions;
    private TextView chapterView;
    private ReadJumpbar jumpbar;
    private ReadProgressView progressView;
    private PageIndicator indicator;
    /**
     * A bit set from the intent; bit 1 marks the settings preview, for which saveBook and the
     * first-run tip are skipped.
     */
    private int flags;
    /**
     * The first page of the last PositionChangedEvent; read aloud starts from it, and a speech
     * step turns the page only when its page differs from it.
     */
    private int currentPage;
    /**
     * Read again by setHold's delayed check, so a new hold that begins within the second keeps the
     * brightness bar up.
     */
    private boolean hold;
    private String lookupWord;
    private SelectionHost textActions;
    /**
     * Compared by identity in the SelectionActions handler, so the action bar is not rebuilt for
     * the same selection object.
     */
    private PositionSelection shownSelection;
    /**
     * Set while a note dialog is open and cleared on its dismiss; isNoteShown compares against it
     * by key.
     */
    private CitationPosition shownNote;

    /** Opens book; flag 1 is the settings preview. */
    public static void start(Context context, Book book, int flags) {
        // Both the URI and the id travel on the intent; findBook prefers the id whenever it is
        // positive.
        final Intent intent = new Intent(context, ReadActivity.class);
        intent.setData(book.getUri());
        intent.putExtra(EXTRA_DOC_ID, book.getId());
        intent.putExtra(EXTRA_FLAGS, flags);
        launch(context, intent);
    }

    /** Opens a library book's URI (Book.bookUri), or a file or content URI. */
    public static void open(Context context, Uri uri) {
        launch(context, new Intent(context, ReadActivity.class).setData(uri));
    }

    /** Opens the library book docId. */
    public static void open(Context context, long docId) {
        launch(context, new Intent(context, ReadActivity.class).putExtra(EXTRA_DOC_ID, docId));
    }

    private static void launch(Context context, Intent intent) {
        // A non-Activity context, such as a service or the application, has no task to start into,
        // so FLAG_ACTIVITY_NEW_TASK is added before startActivity.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DocStructsCache.onActivityCreate();
        setContentView(R.layout.read_activity);
        capView = findViewById(R.id.read_cap);
        brightnessBar = findViewById(R.id.read_brightness);
        immersive = new ImmersiveModeHelper(this);
        textActions = new SelectionHost(this);
        // A missing extra gives 0, so every isFlagSet test is false for an ordinary open.
        flags = getIntent().getIntExtra(EXTRA_FLAGS, 0);
        panel = findViewById(R.id.read_panel);
        chapterView = findViewById(R.id.read_chapter);
        progressView = findViewById(R.id.read_progress);
        indicator = new PageIndicator(findViewById(R.id.read_overlay));
        actionsView = findViewById(R.id.read_actions);
        // The menu helper is built only when the action view inflates its menu, so actions stays
        // null until that happens.
        actionsView.setOnMenuInflateRequiredListener(v -> {
            actions = new ActionMenuHelper(this, v, v.getMenu(), false, false, true);
            actions.updateMenuState(book);
        });
        actionsView.setOnMenuItemClickListener(item -> {
            onMenuAction(item.getItemId());
            return true;
        });
        jumpbar = findViewById(R.id.read_jumpbar);
        jumpbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only drags by the user move the page; jumpbar.setProgress from
                // PositionChangedEvent calls back here with fromUser false, so position updates do
                // not loop back into jumps. The bar is 0-based, so position 0 shows as 1 in the
                // indicator.
                if (fromUser) {
                    Prefs.setIndicatorValue(progress + 1);
                    indicator.show();
                    jumpToPage(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                indicator.hide(false);
            }
        });

        // Both registrations happen before load starts, so events posted while the document opens
        // reach this activity. registerSticky also delivers a PositionJumpEvent posted before this
        // reader existed; its handler ignores it while document is null, but it stays sticky until
        // onOpened consumes it.
        bus.register(this);
        EventBus.getDefault().registerSticky(this);
        capView.onPreparing();
        UiHandler.runInBackground(this::load);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-read on every resume, so changes made in PrefsActivity take effect when the user
        // comes back.
        progressView.setTheme(Prefs.get().nightMode ? Theme.NIGHT : Theme.DAY,
                Prefs.get().progressStyle == ProgressStyle.DOT_ON_LINE, true);
        progressView.setVisibility(Prefs.get().progressStyle == ProgressStyle.NONE ? View.GONE : View.VISIBLE);
        if (surface != null) {
            surface.onResume();
        }
    }

    @Override
    protected void onPause() {
        // The surface pauses first; saveBook then runs on every pause, not only when the reader
        // closes.
        if (surface != null) {
            surface.onPause();
        }
        saveBook();
        super.onPause();
    }

    /**
     * An opened library book keeps its reading position, the time it was read, its flag, its
     * archive mark and its read mark; the settings preview (flag 1) reads nothing.
     */
    private void saveBook() {
        final Book b = book;
        // Nothing is written for a missing book, a document not yet open, a book with id 0 (no
        // library row), or the settings preview.
        if (b == null || document == null || b.getId() == 0 || isFlagSet(1)) {
            return;
        }
        // The read time is stamped on the in-memory book before the values are copied, so the
        // object and the row agree.
        b.setLastRead(System.currentTimeMillis());
        final ContentValues values = new ContentValues();
        try {
            values.put(Database.COL_POSITION, b.position.toJson().toString());
        } catch (JSONException e) {
            L.error(e);
        }
        values.put(Database.COL_LAST_READ, b.getLastRead());
        values.put(Database.COL_PINNED_TIME, b.getPinnedTime());
        values.put(Database.COL_ARCHIVED_TIME, b.getArchivedTime());
        values.put(Database.COL_SERVER_SYNC, b.getServerSyncTime());
        // The values are collected on the calling thread; only the database write runs in the
        // background, so later changes to b do not alter this write.
        UiHandler.runInBackground(() -> {
            try {
                Database.getInstance().updateDocValues(b.getId(), values, "readerPause");
            } catch (RuntimeException e) {
                // The book left the library while it was read (trash emptied, sync).
                L.report(e);
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Regaining focus, for example after a dialog, the file picker or another app,
            // re-applies immersive mode with false, whereas resetUi passes true.
            immersive.applyImmersive(false);
        }
    }

    @Override
    protected void onDestroy() {
        // Teardown order: the surface stops first, then both buses stop delivering, then the queue
        // shuts down before the page views are recycled and the renderer is closed, so queued work
        // does not run against a closed renderer.
        if (surface != null) {
            surface.onDestroy();
        }
        bus.unregister(this);
        EventBus.getDefault().unregister(this);
        if (queue != null) {
            queue.shutdown();
        }
        if (document != null) {
            for (PageView p : document.views) {
                p.recycleAll();
            }
        }
        if (renderer != null) {
            renderer.close();
        }
        if (book != null) {
            // Undoes the Reader that load attached to the book.
            book.reader = null;
        }
        super.onDestroy();
    }

    public Book getBook() {
        return book;
    }

    public EventBus getBus() {
        return bus;
    }

    /** The open document, or null until it is open. */
    public Document getDocument() {
        return document;
    }

    /** What the scan for a missing document's file found. */
    public List<File> getScanResults() {
        return scanResults;
    }

    public boolean isFlagSet(int flag) {
        // With flags 3, isFlagSet(1) and isFlagSet(2) are true and isFlagSet(4) is false; any
        // overlapping bit counts.
        return (flags & flag) != 0;
    }

    /** Finds the book and its readable file, then opens it. Runs in the background. */
    private void load() {
        final Uri uri = getIntent().getData();
        try {
            // Any exception from findBook, whether from the database, an id that will not parse,
            // or a failed copy, ends loading with the error panel showing the URI.
            book = findBook(getIntent().getLongExtra(EXTRA_DOC_ID, 0), uri);
        } catch (Exception e) {
            L.report(e);
            capView.onError(getString(R.string.read_error_open), String.valueOf(uri), e.getMessage());
            return;
        }
        final Book b = book;
        if (b == null) {
            if (uri != null && "file".equals(uri.getScheme())) {
                capView.onFileMissing(uri.getLastPathSegment());
            } else {
                capView.onError(getString(R.string.read_error_no_doc), null, String.valueOf(uri));
            }
            return;
        }
        b.reader = new Reader();
        // There are three outcomes: a readable file opens at once; a book with no files at all
        // shows the missing-file state; a book whose files are all unreadable starts a scan by its
        // file name.
        file = b.findReadableFile(true);
        if (file != null) {
            openDocument(null);
        } else if (b.getFiles().length == 0) {
            capView.onFileMissingState();
        } else {
            scanForFile(b.getFileName());
        }
    }

    private Book findBook(long docId, Uri uri) throws Exception {
        // A book entry's URI (Book.bookUri, as a book card opens it) ends in the id too.
        if (docId <= 0 && uri != null && (Book.isAppUri(uri)
                || Book.bookUri(0).getScheme().equals(uri.getScheme()))) {
            docId = Long.parseLong(uri.getLastPathSegment());
        }
        // A positive id always wins; the URI is used only when there is no id.
        if (docId > 0) {
            return Database.getInstance().findDocById(docId, true);
        }
        if (uri == null) {
            return null;
        }
        // Content URIs are copied to a real file first; other URIs use their path, and a URI
        // without a path gives no book.
        final File f = "content".equals(uri.getScheme()) ? copyContent(uri)
                : uri.getPath() != null ? new File(uri.getPath()) : null;
        if (f == null || !f.isFile()) {
            return null;
        }
        // A loose file outside the library is wrapped as a Book whose single DocFile has id 0.
        return new Book(Uri.fromFile(f), false, new DocFile(0, f, 0, true));
    }

    /** A picked document: copied into the download folder under its own name, to open as a file. */
    private File copyContent(Uri uri) throws IOException {
        // Used when the provider gives no display name.
        String name = "document";
        try (Cursor c = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst() && c.getString(0) != null) {
                // getName keeps only the last segment, so a display name of a/b.pdf is saved as
                // b.pdf directly in the download folder.
                name = new File(c.getString(0)).getName();
            }
        }
        final File out = new File(LibraryPaths.getDownloadDir(), name);
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            CyrenorFileUtils.copyInputStreamToFile(in, out);
        }
        return out;
    }

    /** Opens file with password (null for none); runs in the background. */
    private void openDocument(String password) {
        // A new renderer is made for each attempt, including each password retry; only one that
        // opened successfully is passed on to onOpened.
        final PageRenderer r = new PageRenderer(bus);
        final DisplayMetrics dm = getResources().getDisplayMetrics();
        final int result = r.open(book, file, password, dm.widthPixels, dm.heightPixels);
        // The argument is true when a password was already tried, so a wrong password can be told
        // apart from the first prompt. Results of 0 or below are errors; positive results mean the
        // document opened.
        if (result == PageRenderer.OPEN_PASSWORD) {
            capView.onPassRequired(password != null);
        } else if (result <= 0) {
            capView.onError(getString(R.string.read_error_open), file.getFileName(), getString(R.string.read_error_hint));
        } else {
            // Switches to the UI thread because onOpened adds views and sets up widgets.
            UiHandler.runOnUi(() -> onOpened(r));
        }
    }

    private void onOpened(PageRenderer r) {
        // If the activity finished while the document was opening, the renderer is closed and
        // nothing is built.
        if (isFinishing() || isDestroyed()) {
            r.close();
            return;
        }
        renderer = r;
        document = r.getDocument();
        queue = new RenderQueue(r, bus);
        capView.onHideAll();

        // A book without saved view settings gets the defaults built from an empty JSON object.
        final ViewPrefs prefs = book.getSettingsObject() != null ? book.getSettingsObject() : new ViewPrefs(new JSONObject());
        surface = new ReadSurface(this, r, queue);
        final PagesModeSpread mode = (PagesModeSpread) PagesModeBase.create(this, surface, book.getFormat(), prefs);
        surface.setMode(mode);
        ((FrameLayout) findViewById(R.id.read_pages)).addView(surface);
        // With 10 pages the bar runs from 0 to 9; an empty document is clamped to 0 rather than
        // -1.
        jumpbar.setMax(Math.max(0, document.count - 1));
        jumpbar.setDirection(prefs.directionCode);
        jumpbar.setToc(new TocTree(document, surface.getToc(), document.count));

        // The start page is the saved position, overridden by a sticky jump for this same book;
        // that jump is removed so it does not fire again.
        int page = book.position != null ? book.position.page : 0;
        final PositionJumpEvent jump = PositionJumpEvent.getSticky();
        if (jump != null && jump.docId == book.getId()) {
            page = jump.position.page;
            PositionJumpEvent.removeSticky(jump);
        }
        mode.goToPage(page);
        // The tip is shown once, tracked by a flag in this activity's private preferences, and
        // never in the settings preview.
        if (!isFlagSet(1) && !getPreferences(MODE_PRIVATE).getBoolean("tipShown", false)) {
            getPreferences(MODE_PRIVATE).edit().putBoolean("tipShown", true).apply();
            TipDialog.newInstance(this, R.string.read_tip_zones, R.string.read_tip_menu);
        }
    }

    /** Turns to page, once the document is open. */
    public void jumpToPage(int page) {
        // Before onOpened there is no surface, so a jump requested that early is dropped.
        if (surface != null) {
            surface.getMode().goToPage(page);
        }
    }

    /** The book card's jump: shown when it is for this book and the document is open. */
    public void onEventMainThread(PositionJumpEvent event) {
        if (document == null || event.docId != book.getId()) {
            return;
        }
        // Removing the sticky event keeps it from being replayed to the next reader that registers
        // for sticky events.
        PositionJumpEvent.removeSticky(event);
        jumpToPage(event.position.page);
    }

    /** The sentence read aloud: the page mode marks it, and turns to its page. */
    public void onEventMainThread(Step step) {
        // Steps for other books are ignored; the step is marked and its page is rendered, and the
        // reader turns the page only when the step lies off the current page.
        if (surface != null && step.docId == book.getId()) {
            surface.getMode().setSpeechPosition(step.pos);
            surface.requestSpeechPosRender(document, step.pos);
            if (step.pos.page != currentPage) {
                jumpToPage(step.pos.page);
            }
        }
    }

    /**
     * The page mode's new reading position: the progress line, the jump bar and the chapter follow it,
     * with the page number or the percentage read as the progress style says.
     */
    public void onEventMainThread(PositionChangedEvent event) {
        currentPage = event.firstPage;
        progressView.setProgress(event.progress, true);
        jumpbar.setProgress(event.firstPage);
        // The chapter is the first TOC index's title followed by two spaces, or empty when the
        // position has no TOC entry.
        final String chapter = event.tocIndices.isEmpty() ? "" : surface.getToc().get(event.tocIndices.get(0)).title + "  ";
        final ProgressStyle style = Prefs.get().progressStyle;
        // For example, progress 0.374 shows 37% under PERCENT_READ; under the page style,
        // firstPage 4 with count 120 formats read_page_of with 5 and 120; NONE leaves only the
        // chapter.
        chapterView.setText(chapter + (style == ProgressStyle.NONE ? ""
                : style == ProgressStyle.PERCENT_READ ? Math.round(event.progress * 100) + "%"
                : getString(R.string.read_page_of, event.firstPage + 1, event.count)));
    }

    /** The password typed into the password panel: the document opens again with it. */
    public void onTextEntered(String text) {
        capView.onPreparing();
        // The open runs again in the background with the typed text; openDocument routes a wrong
        // password back to the password panel.
        UiHandler.runInBackground(() -> openDocument(text));
    }

    /**
     * Looks for files with the document's name on the storage volumes, showing the two counts as
     * it goes. Runs in the background.
     */
    private void scanForFile(String name) {
        capView.onScanningLoading();
        scanResults.clear();
        capView.onScanning();
        // counts[0] holds the directories listed so far and counts[1] the matches found.
        final int[] counts = new int[2];
        try {
            for (File root : LibraryPaths.getStorageDirs()) {
                scan(root, name, counts, 0);
            }
        } catch (RuntimeException e) {
            L.report(e);
            capView.onInterrupted();
            return;
        }
        // The final counts are pushed once after all roots are done, since the in-loop updates
        // happen only every 50th directory.
        capView.onScanningState(new PageCounts(counts[0], counts[1]));
        capView.onScanDone();
    }

    private void scan(File dir, String name, int[] counts, int depth) {
        final File[] children = dir.listFiles();
        // The branch stops at unreadable directories (listFiles returns null), past the depth
        // limit, or once the activity is destroyed; the depth check comes after listing.
        if (children == null || depth > SCAN_DEPTH || isDestroyed()) {
            return;
        }
        // The count rises before the test, so the 50th, 100th and later directories each push an
        // update.
        if (++counts[0] % 50 == 0) {
            capView.onScanningState(new PageCounts(counts[0], counts[1]));
        }
        for (File f : children) {
            if (f.isDirectory()) {
                scan(f, name, counts, depth + 1);
            } else if (f.getName().equalsIgnoreCase(name)) {
                scanResults.add(f);
                counts[1]++;
            }
        }
    }

    /** A file from the scan results, or picked again: the book opens from it (a loose file in a new reader). */
    public void openFound(File found) {
        if (book == null) {
            // A loose file has no library book to attach to, so a fresh reader opens the found
            // file and this one closes.
            open(this, Uri.fromFile(found));
            finish();
            return;
        }
        // The found file is tied to this book's id, and openFile runs off the UI thread.
        file = new DocFile(0, found, book.getId(), true);
        capView.onPreparing();
        UiHandler.runInBackground(this::openFile);
    }

    /** Downloads the book's linked copies from their drive, then opens the first that came down. */
    public void retryDownload() {
        capView.onDownloadingEmpty();
        UiHandler.runInBackground(this::download);
    }

    private void download() {
        final DocLink[] links = book.getLinks();
        final List<DownloadResult> results = new ArrayList<>();
        File downloaded = null;
        // Links are tried in order; a failure is recorded with its message and the loop moves on,
        // and only the first file that came down is opened afterwards.
        for (int i = 0; i < links.length; i++) {
            // Before each link the progress shows i of the total; the final call shows all of them
            // done.
            capView.onDownloading(new DownloadProgress(i, links.length));
            try {
                final CloudDrive drive = DriveStorage.getDriveByName(links[i].getScheme());
                if (drive == null) {
                    throw new IOException(getString(R.string.read_download_no_account));
                }
                final File out = new File(LibraryPaths.getDownloadDir(), links[i].fileName);
                // The download folder and any missing parent directories are created first.
                out.getParentFile().mkdirs();
                drive.download(links[i].fileId, out);
                if (downloaded == null) {
                    downloaded = out;
                }
                results.add(new DownloadResult(true, null));
            } catch (Exception e) {
                // A null exception message is recorded as the text null.
                results.add(new DownloadResult(false, String.valueOf(e.getMessage())));
            }
        }
        capView.onDownloading(new DownloadProgress(links.length, links.length));
        capView.onDownloadResult(results);
        if (downloaded != null) {
            file = new DocFile(0, downloaded, book.getId(), true);
            capView.onPreparing();
            openFile();
        }
    }

    /** Opens file, which becomes one of the book's files, so that the next open finds it; runs in the background. */
    private void openFile() {
        // The file is inserted only when no existing file of the book has the same path; the
        // book's DocsCache entry is then dropped after the insert.
        boolean known = false;
        for (DocFile f : book.getFiles()) {
            known |= f.getPath().equals(file.getPath());
        }
        if (!known) {
            Database.insertFile(Database.getInstance().getDatabase(), book.getId(), file);
            DocsCache.remove(book.getId());
        }
        openDocument(null);
    }

    /** Lets the user pick the document's file again; the book opens from it. */
    public void reselectFile() {
        // The picker accepts any MIME type but offers only documents that can be opened as a
        // stream.
        final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*");
        startActivityForResult(intent, REQUEST_RESELECT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a result without a URI does nothing. The copy runs in the
        // background, then openFound runs on the UI thread; a failed copy shows the error panel.
        if (requestCode == REQUEST_RESELECT && resultCode == RESULT_OK && data != null && data.getData() != null) {
            final Uri picked = data.getData();
            UiHandler.runInBackground(() -> {
                try {
                    final File copy = copyContent(picked);
                    runOnUiThread(() -> openFound(copy));
                } catch (IOException e) {
                    capView.onError(getString(R.string.read_error_open), String.valueOf(picked), e.getMessage());
                }
            });
        }
    }

    /** A gesture holds the page; when it lets go, the brightness bar it showed goes a second later. */
    public void setHold(boolean hold) {
        this.hold = hold;
        // Example: the hold ends at t and a new hold starts at t+0.5s; the check at t+1s sees hold
        // true and keeps the bar visible.
        if (!hold) {
            UiHandler.postDelayed(() -> {
                if (!this.hold) {
                    brightnessBar.setVisibility(View.GONE);
                }
            }, 1000);
        }
    }

    /** Back to plain reading: the reader's indicators go and the system bars hide as the settings say. */
    public void resetUi() {
        brightnessBar.setVisibility(View.GONE);
        panel.setVisibility(View.GONE);
        immersive.applyImmersive(true);
    }

    public void showBrightnessBar() {
        final float level = getWindow().getAttributes().screenBrightness;
        // A negative window brightness means the window follows the system, and the bar then shows
        // 50; otherwise a level of 0.37 shows 37.
        brightnessBar.setProgress(level < 0 ? 50 : Math.round(level * 100));
        brightnessBar.setVisibility(View.VISIBLE);
    }

    /**
     * Moves the window's brightness by step (2% each); a window without its own level starts from
     * the system's.
     */
    public void adjustBrightness(int step, boolean first) {
        final WindowManager.LayoutParams attrs = getWindow().getAttributes();
        if (attrs.screenBrightness < 0) {
            // The system setting runs from 0 to 255, with 128 used if it is unset; for example,
            // 128 gives about 0.502.
            attrs.screenBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128) / 255f;
        }
        // Clamped to the range 0.01 to 1: step 3 from 0.5 gives 0.56, and step -60 from 0.5 stops
        // at 0.01.
        attrs.screenBrightness = Math.max(0.01f, Math.min(1f, attrs.screenBrightness + step * 0.02f));
        getWindow().setAttributes(attrs);
        brightnessBar.setProgress(Math.round(attrs.screenBrightness * 100));
    }

    /** The word under the finger, for the dictionary lookup. */
    public void setLookupWord(String word) {
        lookupWord = word;
    }

    /** The text actions for text (the surface's lookup popup); null takes them down. */
    public void showTextActions(String text) {
        // May be called from any thread; the change always happens on the UI thread.
        runOnUiThread(() -> {
            if (text == null) {
                textActions.hideText();
            } else {
                textActions.showTextActions(text);
            }
        });
    }

    /** The selection's action bar: the text actions for the selected words, until CLEAR. */
    public void onEventMainThread(SelectionActions event) {
        if (event.kind == SelectionActions.Kind.CLEAR) {
            shownSelection = null;
            textActions.hideText();
        } else if (event.kind != SelectionActions.Kind.UPDATE && event.selection != shownSelection) {
            shownSelection = event.selection;
            final StringBuilder text = new StringBuilder();
            for (SelectionRange range : event.selection.ranges.values()) {
                for (PageTextRect word : range) {
                    // Each rect's xPath is joined with single spaces in the order the ranges map
                    // yields them; rects a and b followed by c give "a b c".
                    text.append(text.length() == 0 ? "" : " ").append(word.xPath);
                }
            }
            textActions.showTextActions(text.toString());
        }
    }

    public boolean isNoteShown(CitationPosition position) {
        // Notes match by key; a null on either side counts as not shown.
        return shownNote != null && position != null && shownNote.getKey().equals(position.getKey());
    }

    /** Shows the note of the book's mark at position (a tapped note or citation icon's) until dismissed. */
    public void showNotePopup(CitationPosition position) {
        for (BookPosition mark : book.marks) {
            // Only a mark on the same page with the same key is shown; if none matches, nothing
            // appears.
            if (mark.page == position.page && mark.getKey().equals(position.getKey())) {
                shownNote = position;
                new AlertDialog.Builder(this).setMessage(mark.text).setOnDismissListener(d -> shownNote = null).show();
                return;
            }
        }
    }

    /** The search field: the text typed in is looked up on the pages, whose hits are marked. */
    private void showSearch() {
        final EditText query = new EditText(this);
        new AlertDialog.Builder(this)
                .setTitle(R.string.read_menu_search)
                .setView(query)
                .setPositiveButton(android.R.string.ok, (d, which) -> surface.search(query.getText().toString()))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public boolean isSpeaking() {
        return ReadAloudService.isSpeaking();
    }

    /**
     * A tap zone's or menu's action: home leaves the reader; the menu zone shows or hides the panel;
     * the book action menu flags, archives or marks the book read, searches its text, shows its
     * chapters (a tapped one is turned to), bookmarks, hits or the page thumbnails; d9 starts,
     * pauses or resumes reading aloud, co stops it.
     */
    public void onMenuAction(int id) {
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.read_menu) {
            // The new visibility is computed now but applied in a post, so it takes effect after
            // the current event is handled; a visible panel becomes GONE, and otherwise it becomes
            // VISIBLE.
            final int shown = panel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
            panel.post(() -> panel.setVisibility(shown));
        } else if (id == R.id.du) {
            // These three branches each flip a timestamp on the book: a set time becomes 0, and 0
            // becomes the current time. The menu is refreshed, and saveBook writes all three at
            // the next pause.
            book.setPinnedTime(book.isPinned() ? 0 : System.currentTimeMillis());
            actions.updateMenuState(book);
        } else if (id == R.id.fi) {
            book.setArchivedTime(book.isArchived() ? 0 : System.currentTimeMillis());
            actions.updateMenuState(book);
        } else if (id == R.id.dq) {
            book.setServerSync(book.isSynced() ? 0 : System.currentTimeMillis());
            actions.updateMenuState(book);
        } else if (id == R.id.dk && surface != null) {
            final List<TocEntry> toc = surface.getToc();
            // The dialog lists the TOC titles in order, and tapping one jumps to that entry's
            // page.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.read_menu_catalog)
                    .setItems(toc.stream().map(e -> e.title).toArray(String[]::new),
                            (d, which) -> jumpToPage(toc.get(which).page))
                    .show();
        } else if (id == R.id.dg && surface != null) {
            showSearch();
        } else if (id == R.id.df) {
            Bookmark.showBookmarks(book.getId());
        } else if (id == R.id.d4) {
            ActionMenuHelper.openDocumentMenu(this, book);
        } else if (id == R.id.read_minipages) {
            // The thumbnail grid uses this reader's own renderer and queue.
            MinipagesGrid.show(this, document, renderer, queue, surface.getSize());
        } else if (id == R.id.d9 && renderer != null) {
            // Read aloud is toggled from the page last reported by PositionChangedEvent.
            ReadAloudService.toggle(this, renderer, currentPage);
        } else if (id == R.id.co) {
            ReadAloudService.stop(this);
        } else {
            L.warnf("ReadActivity no action for id %d", id);
        }
    }

    public void showSettings() {
        // On return, onResume re-reads the progress style and theme.
        startActivity(new Intent(this, PrefsActivity.class));
    }
}
