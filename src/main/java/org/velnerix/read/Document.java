/*
 * Built once per open document from its saved page sizes and crops. The constructor makes one
 * PageView per stored size, with the slot and the engine page number equal. Each PageView asks
 * fitScale for its on-screen rect, so the view size kept here drives every page's layout. When the
 * engine reports a real size, setPageSize writes it to both the page and the sizes to be saved.
 */
package org.velnerix.read;

import org.velnerix.book.Book;
import org.velnerix.docs.cache.CropRects;
import org.velnerix.docs.cache.DocStructsCache;
import org.velnerix.docs.cache.PageSizes;

import cyrenor.android.utils.Dimensions;
import cyrenor.android.utils.Size;

/**
 * A document open in the engine, as the reader lays it out: one PageView per page, each fitted
 * into the view. config is the document's structs cache (page sizes and crops); structsChanged
 * marks sizes or crops learnt since it was last saved.
 */
public class Document {
    public final Book book;
    public final String key;
    public final int count;
    public final PageView[] views;
    public final DocStructsCache config;
    public final PageSizes sizes;
    public final CropRects crops;
    public volatile boolean structsChanged;
    private volatile int viewWidth;
    private volatile int viewHeight;

    public Document(Book book, String key, DocStructsCache config, PageSizes sizes, CropRects crops,
                     int viewWidth, int viewHeight) {
        this.book = book;
        this.key = key;
        this.config = config;
        this.sizes = sizes;
        this.crops = crops;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        // The page count is the number of stored sizes, so a document with no sizes has no views.
        this.count = sizes.getSizes().length;
        this.views = new PageView[count];
        for (int i = 0; i < count; i++) {
            final Size s = sizes.getSize(i);
            views[i] = new PageView(this, i, i, new Dimensions(s.getWidth(), s.getHeight()));
        }
    }

    /** How far through count pages page lies (0..1): the last page counts as read through. */
    public static double progress(int count, int page) {
        // With count 5, page 2 gives 2/4 = 0.5 and page 4 gives 1. Pages outside the range clamp
        // to 0 or 1, and a count of 0 or 1 gives 1.
        return count <= 1 ? 1 : Math.max(0, Math.min(1, page / (double) (count - 1)));
    }

    /** The view that pages are fitted into: from the display at first, then the surface they are drawn on. */
    public void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    /** The scale that fits a page of this size whole into the view. */
    float fitScale(Size page) {
        // The smaller ratio wins, so neither side overflows the view. A 1080x1920 view and a
        // 600x800 page give min(1.8, 2.4) = 1.8, so the width is the limit.
        return Math.min(viewWidth / (float) page.getWidth(), viewHeight / (float) page.getHeight());
    }

    /** Takes a page's real size from the engine into the page and the sizes to be saved. */
    public void setPageSize(PageView page, Dimensions size) {
        page.setSize(size);
        sizes.setSize(page.number, size);
        structsChanged = true;
    }
}
