/*
 * Wraps a granted tree's root entry and decides by string prefix whether a path falls under it.
 */
package org.velnerix.saf;

/**
 * A folder tree the user granted through the Storage Access Framework: its root entry and the
 * file-system path it covers.
 */
public class SafTree {
    public final SafEntry root;

    SafTree(SafEntry root) {
        this.root = root;
    }

    public String getPath() {
        return root.getPath();
    }

    /** True for the tree's own path and any path below it. */
    public boolean covers(String path) {
        final String base = getPath();
        // The added slash keeps siblings apart: base /a/b covers /a/b/c but not /a/bc.
        return path.equals(base) || path.startsWith(base.endsWith("/") ? base : base + "/");
    }

    @Override
    public String toString() {
        return "SafTree{" + root + "}";
    }
}
