/*
 * Runs every render of an open document on one single-thread executor, so tasks finish in
 * submission order and never overlap, and serves as their RenderHost. submitTiles queues the
 * minis, then the tiles, then the prefetch pages, and flags each page current before its
 * RenderTileTask is queued. execute lets other work wait behind the renders already queued.
 */
package org.velnerix.render.tasks;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.velnerix.read.Document;
import org.velnerix.read.Page;
import org.velnerix.render.PageRenderer;

/**
 * The render task executor of an open document: one background thread renders the submitted
 * minis, then tiles, then prefetched minis, in that order.
 */
public class RenderQueue implements RenderHost {
    private final PageRenderer renderer;
    private final EventBus bus;
    /**
     * One thread only: work runs one job at a time, so queue order is run order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public RenderQueue(PageRenderer renderer, EventBus bus) {
        this.renderer = renderer;
        this.bus = bus;
    }

    @Override
    public PageRenderer getRenderer() {
        return renderer;
    }

    @Override
    public EventBus getEventBus() {
        return bus;
    }

    public void submitTiles(Document document, List<Page> minis, List<Page> tiles, List<Page> prefetch, float zoom) {
        submit(document, minis, zoom);
        submit(document, tiles, zoom);
        submit(document, prefetch, zoom);
    }

    private void submit(Document document, List<Page> pages, float zoom) {
        for (Page page : pages) {
            // The flag is set before the task is queued, so the task sees it when it runs;
            // RenderTask.markDone clears it again.
            page.current = true;
            executor.execute(new RenderTileTask(this, document, page, zoom));
        }
    }

    /** Runs job on the render thread, after the renders submitted before it. */
    public void execute(Runnable job) {
        executor.execute(job);
    }

    /** Drops the tasks not started yet; the one running finishes. */
    public void shutdown() {
        executor.shutdownNow();
    }
}
