/*
 * Describes one stored copy of a book, built from one of three sources: a files-table row, a plain
 * File on disk, or another instance bound to a different book id. Every constructor passes into
 * the main one. The main constructor uses the presence of an entry name to decide whether to build
 * the Archive holder and which path segment becomes the file name. The getters read those final
 * fields, and getFilePath and getTitle build strings from them.
 */
package org.velnerix.book;

import android.database.Cursor;
import android.net.Uri;

import java.io.File;

/**
 * One copy of a book on storage: the file at path, or an entry inside the archive at path. An
 * entry inside an archive is virtual: it has no file of its own.
 */
public class DocFile {
    /**
     * Shared zero-length array, so callers can return no files without allocating one.
     */
    public static final DocFile[] EMPTY = {};

    private final long id;
    private final long bookId;
    private final String path;
    private final String entryName;
    private final Archive archive;
    private final String fileName;
    private final String mimeType;
    private final DocFormat format;
    private final long size;
    private final long lastModified;
    private final long syncTime;
    private final boolean partial;
    private final boolean readOnly;
    private final Uri safUri;

    public DocFile(long id, long bookId, String path, String entryName, int entryCount,
                   String mimeType, DocFormat format, long size, long lastModified, long syncTime,
                   boolean partial, boolean readOnly, Uri safUri) {
        this.id = id;
        this.bookId = bookId;
        this.path = path;
        this.entryName = entryName;
        // The entry name alone decides whether this copy sits inside an archive. entryCount is
        // kept only in that case and dropped otherwise.
        this.archive = entryName != null ? new Archive(path, entryCount) : null;
        // Keeps only the last path segment. For path "/sd/comics.zip" with entry "vol1/a.cbz" the
        // name is "a.cbz", and with no entry it is "comics.zip".
        this.fileName = entryName != null ? new File(entryName).getName() : new File(path).getName();
        this.mimeType = mimeType;
        this.format = format;
        this.size = size;
        this.lastModified = lastModified;
        this.syncTime = syncTime;
        this.partial = partial;
        this.readOnly = readOnly;
        this.safUri = safUri;
    }

    /**
     * A plain file as it is on disk now; its format comes from the extension.
     */
    public DocFile(long id, File file, long bookId, boolean readOnly) {
        // formatOf throws IllegalArgumentException for an unknown extension, so no instance is
        // built for such a file. Size and modified time come from the file as it is now, and
        // syncTime starts at 0.
        this(id, bookId, file.getAbsolutePath(), null, 0, formatOf(file).mimeType, formatOf(file),
                file.length(), file.lastModified(), 0, false, readOnly, null);
    }

    /**
     * The same file bound to another book.
     */
    public DocFile(DocFile src, long bookId) {
        // Copies every field except the book id. A fresh Archive is built from the source's entry
        // count, or gets 0 when the source is not in an archive.
        this(src.id, bookId, src.path, src.entryName, src.archive != null ? src.archive.entryCount : 0,
                src.mimeType, src.format, src.size, src.lastModified, src.syncTime, src.partial,
                src.readOnly, src.safUri);
    }

    /**
     * A row of the files table.
     */
    public DocFile(Cursor c) {
        // Reads columns by name, so the cursor must sit on a row that has them all. file_format
        // must hold a DocFormat constant name or valueOf throws, and the two flags count as true
        // only when stored as 1.
        this(c.getLong(c.getColumnIndex("file_id")),
                c.getLong(c.getColumnIndex("doc_id")),
                c.getString(c.getColumnIndex("file_path")),
                c.getString(c.getColumnIndex("file_entry")),
                c.getInt(c.getColumnIndex("file_entry_count")),
                c.getString(c.getColumnIndex("file_mime")),
                DocFormat.valueOf(c.getString(c.getColumnIndex("file_format"))),
                c.getLong(c.getColumnIndex("file_size")),
                c.getLong(c.getColumnIndex("file_modified_time")),
                c.getLong(c.getColumnIndex("file_sync_time")),
                c.getInt(c.getColumnIndex("file_partial")) == 1,
                c.getInt(c.getColumnIndex("file_readonly")) == 1,
                parseUri(c.getString(c.getColumnIndex("file_saf_uri"))));
    }

    private static DocFormat formatOf(File file) {
        final DocFormat format = DocFormat.fromFileName(file.getName());
        if (format == null) {
            throw new IllegalArgumentException("unknown format: " + file.getName());
        }
        return format;
    }

    private static Uri parseUri(String s) {
        // A null column stays null instead of being parsed.
        return s == null ? null : Uri.parse(s);
    }

    public long getSortKey() {
        // Sorting uses the row id alone, not the name or any time.
        return id;
    }

    public long getBookId() {
        return bookId;
    }

    /**
     * The file on disk: the archive for an entry inside one.
     */
    public String getPath() {
        return path;
    }

    /**
     * The document's own path; for an archive entry, "archive!/entry".
     */
    public String getFilePath() {
        // With the example above this gives "/sd/comics.zip!/vol1/a.cbz".
        return entryName != null ? path + "!/" + entryName : path;
    }

    public String getEntryName() {
        return entryName;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * The file name without its extension.
     */
    public String getTitle() {
        final int dot = fileName.lastIndexOf('.');
        // The dot > 0 test keeps a name that only starts with a dot whole, so ".epub" stays
        // ".epub" while "a.b.epub" becomes "a.b".
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    public String getMimeType() {
        return mimeType;
    }

    public DocFormat getFormat() {
        return format;
    }

    public long getSize() {
        return size;
    }

    public long getLastModified() {
        return lastModified;
    }

    public long getSyncTime() {
        return syncTime;
    }

    public boolean isPartial() {
        return partial;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public Uri getSafUri() {
        return safUri;
    }

    public boolean isInArchive() {
        return archive != null;
    }

    public boolean isVirtual() {
        // Only archive entries count as virtual, so this and isInArchive always agree.
        return isInArchive();
    }

    public Archive getArchive() {
        return archive;
    }

    @Override
    public String toString() {
        // Prints the combined file path, so archive entries show as archive!/entry.
        return "DocFile{id=" + id + ", bookId=" + bookId + ", path='" + getFilePath() + "', format="
                + format + ", lastModified=" + lastModified + '}';
    }

    /**
     * The archive holding an entry, with its number of entries.
     */
    public static class Archive {
        public final String path;
        public final int entryCount;

        public Archive(String path, int entryCount) {
            this.path = path;
            this.entryCount = entryCount;
        }

        public int getEntryCount() {
            return entryCount;
        }
    }
}
