/*
 * Stores a width and height fixed at construction and gives value equality, so sizes can serve as
 * map keys.
 */
package cyrenor.android.utils;

/**
 * An immutable width and height in pixels. Both accessor styles are in use: width()/height() and
 * getWidth()/getHeight().
 */
public class Size {
    private final int width;
    private final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The instanceof test lets any subclass, such as Dimensions, equal a Size with the same
        // width and height.
        if (!(o instanceof Size)) return false;
        Size size = (Size) o;
        return width == size.width && height == size.height;
    }

    @Override
    public int hashCode() {
        // For example, 2x3 hashes to 31*2+3 = 65. Equal sizes always give equal hashes.
        return 31 * width + height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
