/*
 * Delivers a tile render result to subscribers in one of two forms. A real event carries the
 * tile's placement and size, the rendered bitmaps, and the positions of the page content. A
 * placeholder carries only the document and the page.
 */
package org.velnerix.render.events;

import java.util.List;

import org.velnerix.codec.position.PagePosition;
import org.velnerix.jni.JniBitmap;
import org.velnerix.read.Document;
import org.velnerix.read.Page;

public class TileRenderEvent {


    /**
     * Subscribers should check this first, because placeholder events have zero geometry and null
     * bitmaps and positions.
     */
    public final boolean placeholder;
    public final Document document;
    public final Page page;
    public final int tileX;
    public final int tileY;
    public final int tileWidth;
    public final int tileHeight;
    public final JniBitmap[] bitmaps;
    public final List<PagePosition> positions;

    /**
     * placeholder
     */
    public TileRenderEvent(Document document, Page page) {
        this.placeholder = true;
        this.document = document;
        this.page = page;
        this.tileX = 0;
        this.tileY = 0;
        this.tileWidth = 0;
        this.tileHeight = 0;
        this.bitmaps = null;
        this.positions = null;
    }

    public TileRenderEvent(Document document, Page page,
                           int tileX, int tileY, int tileWidth, int tileHeight,
                           JniBitmap[] bitmaps) {
        this.placeholder = false;
        this.document = document;
        this.page = page;
        this.tileX = tileX;
        this.tileY = tileY;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.bitmaps = bitmaps;

        // Positions are read from page.content when the event is built, so this constructor needs
        // a non-null page.content.
        this.positions = page.content.getPositions();
    }
}
