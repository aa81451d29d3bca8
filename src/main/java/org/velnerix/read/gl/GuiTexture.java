/*
 * Holds RGBA pixels for a GL texture until bind first runs on the GL thread. The first bind takes
 * a texture id, sets linear filtering and edge clamping, uploads the whole size x size square once
 * and drops the pixels. Later binds reuse the id. release queues the id on GlCanvas for deletion
 * at its next frame. getU and getV give drawTexture the share of the square that holds the image.
 */
package org.velnerix.read.gl;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.opengles.GL10;

/**
 * An RGBA image as a GL texture: width x height pixels in the corner of a size x size square
 * (rows of size pixels). It is uploaded on its first bind on the GL thread.
 */
public class GuiTexture {
    private final int width;
    private final int height;
    private final int size;
    private ByteBuffer pixels;
    private int id;

    public GuiTexture(ByteBuffer rgba, int width, int height, int size) {
        this.pixels = rgba;
        this.width = width;
        this.height = height;
        this.size = size;
    }

    /** An icon from a bitmap, padded to a power-of-two square. */
    public static GuiTexture fromBitmap(Bitmap bitmap) {
        final int w = bitmap.getWidth();
        final int h = bitmap.getHeight();
        // The smallest power of two at least as large as the larger side: 100 gives
        // highestOneBit(199) = 128, and 128 gives 128.
        final int size = Integer.highestOneBit(Math.max(w, h) * 2 - 1);
        final int[] argb = new int[size * size];
        // Stride size puts each bitmap row at the start of a square row; pixels outside the image
        // stay 0, fully transparent.
        bitmap.getPixels(argb, 0, size, 0, 0, w, h);
        final ByteBuffer rgba = ByteBuffer.allocateDirect(size * size * 4).order(ByteOrder.nativeOrder());
        for (int c : argb) {
            // ARGB ints become R, G, B, A bytes in that order, as GL_RGBA with unsigned bytes
            // expects.
            rgba.put((byte) (c >> 16)).put((byte) (c >> 8)).put((byte) c).put((byte) (c >>> 24));
        }
        rgba.rewind();
        return new GuiTexture(rgba, w, h, size);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    float getU() {
        // For example, width 100 in a 128 square gives 0.78125.
        return width / (float) size;
    }

    float getV() {
        return height / (float) size;
    }

    void bind(GL10 gl) {
        if (id != 0) {
            gl.glBindTexture(GL10.GL_TEXTURE_2D, id);
            return;
        }
        id = GlResources.newId();
        gl.glBindTexture(GL10.GL_TEXTURE_2D, id);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
        // A duplicate at position 0 is uploaded, so the stored buffer's own position does not
        // matter.
        final ByteBuffer p = pixels.duplicate();
        p.position(0);
        gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, size, size, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, p);
        pixels = null;
    }

    /** Lets the GL texture go (deleted on the GL thread at the next frame). */
    public void release() {
        if (id != 0) {
            GlCanvas.release(id);
            id = 0;
        }
        pixels = null;
    }
}
