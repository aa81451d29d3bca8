package org.velnerix.read;

import android.app.Activity;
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
import android.widget.ProgressBar;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.velnerix.R;
import org.velnerix.ReadAloudService;
import org.velnerix.book.Book2;
import org.velnerix.book.DocFile;
import org.velnerix.book.DocLink;
import org.velnerix.codec.position.CitationPosition;
import org.velnerix.docs.cache.DocStructsCache;
import org.velnerix.drive.CloudDrive;
import org.velnerix.drive.DriveStorage;
import org.velnerix.event.DownloadProgress;
import org.velnerix.event.DownloadResult;
import org.velnerix.event.PageCounts;
import org.velnerix.event.PositionJumpEvent;
import org.velnerix.migrate.Database;
import org.velnerix.pref.PrefsActivity;
import org.velnerix.read.gl.JniBitmapCache;
import org.velnerix.read.widget.ImmersiveModeHelper;
import org.velnerix.read.widget.ReadCapView;
import org.velnerix.render.PageRenderer;
import org.velnerix.render.events.TileRenderEvent;
import org.velnerix.render.tasks.RenderQueue;
import org.velnerix.service.LibraryPaths;
import org.velnerix.widget.BaseActivity;

import cyrenor.android.utils.L;
import cyrenor.android.utils.UiHandler;
import cyrenor.android.utils.io.CyrenorFileUtils;

/**
 * The reader. It finds the document (a library book by id, or a file or content URI), opens it in
 * the engine and renders its pages through the tile pipeline (PageRenderer, RenderQueue,
 * RenderTileTask, TileRenderEvent on getBus()). Until the pages are there the status panels
 * (ReadCapView) show the way: preparing, error, file missing with a scan for the file, password,
 * downloading the linked copy. A page mode plugs in through getBus(), getDocument() and the UI
 * calls below; until then the page at the reading position is rendered with its neighbours' minis.
 */
public class ReadActivity extends BaseActivity {
    private static final String EXTRA_DOC_ID = "docId";
    private static final String EXTRA_FLAGS = "flags";
    private static final int REQUEST_RESELECT = 1;
    private static final int SCAN_DEPTH = 16;

    private final EventBus bus = new EventBus();
    private final List<File> scanResults = Collections.synchronizedList(new ArrayList<>());
    private volatile Book2 book;
    private volatile DocFile file;
    private PageRenderer renderer;
    private RenderQueue queue;
    private Document2 document;
    private ReadCapView capView;
    private ProgressBar brightnessBar;
    private ImmersiveModeHelper immersive;
    private int flags;
    private int currentPage;
    private boolean hold;
    private String lookupWord;
    private CitationPosition shownNote;

    /** Opens book; flag 1 is the settings preview. */
    public static void start(Context context, Book2 book, int flags) {
        final Intent intent = new Intent(context, ReadActivity.class);
        intent.setData(book.getUri());
        intent.putExtra(EXTRA_DOC_ID, book.getId());
        intent.putExtra(EXTRA_FLAGS, flags);
        launch(context, intent);
    }

    /** Opens a library book's URI (Book2.bookUri), or a file or content URI. */
    public static void open(Context context, Uri uri) {
        launch(context, new Intent(context, ReadActivity.class).setData(uri));
    }

    private static void launch(Context context, Intent intent) {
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
        capView = (ReadCapView) findViewById(R.id.read_cap);
        brightnessBar = findViewById(R.id.read_brightness);
        immersive = new ImmersiveModeHelper(this);
        flags = getIntent().getIntExtra(EXTRA_FLAGS, 0);

        bus.register(this);
        EventBus.getDefault().registerSticky(this);
        capView.onPreparing();
        UiHandler.runInBackground(this::load);
    }

    @Override
    protected void onDestroy() {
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
            book.reader = null;
        }
        super.onDestroy();
    }

    public Book2 getBook() {
        return book;
    }

    public EventBus getBus() {
        return bus;
    }

    /** The open document, or null until it is open. */
    public Document2 getDocument() {
        return document;
    }

    /** What the scan for a missing document's file found. */
    public List<File> getScanResults() {
        return scanResults;
    }

    public boolean isFlagSet(int flag) {
        return (flags & flag) != 0;
    }

    /** Finds the book and its readable file, then opens it. Runs in the background. */
    private void load() {
        final Uri uri = getIntent().getData();
        try {
            book = findBook(getIntent().getLongExtra(EXTRA_DOC_ID, 0), uri);
        } catch (Exception e) {
            L.report(e);
            capView.onError(getString(R.string.read_error_open), String.valueOf(uri), e.getMessage());
            return;
        }
        final Book2 b = book;
        if (b == null) {
            if (uri != null && "file".equals(uri.getScheme())) {
                capView.onFileMissing(uri.getLastPathSegment());
            } else {
                capView.onError(getString(R.string.read_error_no_doc), null, String.valueOf(uri));
            }
            return;
        }
        b.reader = new Reader(b.getId(), System.currentTimeMillis());
        file = b.findReadableFile(false);
        if (file != null) {
            openDocument(null);
        } else if (b.getFiles().length == 0) {
            capView.onFileMissingState();
        } else {
            scanForFile(b.getFileName());
        }
    }

    private Book2 findBook(long docId, Uri uri) throws Exception {
        if (docId <= 0 && uri != null && Book2.isAppUri(uri)) {
            docId = Long.parseLong(uri.getLastPathSegment());
        }
        if (docId > 0) {
            return Database.getInstance().findDocById(docId, true);
        }
        if (uri == null) {
            return null;
        }
        final File f = "content".equals(uri.getScheme()) ? copyContent(uri)
                : uri.getPath() != null ? new File(uri.getPath()) : null;
        if (f == null || !f.isFile()) {
            return null;
        }
        return new Book2(Uri.fromFile(f), false, new DocFile(0, f, 0, true));
    }

    /** A picked document: copied into the download folder under its own name, to open as a file. */
    private File copyContent(Uri uri) throws IOException {
        String name = "document";
        try (Cursor c = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst() && c.getString(0) != null) {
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
        final PageRenderer r = new PageRenderer(bus);
        final DisplayMetrics dm = getResources().getDisplayMetrics();
        final int result = r.open(book, file, password, dm.widthPixels, dm.heightPixels);
        if (result == PageRenderer.OPEN_PASSWORD) {
            capView.onPassRequired(password != null);
        } else if (result <= 0) {
            capView.onError(getString(R.string.read_error_open), file.getFileName(), getString(R.string.read_error_hint));
        } else {
            UiHandler.runOnUi(() -> onOpened(r));
        }
    }

    private void onOpened(PageRenderer r) {
        if (isFinishing() || isDestroyed()) {
            r.close();
            return;
        }
        renderer = r;
        document = r.getDocument();
        queue = new RenderQueue(r, bus);
        capView.onHideAll();

        int page = book.position != null ? book.position.page : 0;
        final PositionJumpEvent jump = PositionJumpEvent.getSticky();
        if (jump != null && jump.docId == book.getId()) {
            page = jump.position.page;
            PositionJumpEvent.removeSticky(jump);
        }
        showPage(page);
    }

    /**
     * Brings page index into view: its main image is queued for rendering and its neighbours'
     * minis prefetched; pages further away let their bitmaps go.
     */
    private void showPage(int index) {
        final Document2 doc = document;
        currentPage = Math.max(0, Math.min(doc.count - 1, index));
        for (PageView p : doc.views) {
            if (Math.abs(p.index - currentPage) > 1) {
                p.recycleAll();
            }
        }
        final List<Page> tiles = new ArrayList<>();
        final List<Page> prefetch = new ArrayList<>();
        final PageView p = doc.views[currentPage];
        if (!p.main.isDecoded() && !p.main.queued) {
            p.main.queued = true;
            tiles.add(p.main);
        }
        for (int i = currentPage - 1; i <= currentPage + 1; i += 2) {
            if (i >= 0 && i < doc.count && !doc.views[i].mini.isDecoded()) {
                prefetch.add(doc.views[i].mini);
            }
        }
        queue.submitTiles(doc, Collections.emptyList(), tiles, prefetch, 1f);
    }

    /** A finished render: kept by its page while the page is in view, else back to the pool. */
    public void onEventMainThread(TileRenderEvent e) {
        if (e.document != document || Math.abs(e.page.view.index - currentPage) > 1) {
            JniBitmapCache.release(e.bitmaps);
            return;
        }
        e.page.onRendered(e);
    }

    /** The book card's jump: shown when it is for this book and the document is open. */
    public void onEventMainThread(PositionJumpEvent event) {
        if (document == null || event.docId != book.getId()) {
            return;
        }
        PositionJumpEvent.removeSticky(event);
        showPage(event.position.page);
    }

    /** The password typed into the password panel: the document opens again with it. */
    public void onTextEntered(String text) {
        capView.onPreparing();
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
        capView.onScanningState(new PageCounts(counts[0], counts[1]));
        capView.onScanDone();
    }

    private void scan(File dir, String name, int[] counts, int depth) {
        final File[] children = dir.listFiles();
        if (children == null || depth > SCAN_DEPTH || isDestroyed()) {
            return;
        }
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

    /** A file from the scan results: the reader opens it instead. */
    public void openFound(File found) {
        open(this, Uri.fromFile(found));
        finish();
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
        for (int i = 0; i < links.length; i++) {
            capView.onDownloading(new DownloadProgress(i, links.length));
            try {
                final CloudDrive drive = DriveStorage.getDriveByName(links[i].getScheme());
                if (drive == null) {
                    throw new IOException(getString(R.string.read_download_no_account));
                }
                final File out = new File(LibraryPaths.getDownloadDir(), links[i].fileName);
                out.getParentFile().mkdirs();
                drive.download(links[i].fileId, out);
                if (downloaded == null) {
                    downloaded = out;
                }
                results.add(new DownloadResult(true, null));
            } catch (Exception e) {
                results.add(new DownloadResult(false, String.valueOf(e.getMessage())));
            }
        }
        capView.onDownloading(new DownloadProgress(links.length, links.length));
        capView.onDownloadResult(results);
        if (downloaded != null) {
            file = new DocFile(0, downloaded, book.getId(), true);
            capView.onPreparing();
            openDocument(null);
        }
    }

    /** Lets the user pick the document's file again; it opens in a new reader. */
    public void reselectFile() {
        final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*");
        startActivityForResult(intent, REQUEST_RESELECT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_RESELECT && resultCode == RESULT_OK && data != null && data.getData() != null) {
            open(this, data.getData());
            finish();
        }
    }

    /** A gesture holds the page; when it lets go, the brightness bar it showed goes a second later. */
    public void setHold(boolean hold) {
        this.hold = hold;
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
        immersive.applyImmersive(true);
    }

    public void showBrightnessBar() {
        final float level = getWindow().getAttributes().screenBrightness;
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
            attrs.screenBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128) / 255f;
        }
        attrs.screenBrightness = Math.max(0.01f, Math.min(1f, attrs.screenBrightness + step * 0.02f));
        getWindow().setAttributes(attrs);
        brightnessBar.setProgress(Math.round(attrs.screenBrightness * 100));
    }

    /** The word under the finger, for the dictionary lookup. */
    public void setLookupWord(String word) {
        lookupWord = word;
    }

    public boolean isNoteShown(CitationPosition position) {
        return shownNote != null && position != null && shownNote.getKey().equals(position.getKey());
    }

    public void showNotePopup(CitationPosition position) {
        shownNote = position;
    }

    public boolean isSpeaking() {
        return ReadAloudService.isSpeaking();
    }

    /** A tap zone's or menu's action: home leaves the reader; d9 starts, pauses or resumes reading aloud, co stops it. */
    public void onMenuAction(int id) {
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.d9 && renderer != null) {
            ReadAloudService.toggle(this, renderer, currentPage);
        } else if (id == R.id.co) {
            ReadAloudService.stop(this);
        } else {
            L.warnf("ReadActivity no action for id %d", id);
        }
    }

    public void showSettings() {
        startActivity(new Intent(this, PrefsActivity.class));
    }
}
