/*
 * Builds, at class load, a fixed chain of zoom levels that share one flat numbering of tiles. Each
 * level doubles its parent's zoom and owns the index range from start to end, which begins where
 * its parent's range ends. LEVELS[i] holds level i, and maxTiles is one past the last index.
 */
package org.velnerix.read;

import org.velnerix.App;

import cyrenor.android.utils.L;

public class TilesLevel {
    private static final double MAX_ZOOM = 8.0;
    public static final TilesLevel ROOT;
    public static final int maxTiles;
    public static final TilesLevel[] LEVELS;

    static {
        // One level per zoom doubling, from zoom 1 up to MAX_ZOOM.
        final int maxLevel = (int) Math.ceil(Math.log(MAX_ZOOM) / Math.log(2.0d));
        // With MAX_ZOOM 8, maxLevel is 3. The root receives 4 and passes 3 down, and the chain
        // stops at 1. This gives levels 0 to 3 at zoom 1, 2, 4 and 8, filling the four LEVELS
        // slots.
        ROOT = new TilesLevel(maxLevel + 1);
        LEVELS = new TilesLevel[maxLevel + 1];
        LEVELS[0] = ROOT;
        int index = 0;

        int end = ROOT.end;
        TilesLevel child = ROOT.child;
        while (child != null) {
            index += 1;
            LEVELS[index] = child;
            end = child.end;
            child = child.child;
        }

        maxTiles = end;


        if (App.DEBUG) {
            for (final TilesLevel level : LEVELS) {
                L.debug(level.toString());
            }
        }
    }

    public final int level;
    public final float zoom;
    public final int start;
    public final int end;

    public final TilesLevel parent;
    public final TilesLevel child;

    private TilesLevel(final int maxLevel) {
        level = 0;
        zoom = 1;
        start = 0;
        // The root owns one tile, index 0, since Math.pow(1, 2) is 1.
        end = (int) Math.pow(1, 2);
        parent = null;
        child = new TilesLevel(this, maxLevel - 1);
    }

    private TilesLevel(final TilesLevel parent, final int maxLevel) {
        level = parent.level + 1;
        zoom = 2 * parent.zoom;
        start = parent.end;
        // Each level adds TILE_PARTS.length raised to its level number. With P parts, the ends are
        // 1, 1+P, 1+P+P^2 and 1+P+P^2+P^3.
        end = parent.end + (int) Math.pow(Page.TILE_PARTS.length, level);
        this.parent = parent;
        child = maxLevel > 1 ? new TilesLevel(this, maxLevel - 1) : null;
    }

    /**
     * Returns the deepest level whose zoom does not exceed the argument. For example, zoom 3 gives
     * the zoom 2 level, 4 gives the zoom 4 level, 0.5 gives the root and 10 gives the zoom 8
     * level. NaN fails every comparison and also gets the last level.
     */
    public static TilesLevel forZoom(final float zoom) {
        for (int i = 1; i < LEVELS.length; i++) {
            if (zoom < LEVELS[i].zoom) {
                return LEVELS[i - 1];
            } else if (zoom == LEVELS[i].zoom) {
                return LEVELS[i];
            }
        }
        return LEVELS[LEVELS.length - 1];
    }

    @Override
    public String toString() {
        return "TilesLevel{" +
                "level=" + level +
                ", zoom=" + zoom +
                ", start=" + start +
                ", end=" + end +
                '}';
    }
}
