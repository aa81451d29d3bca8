/*
 * Holds one library document: its stored row values, its files on disk, its reading positions,
 * bookmarks, reviews and handlers, and the view settings derived from them. A Book is built either
 * from a single DocFile, unsaved with id 0, or from a cursor row plus child arrays that were
 * fetched beforehand. The cursor constructor resolves fallbacks between paired columns and then
 * builds ViewPrefs from the stored JSON with some values forced. Collections read from other
 * threads are volatile and are replaced as whole references. setFiles sorts the files and
 * recomputes the file-derived state that findReadableFile and the getters report.
 */
package org.velnerix.book;

import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import e.a.a.a;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.velnerix.App;
import org.velnerix.codec.position.BasePosition;
import org.velnerix.codec.position.BookPosition;
import org.velnerix.codec.position.Layout;
import org.velnerix.codec.position.PagePosition;
import org.velnerix.nav.NavGate;
import org.velnerix.pref.ViewPrefs;
import org.velnerix.pref.h4.TextDirection;
import org.velnerix.read.Reader;
import org.velnerix.saf.SafFile;
import org.velnerix.saf.SafStorage;
import org.velnerix.service.LibraryPaths;

import cyrenor.android.utils.L;
import cyrenor.android.utils.UiHandler;

public class Book {
  /**
   * Orders files by ascending sort key; Long.compare avoids the overflow that subtracting two
   * longs could give. setFiles sorts with it, so the iteration order in findReadableFile follows
   * the sort key.
   */
  private static final Comparator<DocFile> RECORD_ORDER = (o1, o2) -> {
    long first = o1.getSortKey();
    long second = o2.getSortKey();
    return Long.compare(first, second);
  };
  /**
   * DateFormat objects keep mutable state, so each Book has its own. It uses a long date and a
   * short time in the default locale and is used only by getLastReadLabel.
   */
  private final DateFormat dateFormat = SimpleDateFormat.getDateTimeInstance(
      SimpleDateFormat.LONG, SimpleDateFormat.SHORT);
  /**
   * Null until a non-empty layout column is read; getMeta maps null to Layout.EMPTY for callers.
   */
  public Layout layout = null;
  /**
   * These lists are swapped as whole references by copyFrom, so a reader should copy the reference
   * into a local before checking and then indexing, as getBookmarkId does.
   */
  public volatile List<PagePosition> pages = new ArrayList<>();
  public volatile List<BookPosition> marks = new ArrayList<>();
  public volatile Map<String, Handler> handlers = new HashMap<>();
  public volatile List<Review> reviews = new ArrayList<>();
  public volatile List<Attachment> attachments = new ArrayList<>();
  public volatile BasePosition position;
  public volatile Reader reader;
  volatile boolean active;
  volatile boolean dirty;
  volatile long progress;
  volatile long readTime;
  volatile long lastRead;
  /**
   * The package-private timestamps are read and written directly by other classes in this package,
   * as well as through the setters below.
   */
  volatile long syncStart;
  volatile long serverSync;
  volatile long pinnedTime;
  volatile long archivedTime;
  private volatile ViewPrefs settings;
  private volatile int rating;
  private volatile long lastModified;
  private volatile long syncTime;
  private volatile boolean hasPartial;
  private volatile boolean complete;
  private volatile boolean writable;
  private volatile long createdTime;
  /**
   * Null on a cursor-built Book until setFiles is called, and findReadableFile iterates it without
   * a null check. After setFiles it is never null and is sorted by RECORD_ORDER.
   */
  private volatile DocFile[] files;
  /**
   * May be null, because setSources stores whatever it is given; getSourceCount treats null as
   * zero, while getLinks returns it unchanged.
   */
  private volatile DocLink[] sources;
  private volatile String contentHash;
  private final String sha1;
  private final String md5;
  /**
   * Starts as an empty array so getPageIds has a value before setPageIds is ever called.
   */
  private Long[] pageIds = new Long[0];
  private final long bookId;
  private final Uri uri;
  private final String mimeType;
  private final String fileName;
  private final DocFormat format;
  private final String title;
  private final long parentId;
  private final int contentType;
  private final int bookmarkCount;
  private final int noteCount;
  private final int annotationCount;
  private final int pendingCount;
  private final Uri coverUri;
  private final String alias;
  private final String sortTitle;
  private final String displayName;
  private final String shortName;
  private final String authorLine;
  private final String url;
  private final String origin;
  private final String coverPath;
  private final String rawName;
  private final String shortTitle;
  private final String fullTitle;
  private final String categoryName;
  private final String genre;
  private final String fallbackName;
  private final String label;
  private final LangInfo[] annotations;
  private final NumberedDoc[] chapters;
  private final LangInfo[] highlights;
  private final Section[] sections;
  private final int hits;
  private final int lastPage;
  private final int fontSize;
  private final int lineSpacing;
  private final LangInfo[] tags;
  /**
   * When non-null, takes precedence over every other title in getDisplayTitle.
   */
  private String customTitle;
  private long deletedTime;

  /**
   * Builds an unsaved book whose id is 0 from one file; the file itself supplies the type, name,
   * format, title and sync time. The file's own book id must be 0, otherwise setFiles throws in
   * debug builds and re-wraps the file in release builds.
   */
  public Book(Uri uri, boolean active, DocFile file) {
    this.bookId = 0;
    this.coverUri = null;

    this.uri = uri;
    this.sha1 = null;
    this.md5 = null;
    this.mimeType = file.getMimeType();
    this.fileName = file.getFileName();
    this.format = file.getFormat();
    this.title = file.getTitle();
    this.syncTime = file.getSyncTime();

    this.active = active;
    this.parentId = 0;
    this.contentType = 0;
    this.bookmarkCount = 0;
    this.noteCount = 0;
    this.annotationCount = 0;
    this.pendingCount = 0;
    this.alias = null;
    this.sortTitle = null;
    this.authorLine = null;
    this.fullTitle = null;

    // Starts as a default position, so position is never null on a book built here.
    this.position = new BasePosition();

    this.url = null;
    this.origin = null;
    this.coverPath = null;
    this.rawName = null;
    this.shortTitle = null;
    this.fallbackName = null;
    this.label = null;

    this.displayName = null;
    this.shortName = null;

    this.categoryName = null;
    this.genre = null;

    // Must run after bookId is set, because setFiles compares each file's book id with getId(). It
    // also sets complete, writable and lastModified, and it may assign syncTime again.
    setFiles(new DocFile[]{file});
    setSources(DocLink.EMPTY);

    this.annotations = LangInfo.EMPTY;
    this.chapters = NumberedDoc.EMPTY;
    // highlights and tags share the single empty array held by annotations.
    this.highlights = this.annotations;
    this.sections = Section.EMPTY;

    this.hits = 0;
    this.lastPage = 0;
    this.fontSize = 0;
    this.lineSpacing = 0;
    this.tags = this.highlights;

    this.rating = 0;
    this.deletedTime = 0;

    if (App.DEBUG) {
      if (format == null) {
        throw new IllegalStateException();
      }
      if (title.length() == 0) {
        throw new IllegalStateException();
      }
    }
  }

  public Book(long id, Cursor c, boolean dirty) throws JSONException {
    this(id, c, LangInfo.EMPTY, NumberedDoc.EMPTY, LangInfo.EMPTY, Section.EMPTY, LangInfo.EMPTY,
         PageRow.EMPTY, MarkRow.EMPTY, Review.EMPTY, Handler.EMPTY, dirty);
  }

  /**
   * The cursor must be positioned on a row. Every column index is looked up by name on each
   * construction. A JSONException comes from malformed position, layout, attachments or settings
   * text. The child arrays are taken as given; pages and marks are converted and sorted here.
   */
  public Book(long id, Cursor c, LangInfo[] annotations, NumberedDoc[] chapters,
               LangInfo[] highlights, Section[] sections,
               LangInfo[] tags, PageRow[] pageRows, MarkRow[] markRows,
               Review[] reviews, Handler[] handlerArray, boolean dirty) throws JSONException {
    bookId = id;

    final int CI_URI = c.getColumnIndex(a.a(5273281649088605608L));
    final String uri = c.getString(CI_URI);

    this.uri = Uri.parse(uri);
    // The two hashes are read by literal column names and are only combined later in getIdentity.
    this.sha1 = c.getString(c.getColumnIndex("doc_sha1"));
    this.md5 = c.getString(c.getColumnIndex("doc_md5"));

    final int CI_MIMETYPE = c.getColumnIndex(a.a(5273281614728867240L));
    this.mimeType = c.getString(CI_MIMETYPE);

    final int CI_FILE_NAME = c.getColumnIndex(a.a(5273281580369128872L));
    this.fileName = c.getString(CI_FILE_NAME);

    final int CI_FORMAT = c.getColumnIndex(a.a(5273281541714423208L));
    // Enum.valueOf throws IllegalArgumentException when the stored name matches no DocFormat
    // constant.
    this.format = DocFormat.valueOf(c.getString(CI_FORMAT));

    final int CI_ACTIVE = c.getColumnIndex(a.a(5273281494469782952L));
    // Only the exact value 1 counts as active; 0, 2 or any other value gives false.
    active = c.getInt(CI_ACTIVE) == 1;

    final int CI_TITLE = c.getColumnIndex(a.a(5273281447225142696L));
    final String rawTitle = c.getString(CI_TITLE);
    // A null or empty stored title is replaced by a generated one ending in the format's name, so
    // title is non-empty and the debug check further down holds.
    title = (rawTitle == null || rawTitle.length() == 0)
        ? a.a(5273281361325796776L) + format.toString() : rawTitle;

    final int CI_PARENT_ID = c.getColumnIndex(a.a(5273281352735862184L));
    parentId = c.getLong(CI_PARENT_ID);

    final int CI_LAST_MODIFIED = c.getColumnIndex(a.a(5273281275426450856L));
    lastModified = c.getLong(CI_LAST_MODIFIED);

    final int CI_PROGRESS = c.getColumnIndex(a.a(5273281193822072232L));
    progress = c.getLong(CI_PROGRESS);

    final int CI_CREATED_TIME = c.getColumnIndex(a.a(5273281120807628200L));
    createdTime = c.getLong(CI_CREATED_TIME);

    final int CI_SYNC_TIME = c.getColumnIndex(a.a(5273281039203249576L));
    syncTime = c.getLong(CI_SYNC_TIME);

    final int CI_POSITION = c.getColumnIndex(a.a(5273280979073707432L));
    // Unlike layout, this column is parsed without an emptiness check, so it must hold JSON object
    // text.
    position = new BasePosition(new JSONObject(c.getString(CI_POSITION)));

    final int CI_LAYOUT = c.getColumnIndex(a.a(5273280923239132584L));
    final String layoutStr = c.getString(CI_LAYOUT);
    if (layoutStr != null && !layoutStr.isEmpty()) {
      this.layout = new Layout(new JSONObject(layoutStr));
    }

    for (PageRow row : pageRows) {
      this.pages.add(new PagePosition(row));
    }

    for (MarkRow row : markRows) {
      this.marks.add(new BookPosition(row));
    }

    int l = reviews.length;
    for (int i = 0; i < l; i++) {
      Review review = reviews[i];
      // attachTo receives this while the constructor is still running, so a Review must not rely
      // on fields assigned after this point, such as coverUri, label or settings.
      review.attachTo(this);
      this.reviews.add(review);
    }

    // A handler is stored once under each key it reports; a later handler with the same key
    // replaces the earlier one. The same handler can therefore appear under several keys, which
    // collectPositions allows for.
    for (Handler handler : handlerArray) {
      for (String key : handler.keys()) {
        this.handlers.put(key, handler);
      }
    }

    // Sorting by natural order fixes which entry is "first" for getBookmarkId, getCitationId and
    // getNoteId.
    Collections.sort(this.pages);
    Collections.sort(this.marks);

    final int CI_ATTACHMENTS = c.getColumnIndex(a.a(5273280828749852072L));
    JSONArray array;
    final String attachments = c.getString(CI_ATTACHMENTS);
    // A null or empty column yields an empty JSONArray, so attachments ends up as an empty list
    // rather than failing.
    if (attachments != null && !attachments.isEmpty()) {
      array = new JSONArray(attachments);
    } else {
      array = new JSONArray();
    }

    int alen = array.length();
    for (int i = 0; i < alen; i++) {
      JSONObject obj = array.getJSONObject(i);
      this.attachments.add(new Attachment(obj));
    }

    final int CI_DELETED_TIME = c.getColumnIndex(a.a(5273280760030375336L));
    deletedTime = c.getLong(CI_DELETED_TIME);

    final int CI_RATING = c.getColumnIndex(a.a(5273280691310898600L));
    rating = c.getInt(CI_RATING);

    // The cover URI is derived from the id alone, not read from a column.
    coverUri = shelfUri(bookId);

    final int CI_ALIAS = c.getColumnIndex(a.a(5273280644066258344L));
    alias = c.getString(CI_ALIAS);

    final int CI_SORT_TITLE = c.getColumnIndex(a.a(5273280601116585384L));
    sortTitle = c.getString(CI_SORT_TITLE);

    final int CI_DISPLAY_NAME = c.getColumnIndex(a.a(5273280553871945128L));
    displayName = c.getString(CI_DISPLAY_NAME);

    final int CI_SHORT_NAME = c.getColumnIndex(a.a(5273280489447435688L));
    shortName = c.getString(CI_SHORT_NAME);

    final int CI_AUTHOR_LINE = c.getColumnIndex(a.a(5273280420727958952L));
    authorLine = c.getString(CI_AUTHOR_LINE);

    final int CI_BOOKMARK_COUNT = c.getColumnIndex(a.a(5273280382073253288L));
    bookmarkCount = c.getInt(CI_BOOKMARK_COUNT);

    final int CI_NOTE_COUNT = c.getColumnIndex(a.a(5273280270404103592L));
    noteCount = c.getInt(CI_NOTE_COUNT);

    final int CI_CONTENT_TYPE = c.getColumnIndex(a.a(5273280145850052008L));
    contentType = c.getInt(CI_CONTENT_TYPE);

    final int CI_ANNOTATION_COUNT = c.getColumnIndex(a.a(5273280055655738792L));
    annotationCount = c.getInt(CI_ANNOTATION_COUNT);

    final int CI_PENDING_COUNT = c.getColumnIndex(a.a(5273279948281556392L));
    pendingCount = c.getInt(CI_PENDING_COUNT);

    final int CI_READ_TIME = c.getColumnIndex(a.a(5273279862382210472L));
    readTime = c.getLong(CI_READ_TIME);

    final int CI_LAST_READ = c.getColumnIndex(a.a(5273279793662733736L));
    lastRead = c.getLong(CI_LAST_READ);

    final int CI_SYNC_START = c.getColumnIndex(a.a(5273279712058355112L));
    syncStart = c.getLong(CI_SYNC_START);

    final int CI_SERVER_SYNC = c.getColumnIndex(a.a(5273279634748943784L));
    serverSync = c.getLong(CI_SERVER_SYNC);

    final int CI_PINNED_TIME = c.getColumnIndex(a.a(5273279553144565160L));
    pinnedTime = c.getLong(CI_PINNED_TIME);

    final int CI_ARCHIVED_TIME = c.getColumnIndex(a.a(5273279471540186536L));
    archivedTime = c.getLong(CI_ARCHIVED_TIME);

    final int CI_REF = c.getColumnIndex(a.a(5273279398525742504L));
    url = c.getString(CI_REF);

    final int CI_ORIGIN = c.getColumnIndex(a.a(5273279346986134952L));
    final String orig = c.getString(CI_ORIGIN);
    // origin falls back to url, so origin is non-null whenever url is.
    if (orig != null) {
      origin = orig;
    } else {
      origin = url;
    }

    final int CI_COVER_PATH = c.getColumnIndex(a.a(5273279291151560104L));
    coverPath = c.getString(CI_COVER_PATH);

    final int CI_RAW_TITLE = c.getColumnIndex(a.a(5273279243906919848L));
    final String rawName = c.getString(CI_RAW_TITLE);

    final int CI_SHORT_TITLE = c.getColumnIndex(a.a(5273279192367312296L));
    final String shortTitle = c.getString(CI_SHORT_TITLE);

    // split takes a regular expression, and element 0 keeps only the text before the first
    // separator. A value that begins with the separator therefore gives an empty fullTitle. This
    // uses the raw column, before the authorLine fallback below.
    if (shortTitle != null && shortTitle.contains(a.a(5273279145122672040L))) {
      fullTitle = shortTitle.split(a.a(5273279136532737448L))[0];
    } else {
      fullTitle = shortTitle;
    }

    // These fallbacks (rawName to coverPath, shortTitle to authorLine) feed categoryName and genre
    // immediately below.
    this.rawName = rawName != null ? rawName : coverPath;
    this.shortTitle = shortTitle != null ? shortTitle : authorLine;

    categoryName = NumberedDoc.localizeCopyMarker(this.rawName);

    // genre is computed only when section rows were supplied; with the empty default it stays
    // null.
    if (sections.length > 0) {
      this.genre = Section.genreOf(this.shortTitle);
    } else {
      this.genre = null;
    }

    if (App.DEBUG) {
      if (title.length() == 0) {
        throw new IllegalStateException();
      }
    }

    final int CI_FALLBACK_NAME = c.getColumnIndex(a.a(5273279127942802856L));
    fallbackName = c.getString(CI_FALLBACK_NAME);

    final int CI_LABEL = c.getColumnIndex(a.a(5273279080698162600L));
    final String label = c.getString(CI_LABEL);

    // label falls back to the fallback-name column when its own column is null.
    if (label != null) {
      this.label = label;
    } else {
      this.label = fallbackName;
    }

    this.annotations = annotations;
    this.chapters = chapters;
    this.highlights = highlights;
    this.sections = sections;

    final int CI_HITS = c.getColumnIndex(a.a(5273279029158555048L));
    this.hits = c.getInt(CI_HITS);

    final int CI_LAST_PAGE = c.getColumnIndex(a.a(5273278960439078312L));
    this.lastPage = c.getInt(CI_LAST_PAGE);

    final int CI_FONT_SIZE = c.getColumnIndex(a.a(5273278891719601576L));
    this.fontSize = c.getInt(CI_FONT_SIZE);

    final int CI_LINE_SPACING = c.getColumnIndex(a.a(5273278823000124840L));
    this.lineSpacing = c.getInt(CI_LINE_SPACING);

    this.tags = tags;

    this.dirty = dirty;

    final int CI_SETTINGS = c.getColumnIndex(a.a(5273278745690713512L));
    final String jsetstr = c.getString(CI_SETTINGS);
    JSONObject jset;
    // A null or empty settings column starts from an empty object, and the values below are then
    // layered on top.
    if (jsetstr == null || jsetstr.isEmpty()) {
      jset = new JSONObject();
    } else {
      jset = new JSONObject(jsetstr);
    }

    // This flag is forced to true whenever annotations exist, overriding any stored value on every
    // load.
    if (this.annotationCount > 0) {
      jset.put(a.a(5273278702741040552L), true);
    }

    // This flag is forced to true for the four listed formats, whatever the stored settings say.
    if (format.isOneOf(DocFormat.EPUB, DocFormat.MOBI, DocFormat.AZW, DocFormat.AZW3)) {
      jset.put(a.a(5273278642611498408L), true);
    }

    // A missing or non-positive stored value is replaced by validateBookFont(this). settings is
    // still null at this point, so the callee must not read getSettingsObject.
    if (jset.optInt(a.a(5273278578186988968L), 0) <= 0) {
      jset.put(a.a(5273278518057446824L), TextDirection.validateBookFont(this));
    }

    int pageMode;
    // getFullTitle reads fullTitle or authorLine, both assigned above. For example, a title that
    // isTwoPage accepts stores 2; any other stores 1, always overwriting the stored value.
    if (Section.isTwoPage(getFullTitle())) {
      pageMode = 2;
    } else {
      pageMode = 1;
    }
    jset.put(a.a(5273278457927904680L), pageMode);

    // Built last so that every field the settings depend on is already assigned.
    this.settings = new ViewPrefs(jset);
  }

  /**
   * Builds an opaque URI under a fixed scheme with the given scheme-specific part and no fragment.
   */
  public static Uri partsUri(String ssp) {
    return Uri.fromParts(a.a(5273281975506120104L), ssp, null);
  }

  /**
   * The scheme-specific part joins the id, the current milliseconds and the device model with
   * fixed separators. For example, id 42 at time T gives 42, T and the model in that order. Two
   * calls for the same id within the same millisecond on one device produce equal URIs.
   */
  public static Uri uniqueUri(long bookId) {
    long timemillis = System.currentTimeMillis();
    String ssp = bookId + a.a(5273281949736316328L) + timemillis + a.a(5273281941146381736L) + Build.MODEL;
    return Uri.fromParts(a.a(5273281932556447144L), ssp, null);
  }

  /**
   * Builds a hierarchical URI: a fixed scheme and authority, a fixed first segment, then the id as
   * the last segment; appendPath encodes each segment. shelfUri below differs only in its
   * constants.
   */
  public static Uri bookUri(long bookId) {
    final Uri.Builder b = new Uri.Builder();
    b.scheme(a.a(5273281752167820712L));
    b.authority(a.a(5273281734987951528L));
    b.appendPath(a.a(5273281670563442088L));
    b.appendPath(String.valueOf(bookId));
    return b.build();
  }

  public static Uri shelfUri(long bookId) {
    final Uri.Builder b = new Uri.Builder();
    b.scheme(a.a(5273281911081610664L));
    b.authority(a.a(5273281876721872296L));
    b.appendPath(a.a(5273281773642657192L));
    b.appendPath(String.valueOf(bookId));
    return b.build();
  }

  /**
   * Joins the title, a fixed separator and the lower-cased enum name. Locale.US keeps the case
   * mapping independent of the device language, so EPUB always becomes epub.
   */
  private String formatFileName(DocFormat format) {
    return this.title + a.a(5273278363438624168L) + format.name().toLowerCase(Locale.US);
  }

  /**
   * Null gives false. Each test compares the constant first, so a URI without a scheme or an
   * authority simply fails the match. Either of the two scheme and authority pairs is accepted.
   */
  public static boolean isAppUri(Uri uri) {
    if (uri == null) {
      return false;
    }

    if (a.a(5273282194549452200L).equals(uri.getScheme())
        && a.a(5273282160189713832L).equals(uri.getAuthority())) {
      return true;
    }

    if (a.a(5273282057110498728L).equals(uri.getScheme())
        && a.a(5273282039930629544L).equals(uri.getAuthority())) {
      return true;
    }

    return false;
  }

  public String getTitle() {
    return title;
  }

  public boolean isPinned() {
    return pinnedTime != 0;
  }

  public long getProgress() {
    return progress;
  }

  public boolean isContent() {
    // Compares the URI scheme with a fixed value; isFile below does the same with a different
    // value.
    return uri.getScheme().equals(a.a(5273278410683264424L));
  }

  public long getSyncTime() {
    return syncTime;
  }

  public boolean isFile() {
    return uri.getScheme().equals(a.a(5273278384913460648L));
  }

  /**
   * The precedence is customTitle, then title, then alias via getSubtitle.
   */
  public String getDisplayTitle() {
    if (customTitle != null) {
      return customTitle;
    }

    if (getTitle() != null) {
      return getTitle();
    }

    return getSubtitle();
  }


  public boolean isArchived() {
    return archivedTime != 0;
  }

  public DocFile[] getFiles() {
    return files;
  }

  public int getNoteCount() {
    return noteCount;
  }

  public boolean hasCounts() {
    return bookmarkCount > 0 || noteCount > 0;
  }

  public DocFormat getFormat() {
    return format;
  }

  /**
   * Copy-on-write: a new map is filled and then swapped in, so code iterating the previous map
   * never sees it change. addHandler and removeHandler use the same pattern.
   */
  public void putHandler(String key, Handler handler) {
    Map<String, Handler> handlers = new HashMap<>(this.handlers);
    handlers.put(key, handler);
    this.handlers = handlers;
  }

  public LangInfo[] getHighlights() {
    return highlights;
  }

  public void addHandler(Handler handler) {
    Map<String, Handler> handlers = new HashMap<>(this.handlers);
    for (String id : handler.keys()) {
      handlers.put(id, handler);
    }
    this.handlers = handlers;
  }

  public String getLabel() {
    return this.label;
  }

  /**
   * Every key the handler reports is removed, even where that key now maps to a different handler.
   */
  public void removeHandler(Handler handler) {
    Map<String, Handler> handlers = new HashMap<>(this.handlers);
    for (String id : handler.keys()) {
      handlers.remove(id);
    }
    this.handlers = handlers;
  }

  public DocHash getIdentity() {
    // A new DocHash is built on each call; on a book built from a single file both hashes are
    // null.
    return new DocHash(sha1, md5);
  }

  public void setActive(boolean active) {
    this.active = active;
  }

  public long getPinnedTime() {
    return pinnedTime;
  }

  public void setSyncStart(long syncStartTimeMs) {
    this.syncStart = syncStartTimeMs;
  }

  public long getId() {
    return bookId;
  }

  public void setReadTime(long readTime) {
    this.readTime = readTime;
  }

  public String getContentHash() {
    return contentHash;
  }

  public void setPageIds(Collection<Long> pageIds) {
    // Stores an array snapshot, so later changes to the collection are not reflected.
    this.pageIds = pageIds.toArray(new Long[0]);
  }

  public String getFullTitle() {
    // Falls back to authorLine when no short-title column value gave a full title.
    if (fullTitle != null) {
      return fullTitle;
    }

    return authorLine;
  }

  public void setServerSync(long syncTime) {
    this.serverSync = syncTime;
  }

  /**
   * The layout learnt when the document was opened; EMPTY before that.
   */
  public Layout getMeta() {
    final Layout layout = this.layout;
    return layout != null ? layout : Layout.EMPTY;
  }

  /**
   * The first page bookmark's id, or 0; a bookmarks-list row holds the one bookmark it shows.
   */
  public long getBookmarkId() {
    // The volatile list is read once, so the emptiness check and get(0) see the same list even if
    // copyFrom swaps it in between.
    final List<PagePosition> pages = this.pages;
    return pages.isEmpty() ? 0 : pages.get(0).getId();
  }

  /**
   * The first mark's id, or 0; a citations-list row holds the one citation it shows.
   */
  public long getCitationId() {
    final List<BookPosition> marks = this.marks;
    return marks.isEmpty() ? 0 : marks.get(0).getId();
  }

  /**
   * The first mark's id, or 0; a notes-list row holds the one note it shows.
   */
  public long getNoteId() {
    // Notes and citations share the marks list, so this is the same id as getCitationId.
    return getCitationId();
  }

  /**
   * The first review's id, or 0; a reviews-list row holds the one review it shows.
   */
  public long getReviewId() {
    final List<Review> reviews = this.reviews;
    return reviews.isEmpty() ? 0 : reviews.get(0).id;
  }

  public Section[] getSections() {
    return sections;
  }

  public void setCustomTitle(String text) {
    this.customTitle = text;
  }

  public String getLastReadLabel() {
    // Zero means never read and gives null. Otherwise the milliseconds are formatted; the long is
    // boxed to a Long, which DateFormat accepts as a millisecond count.
    if (lastRead == 0) {
      return null;
    }

    return dateFormat.format(lastRead);
  }

  /**
   * Sorts the given array in place, so the caller's array is reordered. A null argument becomes
   * the empty array. An empty list clears complete and writable and returns, leaving lastModified,
   * hasPartial and syncTime as they were.
   */
  public void setFiles(DocFile[] files) {
    if (files == null) {
      files = DocFile.EMPTY;
    }
    Arrays.sort(files, RECORD_ORDER);
    this.files = files;

    if (this.files.length == 0) {
      complete = false;
      writable = false;
      return;
    }

    // Both flags start true and can only be cleared inside the loop, and lastModified is
    // recomputed as the maximum over all files.
    this.complete = true;
    this.writable = true;
    lastModified = 0L;

    // For example, take A (partial, modified 100, sync 5) then B (not partial, modified 200, sync
    // 9), starting with syncTime 0. The result is lastModified 200, hasPartial true, syncTime 5
    // after A and 9 after B, complete false and writable true.
    for (int i = 0; i < this.files.length; i++) {
      DocFile file = this.files[i];
      if (file.getBookId() != getId()) {
        if (App.DEBUG) {
          throw new IllegalStateException();
        }
        // Outside debug builds, a file belonging to another id is replaced by a copy carrying this
        // book's id; the rest of this pass keeps reading the original object.
        this.files[i] = new DocFile(file, getId());
      }

      final long lm = file.getLastModified();
      if (lm > lastModified) {
        lastModified = lm;
      }

      if (file.isPartial()) {
        // hasPartial is only ever set to true here, never reset by a later call.
        hasPartial = true;

        if (syncTime == 0) {
          syncTime = file.getSyncTime();
        }

        if (file.isReadOnly()) {
          writable = false;
        }
      } else {
        complete = false;
        // Each file that is not partial overwrites syncTime, so the last such file in sort order
        // decides it.
        syncTime = file.getSyncTime();
      }
    }
  }

  public long getLastRead() {
    return this.lastRead;
  }

  public void setPinnedTime(long pinnedTime) {
    this.pinnedTime = pinnedTime;
  }

  public DocLink[] getLinks() {
    return sources;
  }

  public void setLastRead(long lastRead) {
    this.lastRead = lastRead;
  }

  public int getSourceCount() {
    return sources == null ? 0 : sources.length;
  }

  public void setSources(DocLink[] sources) {
    this.sources = sources;
  }

  public String getGenre() {
    return genre;
  }

  public void setSettings(ViewPrefs prefs) {
    if (App.DEBUG) {
      UiHandler.checkThread();
    }
    this.settings = prefs;
  }

  public String getCategory() {
    return categoryName;
  }

  public void setArchivedTime(long archivedTime) {
    this.archivedTime = archivedTime;
  }

  /**
   * Requires setFiles to have run, since files is iterated directly. With preferCover, an existing
   * cached copy is touched and returned as a new DocFile with id 0. Otherwise null is returned
   * when no file passes the readability and modification-time checks.
   */
  public DocFile findReadableFile(boolean preferCover) {
    if (preferCover) {
      final File coverFile = getCoverFile();
      if (coverFile.exists()) {
        LibraryPaths.touch(coverFile);

        return new DocFile(0, coverFile, 0, true);
      }
    }

    final SafStorage saf = SafStorage.instance();

    DocFile partialFile = null;

    // A complete file wins; otherwise the first partial file with a matching modification time.
    for (final DocFile file : files) {
      String filePath = file.getPath();
      File realFile = new File(filePath);
      // Logged only; a missing file also fails canRead below and is handled there.
      if (!realFile.exists() && App.DEBUG) {
        L.warnf(a.a(5273278354848689576L), filePath);
      }

      if (!realFile.canRead()) {
        if (App.DEBUG) {
          L.warnf(a.a(5273278225999670696L), filePath);
        }

        // While navigation is blocked, the storage-framework fallback is skipped and the file is
        // passed over.
        if (NavGate.isBlocked()) {
          if (App.DEBUG) {
            L.warnf(a.a(5273278092855684520L), filePath);
          }
          continue;
        }

        final SafFile safFile = saf.resolve(file.getSafUri(), filePath);
        if (safFile == null || !saf.canRead(safFile)) {
          if (App.DEBUG) {
            L.warnf(a.a(5273277968301632936L), filePath);
          }
          continue;
        }
        // SafFile is assignable to File here, so the modification-time check below reads the file
        // resolved through the storage framework.
        realFile = safFile;
      }

      final long fileLastModified = realFile.lastModified();
      // A different time means the file changed since it was recorded, so it is skipped rather
      // than returned.
      if (fileLastModified != file.getLastModified()) {
        if (App.DEBUG) {
          L.warnf(a.a(5273277822272744872L), filePath);
        }
      } else {
        if (!file.isPartial()) {
          return file;
        } else if (partialFile == null) {
          partialFile = file;
        }
      }
    }
    return partialFile;
  }

  public String getMimeType() {
    return mimeType;
  }

  public long getCreatedTime() {
    return createdTime;
  }

  public int getContentType() {
    return contentType;
  }

  public long getParentId() {
    return parentId;
  }

  public String getShortTitle() {
    // The precedence is sortTitle, then alias, then title.
    if (sortTitle != null) {
      return sortTitle;
    }
    if (alias != null) {
      return alias;
    }
    return title;
  }

  public ViewPrefs getSettingsObject() {
    return this.settings;
  }

  /**
   * Copies reading state by reference: afterwards both books share the same page, mark and
   * attachment lists and the same reader. Handlers, reviews, settings and readTime are not copied.
   */
  public void copyFrom(Book other) {
    this.lastRead = other.lastRead;
    this.syncStart = other.syncStart;
    this.position = other.position;
    this.pages = other.pages;
    this.marks = other.marks;
    this.attachments = other.attachments;
    this.reader = other.reader;
  }

  public int getRating() {
    return rating;
  }

  public PagePosition findPosition(long id) {
    // A linear scan; it returns null when no page position has the id. findNote does the same over
    // marks.
    for (PagePosition position : this.pages) {
      if (position.getId() == id) {
        return position;
      }
    }
    return null;
  }

  public NumberedDoc[] getChapters() {
    return chapters;
  }

  public BookPosition findNote(long id) {
    for (BookPosition p : this.marks) {
      if (p.getId() == id) {
        return p;
      }
    }

    return null;
  }

  public String getRawName() {
    return rawName;
  }

  public long getSyncStart() {
    return syncStart;
  }

  public String getFileName() {
    return fileName;
  }

  public int getFontSize() {
    return fontSize;
  }

  public String getPath() {
    // Returns the decoded scheme-specific part of the book's URI.
    return uri.getSchemeSpecificPart();
  }

  public String getShortName() {
    // Falls back to the display-name column when no short name was stored.
    if (shortName != null) {
      return shortName;
    }

    return displayName;
  }

  public Uri getUri() {
    return uri;
  }

  public LangInfo[] getAnnotations() {
    return annotations;
  }

  public long getArchivedTime() {
    return archivedTime;
  }

  public String getOrigin() {
    return origin;
  }

  public File getCoverFile() {
    // The path is the books directory, then the id, then formatFileName. For example, id 7 with
    // format EPUB gives a file named from the title ending in epub inside a folder named 7.
    File cacheDir = new File(LibraryPaths.getBooksDir(), String.valueOf(getId()));
    return new File(cacheDir, formatFileName(format));
  }

  public File getSyncFile() {
    // One sync file per book id, directly inside the sync directory.
    return new File(LibraryPaths.getSyncDir(), String.valueOf(this.bookId));
  }

  public String getFormatFileName() {
    return formatFileName(format);
  }

  public LangInfo[] getTags() {
    return tags;
  }

  public int getHits() {
    return hits;
  }

  public boolean hasPartialFiles() {
    return hasPartial;
  }

  public Uri getCoverUri() {
    return this.coverUri;
  }

  public boolean hasUrl() {
    return url != null || origin != null;
  }

  public File getFormatFile(DocFormat format) {
    // The same naming rule as getCoverFile, but under the formats directory and for a format the
    // caller chooses.
    File formatsDir = new File(LibraryPaths.getFormatsDir(), String.valueOf(getId()));
    return new File(formatsDir, formatFileName(format));
  }

  public boolean isRead() {
    return lastRead != 0;
  }

  public long getReadTime() {
    return readTime;
  }

  public boolean hasCoverPath() {
    return coverPath != null || rawName != null;
  }

  public Collection<? extends BasePosition> collectPositions() {
    List<BasePosition> positions = new ArrayList<>();

    // The HashSet collapses a handler stored under several keys to one entry, so its positions are
    // added once. Iteration order, and so the order of the result, is unspecified.
    Collection<Handler> handlerCollection = new HashSet<>(handlers.values());
    for (Handler handler : handlerCollection) {
      positions.addAll(handler.positionsFor(this.bookId));
    }

    if (App.DEBUG) {
      L.debugf(a.a(5273277676243856808L),
          this.handlers.size(), positions.size());
    }

    return positions;
  }

  public boolean hasPending() {
    return pendingCount > 0;
  }

  public String getSourceUrl() {
    return url;
  }

  public boolean hasReadTime() {
    return readTime > 0;
  }

  public String getAuthorLine() {
    return authorLine;
  }

  public boolean isActive() {
    return active;
  }

  public String getCoverPath() {
    return coverPath;
  }

  public boolean isComplete() {
    return complete;
  }

  public String getSubtitle() {
    return alias;
  }

  public boolean isWritable() {
    return writable;
  }

  public Long[] getPageIds() {
    return pageIds;
  }

  public boolean isDirty() {
    return dirty;
  }

  public int getAnnotationCount() {
    return annotationCount;
  }

  public boolean isStale() {
    // True for any non-zero readTime. For example, 120 is stale because it has a read time, -1 is
    // stale because it is pending delete, and 0 is not stale.
    return hasReadTime() || isPendingDelete();
  }

  public int getBookmarkCount() {
    return bookmarkCount;
  }

  public boolean isPendingDelete() {
    // A negative readTime serves as the pending-delete marker, separate from the positive values
    // that hasReadTime checks.
    return readTime < 0;
  }

  public long getServerSyncTime() {
    return serverSync;
  }

  public boolean isSynced() {
    // Zero means never synced with the server; setServerSync stores any other value as given.
    return serverSync != 0;
  }

  public long getLastModified() {
    return lastModified;
  }

  @Override
  public String toString() {
    // Includes the id, format, subtitle, title and counts for logging; no file paths or URIs are
    // included.
    return a.a(5273277500150197672L) + bookId +
        a.a(5273277461495492008L) + format +
        a.a(5273277414250851752L) + getSubtitle() + '\'' +
        a.a(5273277354121309608L) + getTitle() + '\'' +
        a.a(5273277272516930984L) + bookmarkCount +
        a.a(5273277186617585064L) + noteCount +
        a.a(5273277092128304552L) + contentType +
        '}';
  }

  /**
   * Identity is the id alone, so two unsaved books (id 0) are equal. The exact-class check means a
   * subclass instance never equals a Book.
   */
  @Override
  public boolean equals(Object otherObject) {
    if (this == otherObject)
      return true;
    if (otherObject == null)
      return false;
    if (Book.class != otherObject.getClass())
      return false;
    Book other = (Book) otherObject;
    return bookId == other.bookId;
  }

  @Override
  public int hashCode() {
    // Truncates to the low 32 bits, which stays consistent with equals. For example, ids 1 and
    // 4294967297 both hash to 1.
    return (int) bookId;
  }
}
