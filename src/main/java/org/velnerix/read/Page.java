/*
 * PageView creates a Page for one slot of its tiles array, or as its mini. The constructor finds
 * the slot's level and its local number there, and turns that number into the fraction of the page
 * the image covers. getRect maps that fraction onto the page rect at any zoom. A render arrives
 * through onRendered; draw turns its bitmaps into textures on first use and paints them; recycle
 * or a newer render gives the bitmaps back to JniBitmapCache.
 */
package org.velnerix.read;

import android.graphics.RectF;

import org.velnerix.jni.JniBitmap;
import org.velnerix.read.gl.GlCanvas;
import org.velnerix.read.gl.GuiTexture;
import org.velnerix.read.gl.JniBitmapCache;
import org.velnerix.render.PageRenderer;
import org.velnerix.render.events.TileRenderEvent;

/**
 * One decodable image of a page: its mini (the whole page at MINI_SCALE) or one tile of the tile
 * quadtree of TilesLevel, the root tile being the page's main image. Within a level the tiles
 * are numbered in quadrant order, so the four children of a tile take four slots in a row from
 * tileIndex(), and next is the coarser tile it falls back to.
 */
public class Page {
    /** The quadrants a tile splits into, as fractions of the tile. */
    public static final RectF[] TILE_PARTS = {
            new RectF(0f, 0f, 0.5f, 0.5f), new RectF(0.5f, 0f, 1f, 0.5f),
            new RectF(0f, 0.5f, 0.5f, 1f), new RectF(0.5f, 0.5f, 1f, 1f)};
    /** Slot offsets of a tile's children from tileIndex(). */
    public static final int[] SPAN = {0, 1, 2, 3};
    /** The mini renders the whole page at this fraction of its size. */
    public static final float MINI_SCALE = 0.25f;

    public final PageView view;
    /** Slot in view.tiles; -1 for the mini. */
    public final int index;
    /** Render scale against the page's size at the zoom: 1 for tiles, MINI_SCALE for the mini. */
    public final float scale;
    /**
     * The tile in the parent slot, supplied by PageView.createPage; null for the root and the
     * mini.
     */
    public final Page next;
    public final PageContent content;
    private final TilesLevel level;
    /**
     * Slot number counted from the start of its level; 0 for the mini.
     */
    private final int local;
    /**
     * The covered area as fractions of the page, fixed at construction.
     */
    private final RectF part;

    /** Wanted by the display and handed to the render queue. */
    public volatile boolean queued;
    /** Its render task is still the one that counts (set when submitted, cleared when done or recycled). */
    public volatile boolean current;
    public float lastZoom;

    /**
     * The latest render; its bitmaps stay with this page until they are released.
     */
    private TileRenderEvent rendered;
    /**
     * Built lazily in draw from the render's bitmaps, one texture per bitmap.
     */
    private GuiTexture[] textures;

    Page(PageView view, int index, boolean tile, Page next, PageContent content) {
        this.view = view;
        // The mini never takes a slot in the tiles array.
        this.index = tile ? index : -1;
        this.scale = tile ? 1f : MINI_SCALE;
        this.next = next;
        this.content = content;

        // The mini uses ROOT and local 0, so it covers the same part as the main image.
        final TilesLevel l = tile ? levelOf(index) : TilesLevel.ROOT;
        this.level = l;
        this.local = tile ? index - l.start : 0;

        // Each base-4 digit of local, from the root down, picks the quadrant to descend into.
        final RectF r = new RectF(0f, 0f, 1f, 1f);
        // The loop runs l.level times, highest digit first. All four arguments to set are
        // evaluated before set runs, so they all read the previous r. At level 2, local 6 (base 4:
        // 1 2) first picks quadrant 1, giving (0.5,0)-(1,0.5), then quadrant 2 of that, giving
        // (0.5,0.25)-(0.75,0.5).
        for (int shift = 2 * (l.level - 1); shift >= 0; shift -= 2) {
            final RectF q = TILE_PARTS[(local >> shift) & 3];
            r.set(r.left + q.left * r.width(), r.top + q.top * r.height(),
                    r.left + q.right * r.width(), r.top + q.bottom * r.height());
        }
        this.part = r;
    }

    /**
     * Levels hold consecutive slot ranges, so the walk goes down from ROOT until index falls below
     * a level's end. An index past every level stops at the deepest level.
     */
    private static TilesLevel levelOf(int index) {
        TilesLevel l = TilesLevel.ROOT;
        while (l.child != null && index >= l.end) {
            l = l.child;
        }
        return l;
    }

    /** The slot of the parent of tile slot index, or -1 for the root. */
    static int parentOf(int index) {
        if (index <= 0) {
            return -1;
        }
        final TilesLevel l = levelOf(index);
        // The inverse of tileIndex: local 6 in its level has parent local 6 / 4 = 1, counted from
        // the parent level's start.
        return l.parent.start + (index - l.start) / SPAN.length;
    }

    /** The first of this tile's child slots; at the deepest level it lies past TilesLevel.maxTiles. */
    public int tileIndex() {
        // The children of local k take child-level locals 4k to 4k+3. The deepest level has no
        // child, so its result is counted from its own end.
        return (level.child != null ? level.child.start : level.end) + local * SPAN.length;
    }

    /** The part of the page rect bounds (the page at zoom) this image covers. */
    public RectF getRect(float zoom, RectF bounds) {
        // With part (0.5,0.25)-(0.75,0.5) and bounds from 0,0 to 1000x2000, the result runs from
        // 500,500 to 750,1000.
        return new RectF(bounds.left + part.left * bounds.width(), bounds.top + part.top * bounds.height(),
                bounds.left + part.right * bounds.width(), bounds.top + part.bottom * bounds.height());
    }

    public boolean isDecoded() {
        return rendered != null;
    }

    /** Takes the render (a placeholder for a page the engine could not render has no bitmaps). */
    public void onRendered(TileRenderEvent e) {
        // A newer render replaces the old one. The old bitmaps go back to the cache and the
        // textures made from them are dropped, so the next draw uploads the new bitmaps. Clearing
        // queued ends the pending request.
        if (rendered != null) {
            JniBitmapCache.release(rendered.bitmaps);
        }
        releaseTextures();
        rendered = e;
        queued = false;
    }

    /** Gives the bitmaps back to the pool and forgets the render and any pending request. */
    public void recycle() {
        releaseTextures();
        if (rendered != null) {
            JniBitmapCache.release(rendered.bitmaps);
            rendered = null;
        }
        queued = false;
        current = false;
    }

    private void releaseTextures() {
        if (textures != null) {
            for (GuiTexture t : textures) {
                t.release();
            }
            textures = null;
        }
    }

    /**
     * Draws the render into rect (this image's place on the canvas at the current zoom, which may
     * differ from the render's) inside clip only; false when there is nothing to draw.
     */
    public boolean draw(GlCanvas canvas, RectF viewport, RectF rect, RectF clip) {
        // Read once into a local, so the checks and the drawing below all use the same render
        // reference.
        final TileRenderEvent e = rendered;
        if (e == null || e.bitmaps == null) {
            return false;
        }
        final int size = PageRenderer.TILE_SIZE;
        // Textures are made on the first draw after a render and kept until the render is replaced
        // or recycled.
        if (textures == null) {
            textures = new GuiTexture[e.bitmaps.length];
            for (int i = 0; i < textures.length; i++) {
                final JniBitmap b = e.bitmaps[i];
                textures[i] = new GuiTexture(b.getBuffer(), b.getWidth(), b.getHeight(), size);
            }
        }
        // Scale from render pixels to rect: a render 1000 pixels wide drawn into a rect 500 wide
        // gives sx 0.5.
        final float sx = rect.width() / e.tileWidth;
        final float sy = rect.height() / e.tileHeight;
        // Bitmaps lie in rows of size-pixel squares, left to right and top to bottom, and cols is
        // the width rounded up. With a size of 256 and a width of 1000, cols is 4, and bitmap 5
        // sits in column 1, row 1, at rect.left + 256 * sx.
        final int cols = (e.tileWidth + size - 1) / size;
        final RectF area = new RectF(clip);
        // None of the clip is on screen; the result is still true, because a render exists.
        if (!area.intersect(viewport)) {
            return true;
        }
        canvas.clipRect(area);
        for (int i = 0; i < textures.length; i++) {
            final float left = rect.left + (i % cols) * size * sx;
            final float top = rect.top + (i / cols) * size * sy;
            final RectF dst = new RectF(left, top, left + textures[i].getWidth() * sx, top + textures[i].getHeight() * sy);
            // Only bitmaps that overlap the visible clip are drawn.
            if (RectF.intersects(dst, area)) {
                canvas.drawTexture(textures[i], dst);
            }
        }
        // Ends the clip set above before returning.
        canvas.clipRect(null);
        return true;
    }
}
