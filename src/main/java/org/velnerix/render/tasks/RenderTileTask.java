/*
 * Renders one tile of a page at a fixed zoom and reports the result on the host's event bus. run
 * gives up when the renderer now holds another document or the tile is no longer current. If
 * rendering yields no bitmap, it posts a placeholder event. Otherwise it posts the tile if the
 * tile is still current or visible. afterRender runs for every bitmap produced, whether or not it
 * was sent.
 */
package org.velnerix.render.tasks;

import de.greenrobot.event.EventBus;

import org.velnerix.App;
import org.velnerix.jni.JniBitmap;
import org.velnerix.read.Document;
import org.velnerix.read.Page;
import org.velnerix.render.PageRenderer;
import org.velnerix.render.events.TileRenderEvent;

import cyrenor.android.utils.L;

class RenderTileTask extends RenderTask {

    /**
     * The zoom captured when the task was created and used for this render.
     */
    private final float zoom;

    public RenderTileTask(RenderHost host, Document document, Page page,
                          float zoom) {
        super(host, document, page);
        this.zoom = zoom;
    }

    @Override
    protected JniBitmap renderTile(PageRenderer renderer, float zoom) {
        return renderer.renderTileBitmap(page, tile, zoom);
    }

    @Override
    protected JniBitmap renderTileFast(PageRenderer renderer, float zoom) {
        return renderer.renderTileBitmap(page, tile, zoom);
    }

    @Override
    public void run() {
        PageRenderer renderer = host.getRenderer();
        EventBus bus = host.getEventBus();

        // A different document in the renderer drops the tile without posting anything.
        if (document == null || document != renderer.getDocument()) {
            return;
        }

        // Checking before rendering avoids work on a tile that was replaced while the task waited.
        if (!tile.current) {
            if (App.DEBUG) {
                L.debugf("RenderTileTask page=%d tile=%d old", page.number, tile.index);
            }

            return;
        }

        if (App.DEBUG) {
            L.debugf("RenderTileTask page=%d tile=%d zoom=%f", page.number, tile.index, zoom);
        }

        JniBitmap bitmap = renderBitmap(zoom);
        // A null bitmap posts a placeholder so subscribers still get a result, and afterRender is
        // skipped.
        if (null == bitmap) {
            if (App.DEBUG) {
                L.debugf("RenderTileTask page.broken %d", page.number);
            }
            /* Send a placeholder if broken */
            TileRenderEvent placeholder = new TileRenderEvent(document, tile);
            bus.post(placeholder);
            return;
        }

        // if page and tile still relevant
        if (tile.current) {
            // The tile is checked again because it may have gone stale during rendering; only a
            // still-current tile is marked done.
            markDone();
            sendTile(document, tile, bitmap);
        } else if (isVisible()) {
            if (App.DEBUG) {
                L.debugf("RenderTileTask page=%d tile=%d send visible", page.number, tile.index);
            }
            // render to this tile if it's visible
            sendTile(document, tile, bitmap);
        } else {
            if (App.DEBUG) {
                L.debugf("RenderTileTask page=%d tile=%d skip", page.number, tile.index);
            }
        }

        // Runs for every non-null bitmap, including ones that were skipped rather than sent.
        afterRender(page, bitmap, document.config, zoom);
    }
}
