/*
 * importDocument decides the file to import, moving it into the library's documents folder under a
 * free name unless it is kept in place, and works out its format. It then looks the document up,
 * first by path in the files table and then by a size-and-time uri in docs. A known, unchanged
 * document is only reported through items unless replaceExisting is set. Otherwise a new docs row
 * is inserted if needed, its metadata is read (FB2 through readFb2, else the title alone), and a
 * LibraryChangedEvent or DocsChangedEvent is posted. All file and database work runs on the
 * caller's thread.
 */
package org.velnerix.service;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.velnerix.book.Book;
import org.velnerix.book.DocFile;
import org.velnerix.book.DocFormat;
import org.velnerix.book.IncomingDoc;
import org.velnerix.event.DocsChangedEvent;
import org.velnerix.event.LibraryChangedEvent;
import org.velnerix.migrate.Database;
import org.velnerix.saf.SafEntry;
import org.velnerix.saf.SafFileSystem;

import cyrenor.android.utils.L;
import de.greenrobot.event.EventBus;

/**
 * Adds one document file to the library and fills in what its content says about it. For FB2
 * (Fb2Parser) the docs row gets title (title column), authors (author line, ", " between names),
 * language (doc_lang), series as "Name #N" (raw title column, shown through Book.getCategory)
 * and annotation (label column); the series also goes to the chapters table (name, number), the
 * genres to the sections table, and the cover to LibraryPaths.getCoverImage(docId) (cover path
 * column). Runs off the main thread.
 */
public class ImportWorker {
    /**
     * Used only for warnings about FB2 content the parser could not process.
     */
    static final L LOG = new L("ImportWorker");

    /**
     * @param file            the document: a file on disk, or a SafEntry read through SAF
     * @param document        where it came from, its MIME type and title (null for a scanned file)
     * @param items           receives the document's id (may be null)
     * @param name            the title to use when the content gives none (may be null)
     * @param keepOriginal    true: the file stays where it is; false: it is moved into the
     *                        library's own documents folder first
     * @param replaceExisting true: a document already in the library is read again
     * @param callback        the source that the posted library events carry
     */
    @SuppressWarnings("unchecked")
    public static void importDocument(File file, IncomingDoc document, List items, String name,
                                      boolean keepOriginal, boolean replaceExisting,
                                      DocHashInfo callback) throws Exception {
        final DocHashInfo.Source source = callback != null ? callback.source : DocHashInfo.Source.UNSPECIFIED;

        // The move happens before the format is checked, so a file of unknown format has already
        // been moved when formatOf throws.
        File target = file;
        if (!keepOriginal) {
            target = uniqueFile(LibraryPaths.getInternalDocsDir(), file.getName());
            FileUtils.moveFile(file, target);
        }

        final DocFormat format = formatOf(target, document);
        final Database db = Database.getInstance();
        final SQLiteDatabase sql = db.getDatabase();
        final String path = target.getAbsolutePath();
        // The uri identifies the content by length and modification time; e.g. a 2048-byte file
        // modified at 5000 gives the part "2048-5000". The same file found under another path
        // matches it.
        final Uri uri = Uri.fromParts("size", target.length() + "-" + target.lastModified(), null);

        long docId = 0;
        boolean changed = false;
        // Only rows with no file_entry are considered; at most the first matching row is used.
        try (Cursor c = sql.rawQuery("SELECT doc_id, file_size, file_modified_time FROM files"
                + " WHERE file_path = ? AND file_entry IS NULL", new String[]{path})) {
            if (c.moveToFirst()) {
                docId = c.getLong(0);
                // changed is true only when a row was found and its stored size or time differs
                // from the file now on disk.
                changed = c.getLong(1) != target.length() || c.getLong(2) != target.lastModified();
            }
        }
        if (changed) {
            // The file was rewritten in place: record its new size and time, and read it again.
            final ContentValues values = new ContentValues();
            values.put("file_size", target.length());
            values.put("file_modified_time", target.lastModified());
            sql.update("files", values, "doc_id = ? AND file_path = ?", new String[]{String.valueOf(docId), path});
        }
        final Uri safUri = target instanceof SafEntry ? ((SafEntry) target).getUri() : null;
        final DocFile docFile = new DocFile(0, 0, path, null, 0, format.mimeType, format,
                target.length(), target.lastModified(), 0, false, safUri != null, safUri);
        // The uri fallback runs only when the path was unknown. COALESCE turns no match into 0,
        // and MAX picks the highest id when several documents share the uri.
        if (docId == 0) {
            docId = DatabaseUtils.longForQuery(sql,
                    "SELECT COALESCE(MAX(doc_id), 0) FROM docs WHERE doc_uri = ?", new String[]{uri.toString()});
            if (docId != 0) {
                // The same file under a new path (moved or copied): the path joins the document's files.
                Database.insertFile(sql, docId, docFile);
            }
        }
        final boolean isNew = docId == 0;
        // A known document that is unchanged and not to be replaced is only reported: no metadata
        // is read and no event is posted. A changed file is read again even without
        // replaceExisting.
        if (!isNew && !replaceExisting && !changed) {
            if (items != null) {
                items.add(docId);
            }
            return;
        }

        if (isNew) {
            docId = db.insertDoc(new Book(uri, true, docFile));
        }

        // The incoming title wins over name. For FB2, a non-empty title from the content wins over
        // both.
        String title = document != null && document.title != null ? document.title : name;
        if (format == DocFormat.FB2) {
            readFb2(target, docId, title);
        } else if (title != null && !title.isEmpty()) {
            final ContentValues values = new ContentValues();
            values.put(Database.COL_TITLE, title);
            db.updateDocValues(docId, values, "docUpdateMeta");
        }

        if (items != null) {
            items.add(docId);
        }
        final Set<Long> ids = Collections.singleton(docId);
        // New documents announce a library change; re-read ones a document change with request id
        // 0.
        EventBus.getDefault().post(isNew ? new LibraryChangedEvent(ids, source)
                : new DocsChangedEvent(0, ids, source));
    }

    /**
     * The file name decides first; the MIME type is consulted only when the name gives no format.
     * If several formats share that MIME type, the last one in enum order wins.
     */
    private static DocFormat formatOf(File file, IncomingDoc document) {
        DocFormat format = DocFormat.fromFileName(file.getName());
        if (format == null && document != null && document.mimeType != null) {
            for (DocFormat f : DocFormat.values()) {
                if (f.mimeType.equals(document.mimeType)) {
                    format = f;
                }
            }
        }
        if (format == null) {
            throw new IllegalArgumentException("unknown format: " + file.getName());
        }
        return format;
    }

    /**
     * Adds " (2)", " (3)" and so on before the extension until the name is free; e.g. "book.fb2"
     * becomes "book (2).fb2". A name whose only dot is its first character counts as having no
     * extension.
     */
    private static File uniqueFile(File dir, String fileName) {
        dir.mkdirs();
        File f = new File(dir, fileName);
        final int dot = fileName.lastIndexOf('.');
        final String base = dot > 0 ? fileName.substring(0, dot) : fileName;
        final String ext = dot > 0 ? fileName.substring(dot) : "";
        for (int i = 2; f.exists(); i++) {
            f = new File(dir, base + " (" + i + ")" + ext);
        }
        return f;
    }

    /**
     * SafEntry files are read through SafFileSystem, and all others from disk.
     */
    static InputStream open(File file) throws IOException {
        if (file instanceof SafEntry) {
            return SafFileSystem.instance().openInputStream((SafEntry) file);
        }
        return new FileInputStream(file);
    }

    /**
     * Parses the FB2 description and cover and stores them. A broken cover keeps the metadata
     * that was read before it.
     */
    private static void readFb2(File file, long docId, String fallbackTitle) throws IOException {
        final Fb2Parser parser;
        // The stream is closed before the metadata is read, so the parser must already hold
        // everything process gathered.
        try (InputStream in = new BufferedInputStream(open(file))) {
            parser = new Fb2Parser(in);
            try {
                parser.process();
            } catch (Exception e) {
                LOG.warning("fb2 " + file + ": " + e.getMessage());
            }
        }

        final List<Object> meta = parser.getMetadata();
        // Without metadata, only the fallback title is stored and nothing else is touched.
        if (meta == null) {
            if (fallbackTitle != null && !fallbackTitle.isEmpty()) {
                final ContentValues values = new ContentValues();
                values.put(Database.COL_TITLE, fallbackTitle);
                Database.getInstance().updateDocValues(docId, values, "docUpdateMeta");
            }
            return;
        }

        // Fields are taken by position in the metadata list; only positions 3 to 9 are used.
        final String title = (String) meta.get(3);
        final String authors = (String) meta.get(4);
        final String series = (String) meta.get(5);
        final int seriesNumber = (Integer) meta.get(6);
        final String lang = (String) meta.get(7);
        final String genres = (String) meta.get(8);
        final String annotation = (String) meta.get(9);

        final ContentValues values = new ContentValues();
        // If both titles are empty, the title column is left out of values and keeps its old
        // value. The other columns below are set to null when their value is empty.
        if (!title.isEmpty()) {
            values.put(Database.COL_TITLE, title);
        } else if (fallbackTitle != null && !fallbackTitle.isEmpty()) {
            values.put(Database.COL_TITLE, fallbackTitle);
        }
        // Names arrive joined by "|"; e.g. "Ann|Bob" is stored as "Ann, Bob".
        values.put(Database.COL_AUTHOR_LINE, authors.isEmpty() ? null : authors.replace("|", ", "));
        values.put("doc_lang", lang.isEmpty() ? null : lang);
        // e.g. series "Saga" with number 2 gives "Saga #2", and with number 0 gives just "Saga".
        values.put(Database.COL_RAW_TITLE, series.isEmpty() ? null
                : seriesNumber > 0 ? series + " #" + seriesNumber : series);
        values.put(Database.COL_LABEL, annotation.isEmpty() ? null : annotation);

        final Bitmap cover = parser.getCoverImage();
        // The cover is written as PNG before the transaction starts, so it stays on disk even if
        // the database writes below roll back.
        if (cover != null) {
            final File coverFile = LibraryPaths.getCoverImage(docId);
            coverFile.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(coverFile)) {
                cover.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            values.put(Database.COL_COVER_PATH, coverFile.getAbsolutePath());
        }

        final Database db = Database.getInstance();
        final SQLiteDatabase sql = db.getDatabase();
        final String[] idArg = {String.valueOf(docId)};
        // The docs update and the chapters and sections rows are written together; any exception
        // skips setTransactionSuccessful, so endTransaction rolls all of them back.
        sql.beginTransaction();
        try {
            db.updateDocValues(docId, values, "docUpdateMeta");

            // Old rows are deleted first, so a re-read replaces the series and genres instead of
            // adding duplicates.
            sql.delete("chapters", "doc_id = ?", idArg);
            if (!series.isEmpty()) {
                final ContentValues row = new ContentValues();
                row.put("doc_id", docId);
                row.put("chapter_name", series);
                row.put("chapter_number", seriesNumber);
                sql.insertOrThrow("chapters", null, row);
            }

            sql.delete("sections", "doc_id = ?", idArg);
            // Genres are split on "|", trimmed, and blank entries are skipped; e.g. "sf|
            // fantasy||" gives "sf" and "fantasy".
            for (String genre : genres.split("\\|")) {
                final String g = genre.trim();
                if (!g.isEmpty()) {
                    final ContentValues row = new ContentValues();
                    row.put("doc_id", docId);
                    row.put("section_name", g);
                    sql.insertOrThrow("sections", null, row);
                }
            }
            sql.setTransactionSuccessful();
        } finally {
            sql.endTransaction();
        }
    }
}
