/*
 * Owns one engine core and the open Document. open forks a core, opens the file, sizes every page
 * from the cache or the engine, and builds the Document that the other methods read.
 * renderTileBitmap opens a page, records its links and real size, renders one tile through a
 * page-to-bitmap matrix and always frees the page again. pageWords, pageLinks and getToc turn the
 * engine's flat lists into rects and entries. After close, getCore returns 0 and renders return
 * null.
 */
package org.velnerix.render;

import android.graphics.RectF;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.velnerix.book.Book;
import org.velnerix.book.DocFile;
import org.velnerix.codec.position.PagePositionRect;
import org.velnerix.codec.position.PageTextRect;
import org.velnerix.codec.position.TocEntry;
import org.velnerix.docs.cache.CropRects;
import org.velnerix.docs.cache.DocStructsCache;
import org.velnerix.docs.cache.PageSizes;
import org.velnerix.jni.JniBitmap;
import org.velnerix.jni.JniDoc;
import org.velnerix.minipages.MiniPageCache;
import org.velnerix.read.Document;
import org.velnerix.read.Page;
import org.velnerix.read.PageView;
import org.velnerix.render.events.PageSizeChangedEvent;
import org.velnerix.service.FontsManager;
import org.velnerix.service.LibraryPaths;

import cyrenor.android.utils.Dimensions;
import cyrenor.android.utils.Size;

/**
 * Opens one document in an engine core and renders its pages. The document's structs cache is
 * read before the engine opens the file, so cached page sizes are used at once; sizes not cached
 * are asked of the engine and saved. A page whose real size differs from the one laid out posts a
 * PageSizeChangedEvent when it renders.
 */
public class PageRenderer {
    /** Side of the square bitmaps a render is cut into for the GL side. */
    public static final int TILE_SIZE = 256;
    /** The engine's answers to open besides a page count: unreadable file, password wanted. */
    public static final int OPEN_ERROR = -1;
    public static final int OPEN_PASSWORD = -2;

    private final EventBus bus;
    private volatile Document document;
    private int core;

    public PageRenderer(EventBus bus) {
        this.bus = bus;
    }

    public Document getDocument() {
        return document;
    }

    /** The engine core the document is open in (0 once closed). */
    public int getCore() {
        return core;
    }

    /**
     * Opens file (of book) with password (null for none), laid out for a view of the given size.
     * Returns the page count, or OPEN_ERROR / OPEN_PASSWORD.
     */
    public int open(Book book, DocFile file, String password, int viewWidth, int viewHeight) {
        // Books with an id use it as the cache key, and others use the hex of the path's hash, so
        // the same file always maps to the same cache directory. Example: id 42 gives the key 42.
        final String key = book.getId() > 0 ? String.valueOf(book.getId())
                : Integer.toHexString(file.getPath().hashCode());
        final PageSizes sizes = new PageSizes();
        final CropRects crops = new CropRects();
        final DocStructsCache cache = new DocStructsCache(new File(LibraryPaths.getCacheDir(), key), sizes, crops);

        core = JniDoc.fork(null, file.getPath(), null, null);
        FontsManager.applyFonts(core);
        final int count = JniDoc.open(core, -1, file.getPath(), file.getFormat().ordinal(), file.getSize(), password);
        // A count of zero is also treated as an error and returns OPEN_ERROR; negative counts such
        // as OPEN_PASSWORD are passed through unchanged after the core is released.
        if (count <= 0) {
            close();
            return count < 0 ? count : OPEN_ERROR;
        }

        // A cached size array for a different page count is dropped whole, since its indices would
        // not match this file.
        if (sizes.getSizes() != null && sizes.getSizes().length != count) {
            sizes.setSizes(new Size[count]);
        }
        // Only pages without a cached size are asked of the engine. A failed lookup, with a
        // non-zero result, leaves the entry null, and the cache is written only if at least one
        // size was filled in.
        if (sizes.initIfNeeded(count)) {
            boolean fetched = false;
            final int[] out = new int[2];
            for (int i = 0; i < count; i++) {
                if (sizes.getSize(i) == null && JniDoc.pageGetSize(core, i, out) == 0) {
                    sizes.setSize(i, new Size(out[0], out[1]));
                    fetched = true;
                }
            }
            if (fetched) {
                cache.save(sizes, crops);
            }
        }
        document = new Document(book, key, cache, sizes, crops, viewWidth, viewHeight);
        return count;
    }

    /**
     * Renders tile of page at zoom (a mini at its own scale) to one bitmap of the tile's size, or
     * null when the engine cannot render the page. The page's links are read once it is open.
     */
    public JniBitmap renderTileBitmap(PageView page, Page tile, float zoom) {
        final Document doc = document;
        // A page from a document other than the current one, or any page after close, gives null
        // instead of being rendered with the wrong core.
        if (doc == null || page.document != doc) {
            return null;
        }
        // A mini is recognised by identity with the page's mini tile and is served from
        // MiniPageCache, under the document key and page number, when present.
        final boolean mini = tile == page.mini;
        if (mini) {
            final JniBitmap cached = MiniPageCache.get(doc.key, page.number);
            if (cached != null) {
                return cached;
            }
        }
        // A non-zero result means the page did not open; the try starts after this check, so
        // nothing has to be freed.
        if (JniDoc.pageOpen(core, page.number, false) != 0) {
            return null;
        }
        try {
            // Links are read once per PageView, on its first render.
            if (page.links == null) {
                page.links = pageLinks(page);
            }
            final int[] out = new int[2];
            if (JniDoc.pageGetSize(core, page.number, out) == 0) {
                final Dimensions real = new Dimensions(out[0], out[1]);
                // When the engine's size differs from the laid-out one, the event is posted and
                // the document updated before the tile rect is computed, so this render already
                // uses the real size.
                if (!real.equals(page.getSize())) {
                    PageSizeChangedEvent.post(bus, doc, page, real);
                    doc.setPageSize(page, real);
                }
            }

            final RectF bounds = page.getPageRect(zoom);
            final RectF rect = tile.getRect(zoom, bounds);
            // Clamping to 1 keeps a thin tile from asking for a zero-sized bitmap. Example: a
            // 256.4 by 0.3 rect at scale 1 gives a 256 by 1 bitmap.
            final int width = Math.max(1, Math.round(rect.width() * tile.scale));
            final int height = Math.max(1, Math.round(rect.height() * tile.scale));
            // Page units to bitmap pixels: scale, then move the tile's corner to the origin.
            final float s = bounds.width() / page.getSize().getWidth() * tile.scale;
            // Example: bounds 1000 wide for a page 500 units wide at scale 0.5 give s = 1; a tile
            // whose left is 256 shifts by -128, so page x 128 (256 at this zoom) lands at bitmap x
            // 0.
            final float[] matrix = {s, 0f, -rect.left * tile.scale, 0f, s, -rect.top * tile.scale};
            final ByteBuffer pixels = JniDoc.pageRender(core, page.number, width, height, matrix, false);
            if (pixels == null) {
                return null;
            }
            final JniBitmap bitmap = new JniBitmap(pixels, width, height);
            // Only minis are cached; full tiles depend on zoom and are rendered every time.
            if (mini) {
                MiniPageCache.put(doc.key, page.number, bitmap);
            }
            return bitmap;
        } finally {
            // Frees the page on every way out of the try, including the early null return and
            // exceptions.
            JniDoc.pageFree(core, page.number);
        }
    }

    /** The engine's links of page: URI, then left, top, right and bottom (page fractions), per link. */
    private List<PagePositionRect> pageLinks(PageView page) {
        final List<PagePositionRect> links = new ArrayList<>();
        final List<Object> r = JniDoc.pageLinks(core, page.number);
        // The null check and the i + 4 bound both stop on short lists, and a trailing partial
        // group is ignored.
        for (int i = 0; r != null && i + 4 < r.size(); i += 5) {
            links.add(new PagePositionRect(((Number) r.get(i + 1)).floatValue(), ((Number) r.get(i + 2)).floatValue(),
                    ((Number) r.get(i + 3)).floatValue(), ((Number) r.get(i + 4)).floatValue(), (String) r.get(i)));
        }
        return links;
    }

    /**
     * The words of page as text rects (page fractions) holding each word's text, cut from the
     * engine's text lines in proportion to their letters.
     */
    public List<PageTextRect> pageWords(PageView page) {
        final List<PageTextRect> words = new ArrayList<>();
        final List<Object> lines = JniDoc.pageText(core, page.number);
        for (int i = 0; lines != null && i + 4 < lines.size(); i += 5) {
            final String line = (String) lines.get(i);
            final float left = ((Number) lines.get(i + 1)).floatValue();
            final float top = ((Number) lines.get(i + 2)).floatValue();
            final float right = ((Number) lines.get(i + 3)).floatValue();
            final float bottom = ((Number) lines.get(i + 4)).floatValue();
            // Every letter gets an equal share of the line's width, and the max keeps an empty
            // line from dividing by zero. Example: "ab cd" from 0 to 0.5 gives letter 0.1, so "ab"
            // spans 0 to 0.2 and "cd" spans 0.3 to 0.5.
            final float letter = (right - left) / Math.max(1, line.length());
            // start moves past each space; two spaces in a row give an empty run, which the end >
            // start test skips.
            for (int start = 0, end; start < line.length(); start = end + 1) {
                end = line.indexOf(' ', start);
                end = end < 0 ? line.length() : end;
                if (end > start) {
                    words.add(new PageTextRect(left + start * letter, top, left + end * letter, bottom, line.substring(start, end)));
                }
            }
        }
        return words;
    }

    /** The outline: title, level (1 = top) and page per entry, each entry's parent the last one above its level. */
    public List<TocEntry> getToc() {
        final List<TocEntry> toc = new ArrayList<>();
        final List<Object> outline = JniDoc.getOutline(core);
        for (int i = 0; outline != null && i + 2 < outline.size(); i += 3) {
            final int level = ((Number) outline.get(i + 1)).intValue();
            TocEntry parent = toc.isEmpty() ? null : toc.get(toc.size() - 1);
            // Walking up from the previous entry until a lower level is found gives the parent.
            // Example: levels 1, 2, 2, 1 give the parents none, first, first and none.
            while (parent != null && parent.level >= level) {
                parent = parent.parent;
            }
            toc.add(new TocEntry(String.valueOf(outline.get(i)), level, ((Number) outline.get(i + 2)).intValue(), parent));
        }
        return toc;
    }

    /** Closes the document and lets the engine core go. */
    public void close() {
        // The document is cleared first so renders that check it stop; because core is then
        // zeroed, a second close does nothing to the engine.
        document = null;
        if (core != 0) {
            JniDoc.destroy(core);
            JniDoc.kill(core);
            core = 0;
        }
    }
}
