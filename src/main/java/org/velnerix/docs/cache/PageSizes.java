/*
 * Holds one Size per page and tracks whether the array was just supplied by setSizes and has not
 * yet been reported by initIfNeeded.
 */
package org.velnerix.docs.cache;

import cyrenor.android.utils.Size;

public class PageSizes {

    private boolean fresh;

    private Size[] sizes;

    public Size getSize(int i) {
        return sizes[i];
    }

    public Size[] getSizes() {
        return sizes;
    }

    /**
     * Returns true when a new array of count empty slots is created, or on the first check after
     * setSizes; later calls return false. For example, setSizes then initIfNeeded(10) gives true,
     * and a second call gives false. An existing array is kept whatever count is.
     */
    public boolean initIfNeeded(int count) {
        if (sizes == null) {
            sizes = new Size[count];
            fresh = false;

            return true;
        } else {
            if (fresh) {
                fresh = false;
                return true;
            } else
                return false;
        }
    }

    public void setSize(int i, Size size) {
        sizes[i] = size;
    }

    public void setSizes(Size[] sizes) {
        this.sizes = sizes;
        this.fresh = true;
    }

}
