/*
 * A stateless singleton that forwards to the SAF classes: hasAccess asks SafTrees for a covering
 * tree, and resolveTree hands the picker's result to the current SafFileSystem.
 */
package org.velnerix.saf;

import android.content.Intent;

import java.io.FileNotFoundException;

/**
 * Settings-side access to SAF: take a picked folder tree, and tell whether a path is covered by
 * a granted tree.
 */
public class SafHelper {
    private static final SafHelper INSTANCE = new SafHelper();

    public static SafHelper get() {
        return INSTANCE;
    }

    /** True when a granted SAF tree covers path. */
    public static boolean hasAccess(String path) {
        return SafTrees.get().find(path) != null;
    }

    /** Takes the persistable grant of the tree picked with ACTION_OPEN_DOCUMENT_TREE. */
    public SafEntry resolveTree(Intent data) throws FileNotFoundException {
        final SafFileSystem fs = SafFileSystem.instance();
        // Before SafFileSystem.init() there is no instance; the method then throws the same
        // checked exception that fromIntent declares.
        if (fs == null) {
            throw new FileNotFoundException("SAF file system not started");
        }
        return fs.fromIntent(data);
    }
}
