/*
 * Ties one page to its images and overlays. The constructor attaches marks through PageContent,
 * creates the main image in slot 0, and creates the mini outside the tiles array. Other tiles are
 * made on demand by createPage or prepareLevel, which first add any missing ancestors, so every
 * tile's next chain reaches the main image. Overlay lists are set from outside and read back
 * through the getters and the hit-test finders. The finders take points as page fractions and
 * return null where nothing is loaded or hit.
 */
package org.velnerix.read;

import android.graphics.RectF;

import java.util.List;

import org.velnerix.codec.position.BookPosition;
import org.velnerix.codec.position.NotePosition;
import org.velnerix.codec.position.PageBookmarkRect;
import org.velnerix.codec.position.PageCitationRect;
import org.velnerix.codec.position.PagePosition;
import org.velnerix.codec.position.PagePositionRect;
import org.velnerix.codec.position.PageSearchRect;
import org.velnerix.codec.position.PageSpeechRect;
import org.velnerix.codec.position.PageTextRect;
import org.velnerix.codec.position.PositionRange;
import org.velnerix.codec.position.SpeechPosition;
import org.velnerix.doc.DictionaryRects;

import cyrenor.android.utils.Dimensions;

/**
 * One page of an open document: its size, main image (the root tile), mini image and tiles.
 * index is its slot in Document.views, number its page in the engine.
 */
public class PageView {
    public final Document document;
    public final int index;
    public final int number;
    /**
     * This constructor always sets it to false.
     */
    public final boolean blank;
    /**
     * Sized to TilesLevel.maxTiles. Slot 0 holds main; the other slots stay null until createPage
     * or prepareLevel fills them.
     */
    public final Page[] tiles = new Page[TilesLevel.maxTiles];
    public final Page main;
    public final Page mini;
    private final PageContent content;
    /**
     * Replaced as a whole by setSize; readers copy it to a local before using it.
     */
    private volatile Dimensions size;

    // What lies on the page besides its pixels, in page fractions; each list is null until loaded.
    public volatile List<PageTextRect> selectionRects, lookupRects;
    public volatile List<PagePositionRect> links, controls, positionRects;
    public volatile List<PageSearchRect> searchRects;
    public volatile List<PageBookmarkRect> bookmarkRects, contextRects;
    public volatile List<PageCitationRect> citations;
    public volatile List<BookPosition> citeBookmarks;
    public volatile List<NotePosition> notes;
    public volatile List<DictionaryRects> dictRects;
    public volatile Object dictImage;
    public volatile List<PageSpeechRect> speechRects;
    public volatile List<SpeechPosition> speechPositions;
    public volatile RectF speechCrop;
    /**
     * Both are set from outside; needsDict asks for dictionary data only while dictGen is above 0.
     */
    public volatile int searchGen, dictGen;
    public volatile boolean noteIcon;
    /**
     * Null until applyPositions first receives a list.
     */
    private volatile List<PagePosition> positions;

    PageView(Document document, int index, int number, Dimensions size) {
        this.document = document;
        this.index = index;
        this.number = number;
        this.blank = false;
        this.size = size;
        // content must exist before applyMarks runs and before any Page is made, because each Page
        // keeps a reference to it.
        this.content = new PageContent(document.book, number);
        content.applyMarks(this);
        // Slot 0 has no parent, so creating it needs no other tile.
        this.main = createPage(0, true);
        addTile(main);
        // The mini is not added to the tiles array, because its index is -1.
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
        // The size is read once, so width and height come from the same Dimensions. With a fit of
        // 1.8 and zoom 2, a 600x800 page gives a 2160x2880 rect.
        final Dimensions s = size;
        final float fit = document.fitScale(s) * zoom;
        return new RectF(0f, 0f, s.getWidth() * fit, s.getHeight() * fit);
    }

    /** A tile for slot index (its missing parents are added first), or with tile false the mini. */
    public Page createPage(int index, boolean tile) {
        Page next = null;
        // The recursion climbs until it finds a parent that is already present; slot 0 is filled
        // in the constructor, so it stops there at the latest. Only ancestors are stored here; the
        // caller adds the returned tile, as prepareLevel does.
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
        // Fills every empty slot of the level; tiles already there keep their renders.
        for (int i = level.start; i < level.end; i++) {
            if (tiles[i] == null) {
                addTile(createPage(i, true));
            }
        }
    }

    /** Lets every tile but the main image go. */
    public void recycleTiles() {
        // Starts at 1 to skip main in slot 0. The tiles stay in the array, with only their renders
        // released.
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

    public List<PageTextRect> getSelectionRects() {
        return selectionRects;
    }

    public List<PageTextRect> getLookupRects() {
        return lookupRects;
    }

    public Page getTileAt(int index) {
        // Slots out of range, such as -1 or a tileIndex from the deepest level, give null instead
        // of throwing.
        return index >= 0 && index < tiles.length ? tiles[index] : null;
    }

    /** The first of rects holding the page point x, y (fractions), or null. */
    private static <T extends RectF> T find(List<T> rects, float x, float y) {
        // A null list, one not yet loaded, matches nothing. Where rects overlap, the earliest one
        // wins. RectF.contains leaves out the right and bottom edges.
        if (rects != null) {
            for (T r : rects) {
                if (r.contains(x, y)) {
                    return r;
                }
            }
        }
        return null;
    }

    public String findLookupText(float x, float y) {
        final PageTextRect r = find(lookupRects, x, y);
        return r == null ? null : r.xPath;
    }

    public PagePositionRect findLink(float x, float y) {
        return find(links, x, y);
    }

    /** A control is hit within a finger's reach, which shrinks on the page as zoom grows. */
    public PagePositionRect findControl(float x, float y, float zoom) {
        // For a normal zoom there are two probes: at the point itself and shifted down-right by
        // slop. At zoom 2 the slop is 0.005, so a touch at 0.3, 0.4 also tries 0.305, 0.405.
        final float slop = 0.01f / zoom;
        for (float d = 0; d <= slop; d += slop) {
            final PagePositionRect r = find(controls, x + d, y + d);
            if (r != null) {
                return r;
            }
        }
        return null;
    }

    private BookPosition citationAt(float x, float y) {
        final PageCitationRect r = find(citations, x, y);
        final List<BookPosition> marks = citeBookmarks;
        // Needs both the citation rects and the cite bookmarks loaded. A rect is matched to the
        // bookmark whose key equals its xPath.
        if (r != null && marks != null) {
            for (BookPosition b : marks) {
                if (b.getKey().equals(r.xPath)) {
                    return b;
                }
            }
        }
        return null;
    }

    /** The citation whose icon (drawn up and left of its first rect) is under x, y. */
    public BookPosition findCitationIcon(float x, float y, float zoom) {
        // Shifting the touch down-right by d moves it from the icon into the first rect. At zoom
        // 1, a touch at 0.30, 0.40 tests 0.32, 0.42.
        final float d = 0.02f / zoom;
        return hasCiteIcon() ? citationAt(x + d, y + d) : null;
    }

    public BookPosition findCitation(float x, float y) {
        return citationAt(x, y);
    }

    public PageSearchRect findSearchRect(float x, float y) {
        return find(searchRects, x, y);
    }

    /** The area the citation rects of key cover on the page. */
    public float measureText(String key) {
        // Adds up width times height of every citation rect with that key, in page fractions: two
        // rects of 0.5 by 0.02 give 0.02. key must not be null.
        float area = 0;
        final List<PageCitationRect> list = citations;
        if (list != null) {
            for (PageCitationRect r : list) {
                if (key.equals(r.xPath)) {
                    area += r.width() * r.height();
                }
            }
        }
        return area;
    }

    /** The area of the note word at xPath (anchored at anchor) on the page. */
    public float measureWord(PositionRange anchor, String xPath) {
        // When xPath is null the anchor's key is used, so anchor must then be non-null.
        return measureText(xPath != null ? xPath : anchor.toKey());
    }

    /** The book's page bookmarks on this page, as the last render found them. */
    public void applyPositions(List<PagePosition> positions) {
        // A null list leaves the previous one in place; an empty list makes needsPositions false.
        if (positions != null) {
            this.positions = positions;
        }
    }

    public int getSearchGen() {
        return searchGen;
    }

    public List<PageSearchRect> getSearchRects() {
        return searchRects;
    }

    public int getDictGen() {
        return dictGen;
    }

    public List<DictionaryRects> getDictRects() {
        return dictRects;
    }

    public boolean needsDict() {
        return dictGen > 0;
    }

    public Object getDictImage() {
        return dictImage;
    }

    public boolean needsBookmarks() {
        // Bookmark rects are wanted exactly when the page has page bookmarks.
        return needsPositions();
    }

    public List<PageBookmarkRect> getBookmarkRects() {
        return bookmarkRects;
    }

    public boolean needsContext() {
        // Context rects follow the same rule as dictionary data.
        return needsDict();
    }

    public List<PageBookmarkRect> getContextRects() {
        return contextRects;
    }

    public boolean needsCitations() {
        final List<BookPosition> marks = citeBookmarks;
        // Citation rects are wanted only when the page has cite bookmarks; hasCiteIcon uses the
        // same test.
        return marks != null && !marks.isEmpty();
    }

    public List<PageCitationRect> getCitations() {
        return citations;
    }

    public List<PageSpeechRect> getSpeechRects() {
        return speechRects;
    }

    public boolean hasNoteIcon() {
        return noteIcon;
    }

    public boolean needsPositions() {
        final List<PagePosition> p = positions;
        // False until applyPositions receives a non-empty list.
        return p != null && !p.isEmpty();
    }

    public List<PagePositionRect> getPositionRects() {
        return positionRects;
    }

    public boolean hasCiteIcon() {
        return needsCitations();
    }

    public Iterable<BookPosition> getCiteBookmarks() {
        // The constructor fills it through applyMarks; the field is public, so other code can
        // replace it.
        return citeBookmarks;
    }

    /** Child slots from here on lie past the tile array: the deepest level has no children. */
    public int getTileLimit() {
        return TilesLevel.maxTiles;
    }

    public List<SpeechPosition> getSpeechPositions() {
        return speechPositions;
    }

    public RectF getSpeechCrop() {
        return speechCrop;
    }
}
