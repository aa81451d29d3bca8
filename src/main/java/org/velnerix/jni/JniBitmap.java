/*
 * Wraps a pixel ByteBuffer with its logical size and a process-unique id. The buffer is either
 * allocated here, direct and sized width times height times four, or supplied by the caller. Width
 * and height can be changed later without touching the buffer, so one buffer can serve a smaller
 * area.
 */
package org.velnerix.jni;

import java.io.Closeable;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * RGBA pixels (4 bytes a pixel) in a direct buffer, as the engine renders them and GL uploads
 * them. width and height give the part in use; a pooled tile keeps its full square buffer.
 */
public class JniBitmap implements Closeable {
    private static final AtomicInteger nextId = new AtomicInteger(1);

    /**
     * Ids start at 1 and come from a shared atomic counter, so bitmaps created at the same time
     * still get distinct ids.
     */
    private final int id = nextId.getAndIncrement();
    private final long size;
    private ByteBuffer buffer;
    private int width;
    private int height;

    public JniBitmap(int width, int height) {
        // For example, 256 by 256 pixels gives 262144 bytes.
        this(ByteBuffer.allocateDirect(width * height * 4), width, height);
    }

    /** Wraps pixels already rendered, e.g. the engine's page buffer. */
    public JniBitmap(ByteBuffer buffer, int width, int height) {
        this.buffer = buffer;
        // Taken from the buffer's capacity rather than from width and height, so it stays the full
        // allocation after the size is changed.
        this.size = buffer.capacity();
        this.width = width;
        this.height = height;
    }

    public int getId() {
        return id;
    }

    /** Bytes held, kept after close for the pool's accounting. */
    public long getSize() {
        return size;
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /** Lets the pixels go; the bitmap is not used after this. */
    @Override
    public void close() {
        // Only the reference is dropped, and getBuffer returns null from here on. The memory is
        // freed once nothing else holds the buffer.
        buffer = null;
    }
}
