/*
 * A page size that inherits Size's fields and equality, so it also equals a plain Size of the same
 * width and height.
 */
package cyrenor.android.utils;

/**
 * The size of a laid-out page. It is a Size, so it can be passed where a Size is taken; equals
 * compares width and height.
 */
public class Dimensions extends Size {
    public Dimensions(int width, int height) {
        super(width, height);
    }
}
