/*
 * Maps Storage Access Framework documents to SafEntry records and keeps two caches of them, one
 * keyed by path and one by uri. find checks the caches first. On a miss it either loads the given
 * uri or builds a child document uri from the nearest cached ancestor path, queries the
 * ContentResolver for the document's metadata and caches the result. The cache roots are the
 * persisted uri grants: fromIntent takes a grant and caches the picked document, and updateCaches
 * rebuilds both maps on a worker thread, then swaps them in on the main thread. The remaining
 * methods open descriptors or streams, read, delete, rename and list documents through the
 * resolver.
 */
package org.velnerix.saf;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.velnerix.util.TimeUtils;

import cyrenor.android.utils.Logger;
import cyrenor.android.utils.CyrenorUtils;
import cyrenor.android.utils.UiHandler;
import cyrenor.android.utils.io.StreamUtils;
import cyrenor.android.utils.io.CyrenorFileUtils;

class SafFileSystemImpl extends SafFileSystem {

    /**
     * Both maps are written only on the main thread, through cache, putCache or setCaches, and
     * read from workers too (find), hence synchronized maps behind volatile fields.
     * updateCaches replaces them whole, so entries found through find live only until the next
     * rebuild.
     */
    private volatile Map<String, SafEntry> byPath = Collections.synchronizedMap(new HashMap<>());
    private volatile Map<Uri, SafEntry> byUri = Collections.synchronizedMap(new HashMap<>());

    /**
     * Opens the document read-only and returns a raw descriptor, or -1 when the provider returns
     * no descriptor or opening fails. The duplicate is detached, so the original pfd can be closed
     * in finally without invalidating the returned int, which the caller must close.
     */
    private int getFileDescriptor(final SafEntry entry) {
        ParcelFileDescriptor pfd = null;
        try {
            pfd = resolver().openFileDescriptor(entry.getUri(), "r");

            if (pfd == null) {
                if (CyrenorUtils.debug) SafFileSystem.LOG.warn("getFD: descriptor == null");
                return -1;
            }

            // Duplicate and detach so the caller owns the raw descriptor.
            return pfd.dup().detachFd();

        } catch (IOException e) {
            if (CyrenorUtils.debug) {
                SafFileSystem.LOG.warnFormat("getFD: %s", e.getMessage());
                e.printStackTrace();
            }
            return -1;
        } finally {
            CyrenorFileUtils.closeQuietly(pfd);
        }
    }

    /**
     * Looks up ancestors only, starting at the parent rather than the path itself. It returns the
     * nearest one present in byPath. For "/p/a/b" it tries "/p/a", then "/p", then "/". A path
     * with no parent yields null without any lookup. Keys are compared as absolute paths.
     */
    private SafEntry searchParent(String path) {
        if (CyrenorUtils.debug) SafFileSystem.LOG.verboseFormat("searchParent %s", path);
        final File backFile = new File(path);
        final File parentFile = backFile.getParentFile();

        if (parentFile == null) {
            return null;
        }

        File file = parentFile;
        while (file != null) {
            final SafEntry parent = byPath.get(file.getAbsolutePath());
            if (parent != null) {
                return parent;
            }

            file = file.getParentFile();
        }

        return null;
    }

    /**
     * Null is ignored because find passes its result here even when loading failed. Off the main
     * thread the write is posted, so a worker calling find again right away may still miss this
     * entry.
     */
    private void cache(final SafEntry entry) {
        if (entry == null) {
            return;
        }

        if (UiHandler.isMainThread()) {
            byPath.put(entry.getPath(), entry);
            byUri.put(entry.getUri(), entry);
        } else {
            UiHandler.post(() -> putCache(entry));
        }
    }

    /**
     * True for "/tree/<id>" uris and also for document uris built under a tree, which start with
     * the same two segments.
     */
    private static boolean isTreeUri(final Uri uri) {
        final List<String> paths = uri.getPathSegments();
        return paths.size() >= 2 && "tree".equals(paths.get(0));
    }

    private Uri toDocumentUri(final Uri uri) {
        if (!isTreeUri(uri)) {
            return uri;
        }

        final String documentId = DocumentsContract.getTreeDocumentId(uri);
        return DocumentsContract.buildDocumentUriUsingTree(uri, documentId);
    }

    /**
     * Precondition: backFile must begin with the ancestor's path, otherwise
     * IllegalArgumentException. "%" is escaped before "/" so that the "%2F" produced for slashes
     * is not escaped again into "%252F".
     */
    private Uri buildDocumentUri(final SafEntry entry, final String backFile) {
        if (CyrenorUtils.debug) SafFileSystem.LOG.debugFormat("buildDocumentUri %s %s", entry, backFile);

        final Uri parentUri = entry.getUri();
        final String parentPath = entry.getPath();

        if (!backFile.startsWith(parentPath)) {
            throw new IllegalArgumentException();
        }

        if (CyrenorUtils.debug) {
            SafFileSystem.LOG.debugFormat("parentPath: %s", parentPath);
            SafFileSystem.LOG.debugFormat("childPath: %s", backFile);
        }

        // Append the relative part, URL-encoded, to the parent's document uri.
        final String rest = backFile.substring(parentPath.length())
                .replace("%", "%25")
                .replace("/", "%2F");

        // Appending to the parent uri extends its last segment, the parent document id. Parent
        // path "/p" and child "/p/a/b" give rest "%2Fa%2Fb", so the child's id is the parent's id
        // followed by "/a/b".
        return Uri.parse(parentUri.toString() + rest);
    }

    /**
     * Runtime exceptions from close are rethrown and checked ones are dropped, so a failing close
     * in load's finally cannot mask the FileNotFoundException or the result.
     */
    private void closeCursor(final Closeable closeable) {
        if (closeable == null) {
            return;
        }

        try {
            closeable.close();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            // Ignore exception from close here.
        }
    }

    private Uri[] getPersistedGrants() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return new Uri[0];
        }

        if (CyrenorUtils.debug) SafFileSystem.LOG.debug("getPersistedGrants GO");
        final List<Uri> grants = new ArrayList<>();

        for (final UriPermission grant : resolver().getPersistedUriPermissions()) {
            grants.add(toDocumentUri(grant.getUri()));
        }

        if (CyrenorUtils.debug) SafFileSystem.LOG.debugFormat("getPersistedGrants OK [%d]", grants.size());

        return grants.toArray(new Uri[0]);
    }

    private ContentResolver resolver() {
        return CyrenorUtils.context.getContentResolver();
    }

    /**
     * Any Throwable from SafUtils is reported and treated like a null result, and either case
     * falls back to getSimplePath.
     */
    private String getSafFilePath(final Uri uri) {
        if (CyrenorUtils.debug) SafFileSystem.LOG.debug("getSafFilePath GO");

        String filePath = null;

        try {
            filePath = SafUtils.getFilePath(uri, CyrenorUtils.context);
        } catch (final Throwable t) {
            if (CyrenorUtils.debug) {
                Logger.error(t.getMessage());
                t.printStackTrace();
            }
            Logger.report(t);
        }

        // we couldn't find real path
        if (filePath == null) {
            filePath = getSimplePath(uri);
        }

        if (CyrenorUtils.debug) SafFileSystem.LOG.debug("getSafFilePath OK");

        return filePath;
    }

    private String getSimplePath(final Uri uri) {

        if (CyrenorUtils.debug) SafFileSystem.LOG.verboseFormat("getSimplePath %s", uri);

        String path = uri.toString();
        if (path.startsWith("content://")) {
            path = path.replace("content://", "/");
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return path;
        }

        String documentId;
        try {
            documentId = DocumentsContract.getDocumentId(uri);
        } catch (final Throwable t) {
            Logger.report(t);
            return path;
        }

        final int semiPos = documentId.indexOf(':');

        if (semiPos != -1) {
            path = "/storage/" + documentId.substring(0, semiPos) + "/" + documentId.substring(semiPos + 1);
        } else {
            path = "/storage/" + documentId;
        }

        return path;
    }

    /**
     * Posted by cache, so it runs on the main thread.
     */
    private void putCache(final SafEntry entry) {
        byPath.put(entry.getPath(), entry);
        byUri.put(entry.getUri(), entry);
    }

    /**
     * Runs on the main thread via post. Replacing both references replaces the caches whole, and
     * the volatile writes make the new maps visible to workers.
     */
    private void setCaches(final Map byPath, final Map byUri) {
        this.byPath = byPath;
        this.byUri = byUri;
    }

    public SafEntry load(final Uri uri) throws FileNotFoundException {
        return load(uri, null);
    }

    /**
     * Nothing is cached here. A null cursor or an empty result raises FileNotFoundException.
     * Columns are read by position, so this depends on SafUtils.PROJECTION listing id, name, mime
     * type, last-modified time and size in that order. A caller-supplied path is kept as given,
     * and only a null path is derived from the uri.
     */
    public SafEntry load(final Uri uri, String path) throws FileNotFoundException {
        if (CyrenorUtils.debug) SafFileSystem.LOG.debugFormat("load %s", uri);

        Cursor cursor = null;
        try {
            cursor = resolver().query(uri, SafUtils.PROJECTION, null, null, null);
            if (cursor == null || !cursor.moveToFirst()) {
                throw new FileNotFoundException("file for " + uri + " not found");
            }

            final String documentId = cursor.getString(0);
            final String name = cursor.getString(1);
            final String mimeType = cursor.getString(2);
            final long lastModified = cursor.getLong(3);
            final long size = cursor.getLong(4);

            if (path == null) {
                path = getSafFilePath(uri);
            }

            return new SafEntry(uri, documentId, name, mimeType, lastModified, size, path);

        } finally {
            closeCursor(cursor);
        }
    }

    @Override
    public String[] readText(final SafEntry entry) throws IOException {
        FileInputStream inputStream = null;
        try {
            inputStream = SafFileSystem.instance().openInputStream(entry);
            return StreamUtils.readLines(inputStream);
        } finally {
            CyrenorFileUtils.closeQuietly(inputStream);
        }
    }

    @Override
    public boolean isReadable(final SafEntry entry) {
        InputStream in = null;
        byte[] buffer = new byte[1];
        try {
            in = openInputStream(entry);
            final int read = in.read(buffer);
            if (read == 1) {
                return true;
            } else {
                return false;
            }
        } catch (IOException e) {
            if (CyrenorUtils.debug) {
                throw new IllegalStateException(e);
            }
            return false;
        } finally {
            CyrenorFileUtils.closeQuietly(in);
        }
    }

    @Override
    public boolean delete(final SafEntry entry) {
        try {
            return DocumentsContract.deleteDocument(resolver(), entry.uri);
        } catch (FileNotFoundException e) {
            return false;
        }
    }

    @Override
    public SafEntry find(final Uri uri, final String path) {
        final long t1 = CyrenorUtils.debug ? System.currentTimeMillis() : 0;
        SafEntry entry;

        if (uri != null) {
            entry = byUri.get(uri);
        } else if (path != null) {
            entry = byPath.get(path);
        } else {
            return null;
        }

        if (entry != null) {
            if (CyrenorUtils.debug) {
                SafFileSystem.LOG.debugFormat("find %s|%s -> hit [%s]", uri, path, TimeUtils.elapsed(t1));
            }
            return entry;
        }

        Uri thatUri = uri;
        if (thatUri == null) {
            final SafEntry parent = searchParent(path);
            if (parent != null) {
                thatUri = buildDocumentUri(parent, path);
            }
        }

        if (thatUri != null) {
            try {
                entry = load(thatUri, path);
            } catch (Throwable t) {
                if (CyrenorUtils.debug) {
                    SafFileSystem.LOG.warnFormat("find Exception: %s", t.getMessage());
                    t.printStackTrace();
                }
            }

            cache(entry);
        }

        if (CyrenorUtils.debug) {
            if (entry == null) {
                SafFileSystem.LOG.warnFormat("find %s|%s -> null [%s]", thatUri, path, TimeUtils.elapsed(t1));
            } else {
                SafFileSystem.LOG.debugFormat("find %s|%s -> miss [%s]", thatUri, path, TimeUtils.elapsed(t1));
            }

        }
        return entry;
    }

    @Override
    public int getFd(final SafEntry entry) {
        if (entry == null) {
            return -1;
        }

        if (entry.isDirectory()) {
            throw new IllegalArgumentException("file is dir!");
        }

        int fd = getFileDescriptor(entry);

        if (CyrenorUtils.debug) {
            if (fd == -1) {
                SafFileSystem.LOG.warnFormat("getFD %s -> %d", entry, fd);
            } else {
                SafFileSystem.LOG.verboseFormat("getFD %s -> %d", entry, fd);
            }
        }

        return fd;
    }

    @Override
    public FileInputStream openInputStream(final SafEntry entry) throws IOException {
        final ParcelFileDescriptor fd = resolver().openFileDescriptor(entry.getUri(), "r");
        return new ParcelFileDescriptor.AutoCloseInputStream(fd);
    }

    @Override
    public File[] listFiles(final SafEntry entry) {
        final List<SafEntry> safEntries = entry.listFiles(resolver());
        return safEntries.toArray(new File[0]);
    }

    @Override
    public SafEntry fromIntent(final Intent data) throws FileNotFoundException {
        if (data == null || data.getData() == null) {
            throw new FileNotFoundException("uri is null");
        }

        Uri uri = data.getData();
        if (CyrenorUtils.debug) SafFileSystem.LOG.info("Uri: " + uri.toString());

        resolver().takePersistableUriPermission(uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        uri = toDocumentUri(uri);

        final SafEntry entry = load(uri);

        cache(entry);

        return entry;
    }

    @Override
    public SafEntry rename(final SafEntry entry, final String newName) throws IOException {
        final Uri newUri = DocumentsContract.renameDocument(resolver(), entry.uri, newName);
        if (newUri == null) {
            throw new IOException("cannot rename file");
        }

        return load(newUri);
    }

    @Override
    protected void updateCaches() {
        if (CyrenorUtils.debug) UiHandler.checkBackgroundThread();

        final Uri[] roots = getPersistedGrants();

        if (CyrenorUtils.debug) SafFileSystem.LOG.debug("updateCachesTask GO");

        final Map<String, SafEntry> byPath = Collections.synchronizedMap(new HashMap<>());
        final Map<Uri, SafEntry> byUri = Collections.synchronizedMap(new HashMap<>());
        SafEntry entry;

        for (final Uri uri : roots) {
            entry = this.byUri.get(uri);

            if (entry == null) {
                // cache miss
                if (CyrenorUtils.debug) SafFileSystem.LOG.warnFormat("new %s", uri);

                try {
                    entry = load(uri);
                } catch (final FileNotFoundException e) {
                    if (CyrenorUtils.debug) SafFileSystem.LOG.warnFormat("FileNotFoundException [%s]", e.getMessage());
                    Logger.report(e);
                    continue;
                }
            } else if (CyrenorUtils.debug) {
                SafFileSystem.LOG.verboseFormat("found %s", uri);
            }

            byPath.put(entry.getPath(), entry);
            byUri.put(uri, entry);
        }

        if (CyrenorUtils.debug) SafFileSystem.LOG.debug("updateCachesTask OK");

        UiHandler.post(() -> setCaches(byPath, byUri));
    }
}
