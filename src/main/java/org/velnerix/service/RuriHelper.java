/*
 * Builds LangInfo chains that describe where a directory or document sits in the library.
 * getForDirectory walks up the file system to the nearest known root and wraps each directory
 * passed on the way as a FOLDER node; getForDocFile applies it to a document's directory and may
 * add an ARCHIVE node; normalizeRuri copies a chain onto a fresh TOP node, and getForPath chains
 * getForDirectory into it. In debug builds getForPath, getForDirectory and getForDocFile call
 * UiHandler.checkThread.
 */
package org.velnerix.service;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.velnerix.App;
import org.velnerix.book.DocFile;
import org.velnerix.book.LangInfo;
import org.velnerix.book.LangInfo.ItemKind;

import cyrenor.android.utils.L;
import cyrenor.android.utils.UiHandler;

public class RuriHelper {

    public static LangInfo getForPath(String path) {
        if (App.DEBUG) {
            UiHandler.checkThread();
        }

        return normalizeRuri(getForDirectory(new File(path)));
    }

    /**
     * Example: for FOLDER(b) whose parent is FOLDER(a), the copy is FOLDER(b) under FOLDER(a)
     * under a TOP node with no path. An ARCHIVE node is replaced by its parent first; a chain that
     * is then null or neither STORAGE nor FOLDER collapses to that bare TOP node.
     */
    public static LangInfo normalizeRuri(LangInfo r) {
        LangInfo newruri = new LangInfo(ItemKind.TOP, null, null);
        if (r.getKind() == ItemKind.ARCHIVE) {
            r = r.getParent();
        }
        if (r == null) {
            return newruri;
        }

        final ItemKind kind = r.getKind();
        if (!kind.isOneOf(ItemKind.STORAGE, ItemKind.FOLDER)) {
            return newruri;
        }

        if (r.getKind() == ItemKind.STORAGE) {
            final File file = new File(r.getPath());
            newruri = new LangInfo(ItemKind.STORAGE, newruri, file);
            return newruri;
        }

        // collect the chain of parents up to the root
        List<LangInfo> parents = new ArrayList<>();
        parents.add(r);
        LangInfo parent = r.getParent();
        // The walk stops before the node getRoot returns, so that node itself is not copied into
        // the new chain.
        while (parent != null && parent != r.getRoot()) {
            parents.add(parent);
            parent = parent.getParent();
        }

        if (App.DEBUG) {
            for (LangInfo p : parents) {
                L.logf("parent: %s", p.toString());
            }
        }

        // rebuild the chain, outermost parent first
        for (int i = parents.size() - 1; i >= 0; i--) {
            final LangInfo langInfo = parents.get(i);
            final File file = new File(langInfo.getPath());
            newruri = new LangInfo(langInfo.getKind(), newruri, file);
        }

        if (App.DEBUG) {
            L.logf("result: %s", newruri.toString());
        }

        return newruri;
    }

    /**
     * Example: with /s a storage dir, directory /s/a/b gives parents [b, a] and the result
     * FOLDER(b) under FOLDER(a) under STORAGE(/s) under ROOT.
     */
    public static LangInfo getForDirectory(File directory) {
        if (App.DEBUG) {
            L.debugf("RuriHelper getForDirectory %s", directory.getAbsolutePath());
            UiHandler.checkThread();
        }

        Set<String> folders = new HashSet<>();
        folders.add(LibraryPaths.getRootPath());

        for (File p : LibraryPaths.getStorageDirs()) {
            folders.add(p.getAbsolutePath());
        }

        if (App.DEBUG) {
            L.logf("getDocFileRuri roots: %d", folders.size());
        }

        List<File> parents = new ArrayList<>();
        File parent = directory;
        // If no known root is met, the loop runs up to the file-system root, every ancestor
        // becomes a FOLDER and the chain ends at LangInfo.ROOT.
        while (parent != null && !folders.contains(parent.getAbsolutePath())) {
            parents.add(parent);
            parent = parent.getParentFile();
        }

        if (App.DEBUG) {
            L.logf("getDocFileRuri parents: %d", parents.size());
            for (File p : parents) {
                L.logf("getDocFileRuri parent: %s", p.getAbsolutePath());
            }
        }

        LangInfo resultRuri = null;
        if (parent != null) {
            String parentPath = parent.getAbsolutePath();
            File internalDocsFile = LibraryPaths.getInternalDocsDir();
            // Matching is by substring of the path, and the internal docs check comes before the
            // storage dirs; among storage dirs the last one whose path is contained wins.
            if (parentPath.contains(internalDocsFile.getAbsolutePath())) {
                resultRuri = new LangInfo(ItemKind.INTERNAL, null, internalDocsFile);
            } else {
                for (File rf : LibraryPaths.getStorageDirs()) {
                    if (parentPath.contains(rf.getAbsolutePath())) {
                        resultRuri = new LangInfo(ItemKind.STORAGE, LangInfo.ROOT, rf);
                    }
                }
            }
        }

        if (resultRuri == null) {
            resultRuri = LangInfo.ROOT;
        }

        for (int i = parents.size() - 1; i >= 0; i--) {
            final File p = parents.get(i);
            resultRuri = new LangInfo(ItemKind.FOLDER, resultRuri, p);
        }

        if (App.DEBUG) {
            L.logf("getDocFileRuri parentRuri: %s", resultRuri);
        }

        return resultRuri;
    }

    public static LangInfo getForDocFile(DocFile df) {
        final boolean TEST = true && App.DEBUG;

        if (TEST) {
            L.debugf("RuriHelper getForDocFile %s", df);
            UiHandler.checkThread();
        }

        File file = new File(df.getPath());

        File directory = file.getParentFile();
        // A file with no parent directory falls back to LangInfo.ROOT.
        if (directory == null) {
            return LangInfo.ROOT;
        }

        LangInfo ruri = getForDirectory(directory);

        // document inside an archive
        if (df.isInArchive() && df.getArchive() != null && df.getArchive().getEntryCount() > 1) {
            if (TEST) {
                L.debugf("RuriHelper archive %s", file.getAbsolutePath());
            }

            ruri = new LangInfo(ItemKind.ARCHIVE, ruri, file);
        }

        if (TEST) {
            L.logf("RuriHelper getForDocFile resultRuri: %s", ruri);
        }

        return ruri;
    }
}
