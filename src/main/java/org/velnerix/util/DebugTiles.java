/*
 * Runs as a check after a page draw: it counts the decoded tiles and logs a warning only for a
 * page that was not drawn and is not blank but held some decoded image.
 */
package org.velnerix.util;

import org.velnerix.read.Page;
import org.velnerix.read.PageView;

import cyrenor.android.utils.L;

/**
 * Debug-build check after a page is drawn: a page that drew nothing although an image of it was
 * decoded points at a tile geometry or fallback fault, and is logged with what it held.
 */
public class DebugTiles {
    public static void check(PageView page, boolean fixedFlag, boolean drawn) {
        if (drawn || page.blank) {
            return;
        }
        int decoded = 0;
        for (Page tile : page.tiles) {
            if (tile != null && tile.isDecoded()) {
                decoded++;
            }
        }
        // The main image's state is logged but does not trigger the warning: an undrawn page with
        // two decoded tiles warns, while one with only main decoded stays silent.
        if (decoded > 0 || page.mini.isDecoded()) {
            L.warnf("DebugTiles page %d not drawn: fixed %b, main %b, mini %b, decoded tiles %d",
                    page.index, fixedFlag, page.main.isDecoded(), page.mini.isDecoded(), decoded);
        }
    }
}
