/*
 * Models a library location as an immutable value with an optional parent chain, so a nested view
 * such as a folder inside storage can be rebuilt from one URI string. All constructors end in one
 * private constructor, and the Mode-based ones derive the item kind with ItemKind.forMode. toUri
 * writes every non-zero, non-null field as a query parameter and nests the parent's URI as text.
 * read reverses this recursively, so writing a place and reading it back gives an equal place.
 * Only docsCount is mutable, and it stays outside equality and the URI.
 */
package org.velnerix.book;

import android.net.Uri;

import org.velnerix.R;

import java.io.File;
import java.util.Objects;

/**
 * A place in the library ("ruri"): a list mode (documents, authors, a folder on storage, a
 * collection...) with its parent chain, written to and read from a URI so that it can be saved.
 * Languages are plain named items. Two places are equal when mode, kind, name, path, id, group
 * and title resource match all the way up the chain; the saved scroll position does not count.
 */
public class LangInfo {
    /**
     * Shared zero-length array, so callers can return an empty result without allocating.
     */
    public static final LangInfo[] EMPTY = {};
    public static final int DEFAULT_GROUP = 0;
    /**
     * Marks EXCLUDED; toUri writes it as g=1, while DEFAULT_GROUP 0 is left out of the URI.
     */
    private static final int EXCLUDED_GROUP = 1;

    /** Top of the storage browser. */
    public static final LangInfo ROOT = new LangInfo(ItemKind.TOP, null, null);
    /** The documents in excluded folders. */
    public static final LangInfo EXCLUDED = new LangInfo(Mode.DOCS, null, EXCLUDED_GROUP, "excluded",
            null, 0, 0, 0, 0, 0);

    /**
     * List modes. A root mode can head a list; emptyMessage is shown when the list is empty (0
     * for none).
     */
    public enum Mode {
        ALL(true, 0),
        DOCS(true, R.string.model_empty_docs),
        RECENT(true, R.string.model_empty_recent),
        DOWNLOADS(true, R.string.model_empty_downloads),
        AUTHORS(true, R.string.model_empty_authors),
        AUTHOR(false, R.string.model_empty_docs),
        SUBJECTS(true, R.string.model_empty_subjects),
        SUBJECT(false, R.string.model_empty_docs),
        SERIES(false, R.string.model_empty_docs),
        COLLECTIONS(true, R.string.model_empty_collections),
        COLLECTION(false, R.string.model_empty_collection),
        FOLDERS(true, R.string.model_empty_folders),
        FOLDER(false, R.string.model_empty_docs),
        SUBFOLDER(false, R.string.model_empty_docs),
        STORAGE(true, R.string.model_empty_storage),
        DIR(false, R.string.model_empty_dir),
        ARCHIVE(false, R.string.model_empty_dir),
        SHELF(false, R.string.model_empty_shelf),
        SEARCH(false, 0),
        BOOKMARKS(true, R.string.model_empty_bookmarks),
        CITATIONS(true, R.string.model_empty_citations),
        NOTES(true, R.string.model_empty_notes),
        REVIEWS(true, R.string.model_empty_reviews),
        TRASH(true, R.string.model_empty_trash);

        public final boolean root;
        public final int emptyMessage;

        Mode(boolean root, int emptyMessage) {
            this.root = root;
            this.emptyMessage = emptyMessage;
        }

        /**
         * Linear identity scan; an empty argument list gives false.
         */
        public boolean isAny(Mode... modes) {
            for (Mode m : modes) {
                if (m == this) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Kinds of storage-browser and card items, each shown in the list mode it maps to. A place
     * made from a mode gets the first kind that maps to it.
     */
    public enum ItemKind {
        /**
         * Declaration order matters: forMode returns the first match, so a place built from
         * Mode.DIR gets FOLDER, not STORAGE or INTERNAL.
         */
        TOP(Mode.STORAGE),
        FOLDER(Mode.DIR),
        STORAGE(Mode.DIR),
        INTERNAL(Mode.DIR),
        ARCHIVE(Mode.ARCHIVE),
        NUMBERED(Mode.SERIES),
        /**
         * These kinds carry no list mode; favorite pairs BADGED with the entry's own mode.
         */
        BADGED(null),
        BADGED_EXTRA(null);

        public final Mode mode;

        ItemKind(Mode mode) {
            this.mode = mode;
        }

        public boolean isOneOf(ItemKind... kinds) {
            for (ItemKind k : kinds) {
                if (k == this) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Returns the first kind in declaration order whose mode matches. The mode != null test
         * stops a null mode from matching BADGED, so null gives null, as does a mode that no kind
         * maps to, such as DOCS.
         */
        static ItemKind forMode(Mode mode) {
            for (ItemKind k : values()) {
                if (k.mode == mode && mode != null) {
                    return k;
                }
            }
            return null;
        }
    }

    private final Mode mode;
    private final ItemKind kind;
    private final LangInfo parent;
    private final int group;
    private final String name;
    private final String path;
    private final long id;
    private final int color;
    private final int titleRes;
    private final int position;
    private final int offset;
    /**
     * The only mutable field, volatile so that a count set on one thread is seen by readers on
     * another. It is left out of equals, hashCode and the URI, and starts at 0 in every copy made
     * by create, favorite or the URI constructor.
     */
    private volatile int docsCount;

    /**
     * Every other constructor ends here; values are stored as given with no checks, so kind and
     * mode need not agree.
     */
    private LangInfo(Mode mode, ItemKind kind, LangInfo parent, int group, String name, String path,
                     long id, int color, int titleRes, int position, int offset) {
        this.mode = mode;
        this.kind = kind;
        this.parent = parent;
        this.group = group;
        this.name = name;
        this.path = path;
        this.id = id;
        this.color = color;
        this.titleRes = titleRes;
        this.position = position;
        this.offset = offset;
    }

    /**
     * Derives the kind from the mode, e.g. Mode.ARCHIVE gives ItemKind.ARCHIVE and Mode.AUTHORS
     * gives null.
     */
    private LangInfo(Mode mode, LangInfo parent, int group, String name, String path, long id,
                     int color, int titleRes, int position, int offset) {
        this(mode, ItemKind.forMode(mode), parent, group, name, path, id, color, titleRes, position,
                offset);
    }

    /**
     * The mode comes from the kind, e.g. FOLDER gives DIR; a null file leaves name and path null,
     * as for ROOT.
     */
    public LangInfo(ItemKind kind, LangInfo parent, File file) {
        this(kind.mode, kind, parent, DEFAULT_GROUP, file == null ? null : file.getName(),
                file == null ? null : file.getAbsolutePath(), 0, 0, 0, 0, 0);
    }

    /**
     * A null file leaves name and path null; otherwise /sdcard/Books gives name Books and its
     * absolute path.
     */
    public LangInfo(Mode mode, LangInfo parent, File file) {
        this(mode, parent, DEFAULT_GROUP, file == null ? null : file.getName(),
                file == null ? null : file.getAbsolutePath(), 0, 0, 0, 0, 0);
    }

    /**
     * A place named by what it lists, such as an author, subject or collection; the name may hold "/".
     */
    public LangInfo(Mode mode, LangInfo parent, String name) {
        // A null name throws NullPointerException here, because the File constructor rejects null.
        this(mode, parent, DEFAULT_GROUP, name, new File(name).getAbsolutePath(), 0, 0, 0, 0, 0);
    }

    public LangInfo(ItemKind kind, int group, String name, String path, long id, LangInfo parent,
                    int color) {
        this(kind.mode, kind, parent, group, name, path, id, color, 0, 0, 0);
    }

    /**
     * An action item titled by a string resource, with no mode.
     */
    public LangInfo(int titleRes) {
        // With a null mode, toUri writes an empty authority, and read turns that back into a null
        // mode.
        this(null, null, null, DEFAULT_GROUP, null, null, 0, 0, titleRes, 0, 0);
    }

    /**
     * A named item such as a language.
     */
    public LangInfo(String name) {
        this(null, null, null, DEFAULT_GROUP, name, null, 0, 0, 0, 0, 0);
    }

    /**
     * Reads a place written by toUri; throws IllegalArgumentException when the URI is not one.
     */
    public LangInfo(Uri uri) {
        // this() must come first in a Java constructor, so the static read builds a full place and
        // the private copy constructor takes over its fields.
        this(read(uri));
    }

    private LangInfo(LangInfo src) {
        this(src.mode, src.kind, src.parent, src.group, src.name, src.path, src.id, src.color,
                src.titleRes, src.position, src.offset);
    }

    private static final String SCHEME = "ruri";

    /**
     * Recursive: the parent parameter holds the parent's own URI string, which is read the same
     * way until a place with no parent is reached. Mode.valueOf and ItemKind.valueOf throw
     * IllegalArgumentException for unknown names, and the number helpers throw
     * NumberFormatException for bad digits.
     */
    private static LangInfo read(Uri uri) {
        if (uri == null || !SCHEME.equals(uri.getScheme())) {
            throw new IllegalArgumentException("not a library place: " + uri);
        }
        final String m = uri.getAuthority();
        final Mode mode = m == null || m.isEmpty() ? null : Mode.valueOf(m);
        final String k = uri.getQueryParameter("k");
        final ItemKind kind = k == null ? null : ItemKind.valueOf(k);
        final String p = uri.getQueryParameter("parent");
        final LangInfo parent = p == null ? null : read(Uri.parse(p));
        // Missing parameters become 0 or null, the same values toUri leaves out, so the round trip
        // restores them.
        return new LangInfo(mode, kind, parent, intParam(uri, "g"), uri.getQueryParameter("n"),
                uri.getQueryParameter("p"), longParam(uri, "i"), intParam(uri, "c"),
                intParam(uri, "t"), intParam(uri, "pos"), intParam(uri, "off"));
    }

    /**
     * An absent key gives 0; text that is not a decimal int throws NumberFormatException.
     */
    private static int intParam(Uri uri, String key) {
        final String v = uri.getQueryParameter(key);
        return v == null ? 0 : Integer.parseInt(v);
    }

    private static long longParam(Uri uri, String key) {
        final String v = uri.getQueryParameter(key);
        return v == null ? 0 : Long.parseLong(v);
    }

    /**
     * The place the string holds, or null when it holds none.
     */
    public static LangInfo parse(String s) {
        if (s == null) {
            return null;
        }
        // Catching RuntimeException turns a wrong scheme, an unknown enum name or a bad number
        // into a null result.
        try {
            return new LangInfo(Uri.parse(s));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * The same place with a saved scroll position.
     */
    public static LangInfo create(LangInfo src, int position) {
        // Copies every field except the offset, which is reset to 0; the copy still equals src,
        // since position and offset are not compared.
        return new LangInfo(src.mode, src.kind, src.parent, src.group, src.name, src.path, src.id,
                src.color, src.titleRes, position, 0);
    }

    /**
     * The same entry marked as a favorite (BADGED) or as a plain one.
     */
    public static LangInfo favorite(LangInfo src, boolean on) {
        // Switching off re-derives the kind from the mode, e.g. a DIR entry comes back as FOLDER;
        // the result differs from src in equals because kind is compared.
        return new LangInfo(src.mode, on ? ItemKind.BADGED : ItemKind.forMode(src.mode), src.parent, src.group,
                src.name, src.path, src.id, src.color, src.titleRes, src.position, src.offset);
    }

    public Uri toUri() {
        return toUri(position, offset);
    }

    /**
     * The place with a scroll position (first visible item) and its pixel offset.
     */
    public Uri toUri(int position, int offset) {
        final Uri.Builder b = new Uri.Builder().scheme(SCHEME)
                .authority(mode == null ? "" : mode.name());
        if (kind != null) {
            b.appendQueryParameter("k", kind.name());
        }
        if (name != null) {
            b.appendQueryParameter("n", name);
        }
        if (path != null) {
            b.appendQueryParameter("p", path);
        }
        if (id != 0) {
            b.appendQueryParameter("i", String.valueOf(id));
        }
        if (group != 0) {
            b.appendQueryParameter("g", String.valueOf(group));
        }
        if (color != 0) {
            b.appendQueryParameter("c", String.valueOf(color));
        }
        if (titleRes != 0) {
            b.appendQueryParameter("t", String.valueOf(titleRes));
        }
        if (position != 0) {
            b.appendQueryParameter("pos", String.valueOf(position));
        }
        if (offset != 0) {
            b.appendQueryParameter("off", String.valueOf(offset));
        }
        if (parent != null) {
            // The parent is written with position and offset 0, so after a round trip only the
            // innermost place keeps a scroll position.
            b.appendQueryParameter("parent", parent.toUri(0, 0).toString());
        }
        return b.build();
    }

    public Mode getMode() {
        return mode;
    }

    public ItemKind getKind() {
        return kind;
    }

    public LangInfo getParent() {
        return parent;
    }

    /**
     * Follows parent links to the place that has none, e.g. a DIR under ROOT gives ROOT; a place
     * without a parent returns itself.
     */
    public LangInfo getRoot() {
        LangInfo r = this;
        while (r.parent != null) {
            r = r.parent;
        }
        return r;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public int getPosition() {
        return position;
    }

    public int getOffset() {
        return offset;
    }

    public int getDocsCount() {
        return docsCount;
    }

    public void setDocsCount(int docsCount) {
        this.docsCount = docsCount;
    }

    /**
     * Color and docsCount are also ignored, and parents are compared recursively, so two chains
     * are equal only if every level matches.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final LangInfo other = (LangInfo) o;
        return mode == other.mode && kind == other.kind && group == other.group && id == other.id
                && titleRes == other.titleRes && Objects.equals(name, other.name)
                && Objects.equals(path, other.path) && Objects.equals(parent, other.parent);
    }

    /**
     * Uses the same fields as equals, parent included, so equal places always hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hash(mode, kind, group, id, titleRes, name, path, parent);
    }

    @Override
    public String toString() {
        // Shows the mode, or the kind when there is no mode, and prints the whole parent chain
        // nested.
        return "LangInfo{" + (mode != null ? mode : kind) + ", name=" + name + ", path=" + path
                + (id != 0 ? ", id=" + id : "") + (parent != null ? ", parent=" + parent : "") + '}';
    }
}
