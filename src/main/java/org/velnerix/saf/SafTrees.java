/*
 * Builds the list of granted folder trees again on every call. It reads the persisted uri grants
 * and keeps those whose uri is a tree uri. It resolves each tree's root document through
 * SafFileSystem.find and drops any it cannot find. find and isEmpty both rebuild the list, so each
 * call queries the resolver again.
 */
package org.velnerix.saf;

import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

import java.util.ArrayList;
import java.util.List;

import cyrenor.android.utils.CyrenorUtils;

/**
 * The folder trees with a persisted SAF grant, each resolved to its entry through SafFileSystem.
 */
public class SafTrees {
    private static final SafTrees INSTANCE = new SafTrees();

    public static SafTrees get() {
        return INSTANCE;
    }

    public List<SafTree> list() {
        final List<SafTree> trees = new ArrayList<>();
        final SafFileSystem fs = SafFileSystem.instance();
        // Without a file system instance, or below Lollipop, the list is empty.
        if (fs == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return trees;
        }
        for (UriPermission grant : CyrenorUtils.context.getContentResolver().getPersistedUriPermissions()) {
            final Uri uri = grant.getUri();
            // Only tree uris, with "tree" as the first segment and an id after it, are kept;
            // single-document grants are skipped.
            if (uri.getPathSegments().size() < 2 || !"tree".equals(uri.getPathSegments().get(0))) {
                continue;
            }
            // The grant is on the tree; the root document uri is built from the tree id so that
            // find can resolve it.
            final Uri docUri = DocumentsContract.buildDocumentUriUsingTree(uri,
                    DocumentsContract.getTreeDocumentId(uri));
            final SafEntry root = fs.find(docUri, null);
            if (root != null) {
                trees.add(new SafTree(root));
            }
        }
        return trees;
    }

    public boolean isEmpty() {
        return list().isEmpty();
    }

    /** The granted tree that covers path (the deepest one), or null. */
    public SafTree find(String path) {
        if (path == null) {
            return null;
        }
        SafTree best = null;
        for (SafTree tree : list()) {
            // The longest path wins: with trees /a and /a/b, the path /a/b/c resolves to /a/b; on
            // equal lengths the first tree listed stays.
            if (tree.covers(path) && (best == null || tree.getPath().length() > best.getPath().length())) {
                best = tree;
            }
        }
        return best;
    }
}
