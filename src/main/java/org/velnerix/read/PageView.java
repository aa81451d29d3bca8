package org.velnerix.read;

import android.graphics.RectF;

import cyrenor.android.utils.Dimensions;

/**
 * One page of an open document: its size, main image (the root tile), mini image and tiles.
 * index is its slot in Document2.views, number its page in the engine.
 */
public class PageView {
    public final Document2 document;
    public final int index;
    public final int number;
    public final boolean blank;
    public final Page[] tiles = new Page[TilesLevel.maxTiles];
    public final Page main;
    public final Page mini;
    private final PageContent content;
    private volatile Dimensions size;

    PageView(Document2 document, int index, int number, Dimensions size) {
        this.document = document;
        this.index = index;
        this.number = number;
        this.blank = false;
        this.size = size;
        this.content = new PageContent(document.book, number);
        this.main = createPage(0, true);
        addTile(main);
        this.mini = createPage(-1, false);
    }

    public Dimensions getSize() {
        return size;
    }

    void setSize(Dimensions size) {
        this.size = size;
    }

    /** The page at zoom, fitted whole into the document's view at zoom 1. */
    public RectF getPageRect(float zoom) {
        final Dimensions s = size;
        final float fit = document.fitScale(s) * zoom;
        return new RectF(0f, 0f, s.getWidth() * fit, s.getHeight() * fit);
    }

    /** A tile for slot index (its missing parents are added first), or with tile false the mini. */
    public Page createPage(int index, boolean tile) {
        Page next = null;
        if (tile && index > 0) {
            final int parent = Page.parentOf(index);
            if (tiles[parent] == null) {
                addTile(createPage(parent, true));
            }
            next = tiles[parent];
        }
        return new Page(this, index, tile, next, content);
    }

    public void addTile(Page tile) {
        tiles[tile.index] = tile;
    }

    public void prepareLevel(TilesLevel level) {
        for (int i = level.start; i < level.end; i++) {
            if (tiles[i] == null) {
                addTile(createPage(i, true));
            }
        }
    }

    /** Lets every tile but the main image go. */
    public void recycleTiles() {
        for (int i = 1; i < tiles.length; i++) {
            if (tiles[i] != null) {
                tiles[i].recycle();
            }
        }
    }

    public void recycleAll() {
        main.recycle();
        mini.recycle();
        recycleTiles();
    }
}
