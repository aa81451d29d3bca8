/*
 * Base of the background render jobs: a subclass supplies a normal and a fast render, and
 * renderBitmap picks one (the fast one only for the page's mini) and records the zoom. sendTile
 * cuts the result into pooled squares and posts them, and afterRender closes the bitmap and saves
 * changed page structs. renderBitmap must run before sendTile, since sendTile places the tile with
 * the zoom stored there.
 */
package org.velnerix.render.tasks;

import android.graphics.RectF;

import java.nio.ByteBuffer;

import org.velnerix.docs.cache.DocStructsCache;
import org.velnerix.jni.JniBitmap;
import org.velnerix.read.Document;
import org.velnerix.read.Page;
import org.velnerix.read.PageView;
import org.velnerix.read.gl.JniBitmapCache;
import org.velnerix.render.PageRenderer;
import org.velnerix.render.events.TileRenderEvent;

import cyrenor.android.utils.io.CyrenorFileUtils;

/**
 * A background job that renders one image (tile) of a page and sends it on the host's bus as a
 * TileRenderEvent, cut into pooled TILE_SIZE squares.
 */
public abstract class RenderTask implements Runnable {
    protected final RenderHost host;
    protected final Document document;
    protected final PageView page;
    protected final Page tile;
    /**
     * Zoom of the last renderBitmap call; sendTile places the tile with it, so it stays 0 until a
     * render has run.
     */
    private float renderZoom;

    protected RenderTask(RenderHost host, Document document, Page tile) {
        this.host = host;
        this.document = document;
        this.tile = tile;
        this.page = tile.view;
    }

    protected abstract JniBitmap renderTile(PageRenderer renderer, float zoom);

    protected abstract JniBitmap renderTileFast(PageRenderer renderer, float zoom);

    /** The mini takes the fast path, every tile the normal one. */
    protected JniBitmap renderBitmap(float zoom) {
        renderZoom = zoom;
        final PageRenderer renderer = host.getRenderer();
        return tile == page.mini ? renderTileFast(renderer, zoom) : renderTile(renderer, zoom);
    }

    /** A later task for the same tile has nothing left to do. */
    protected void markDone() {
        tile.current = false;
    }

    /** The display still waits for this tile. */
    protected boolean isVisible() {
        return tile.queued;
    }

    /**
     * Cuts bitmap into squares from the pool (row by row, left to right) and posts them with the
     * tile's place on the page.
     */
    protected void sendTile(Document document, Page tile, JniBitmap bitmap) {
        final int size = PageRenderer.TILE_SIZE;
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        // Ceiling division: a 600-pixel-wide bitmap with a size of 256 gives (600 + 255) / 256 = 3
        // columns, the last one partly filled.
        final int cols = (width + size - 1) / size;
        final int rows = (height + size - 1) / size;
        // The pool hands back cols * rows squares, indexed r * cols + c below, and they travel out
        // with the event.
        final JniBitmap[] parts = JniBitmapCache.obtain(size, cols * rows);
        final ByteBuffer src = bitmap.getBuffer();
        // Holds one row of one square and is reused for every copy; 4 bytes per pixel, as all the
        // offsets below assume.
        final byte[] line = new byte[size * 4];
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                final JniBitmap part = parts[r * cols + c];
                // Edge squares are narrower or shorter: in the 600-wide example, column 2 gets
                // min(256, 600 - 512) = 88 pixels.
                final int w = Math.min(size, width - c * size);
                final int h = Math.min(size, height - r * size);
                final ByteBuffer dst = part.getBuffer();
                for (int y = 0; y < h; y++) {
                    // Byte offset of row y of square (r, c) in the source, whose rows are width
                    // pixels long.
                    src.position(((r * size + y) * width + c * size) * 4);
                    src.get(line, 0, w * 4);
                    // Destination rows keep the full square stride, so only the first w * 4 bytes
                    // of each row are written.
                    dst.position(y * size * 4);
                    dst.put(line, 0, w * 4);
                }
                dst.rewind();
                part.setWidth(w);
                part.setHeight(h);
            }
        }
        // Leaves the source buffer at its start for whoever reads it next.
        src.rewind();
        // The tile's rectangle at the render zoom, taken within the page rectangle at that zoom;
        // its corner, scaled by tile.scale and rounded, is the offset the event carries.
        final RectF rect = tile.getRect(renderZoom, tile.view.getPageRect(renderZoom));
        host.getEventBus().post(new TileRenderEvent(document, tile,
                Math.round(rect.left * tile.scale), Math.round(rect.top * tile.scale), width, height, parts));
    }

    /**
     * Lets the render go (what was sent went out as pooled squares) and saves the document's
     * structs when this render taught it a page size.
     */
    protected void afterRender(PageView page, JniBitmap bitmap, DocStructsCache config, float zoom) {
        CyrenorFileUtils.closeQuietly(bitmap);
        // The flag is cleared before saving, so one change is written only once.
        if (document.structsChanged) {
            document.structsChanged = false;
            config.save(document.sizes, document.crops);
        }
    }
}
