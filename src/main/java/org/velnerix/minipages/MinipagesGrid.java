/*
 * Shows every page of the document as a thumbnail in a grid inside a dialog. show builds the
 * adapter, a RecyclerView whose column count comes from MinipageLayouts, and the dialog. Each bind
 * queues a render on the RenderQueue, copies the result into an Android Bitmap off the UI thread,
 * then posts it back. Views are recycled, so each image is tagged with its position and a late
 * render lands only if the tag still matches. Tapping a thumbnail turns the reader to that page
 * and closes the dialog.
 */
package org.velnerix.minipages;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.velnerix.jni.JniBitmap;
import org.velnerix.read.Document;
import org.velnerix.read.PageView;
import org.velnerix.read.ReadActivity;
import org.velnerix.render.PageRenderer;
import org.velnerix.render.tasks.RenderQueue;

import cyrenor.android.utils.Size;
import cyrenor.android.utils.UiHandler;
import cyrenor.android.utils.io.CyrenorFileUtils;

/**
 * The page-thumbnail grid: every page's mini (rendered on the render thread, kept by
 * MiniPageCache) in a dialog; a tap turns the reader to that page.
 */
public class MinipagesGrid extends RecyclerView.Adapter<MinipagesGrid.Holder> {
    private final ReadActivity activity;
    private final Document doc;
    private final PageRenderer renderer;
    private final RenderQueue queue;
    /**
     * Set by show only after the adapter is attached; the click listeners read it, so taps rely on
     * show having finished.
     */
    private Dialog dialog;

    static class Holder extends RecyclerView.ViewHolder {
        final MinipageImage image;

        Holder(MinipageImage image) {
            super(image);
            this.image = image;
        }
    }

    private MinipagesGrid(ReadActivity activity, Document doc, PageRenderer renderer, RenderQueue queue) {
        this.activity = activity;
        this.doc = doc;
        this.renderer = renderer;
        this.queue = queue;
    }

    public static void show(ReadActivity activity, Document doc, PageRenderer renderer, RenderQueue queue, Size display) {
        final MinipagesGrid grid = new MinipagesGrid(activity, doc, renderer, queue);
        final RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new GridLayoutManager(activity, MinipageLayouts.columnCount(display)));
        list.setAdapter(grid);
        grid.dialog = new AlertDialog.Builder(activity).setView(list).show();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        final MinipageImage image = new MinipageImage(activity, null);
        image.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setPadding(8, 8, 8, 8);
        return new Holder(image);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final PageView page = doc.views[position];
        final MinipageImage image = holder.image;
        // Height over width, e.g. a 600×800 page gives 1.333, so each cell takes the page's shape
        // before its bitmap exists.
        image.setAspectRatio(page.getSize().getHeight() / (float) page.getSize().getWidth());
        // Clears whatever a recycled view last showed, so an old page never appears while the new
        // one renders.
        image.setImageBitmap(null);
        // Marks which position this view is bound to now; the render callback compares against it.
        image.setTag(position);
        image.setOnClickListener(v -> {
            activity.jumpToPage(position);
            dialog.dismiss();
        });
        // Rendering and the pixel copy run on the queue, off the UI thread; a null render leaves
        // the cell blank.
        queue.execute(() -> {
            final JniBitmap mini = renderer.renderTileBitmap(page, page.mini, 1f);
            if (mini == null) {
                return;
            }
            final Bitmap bitmap = Bitmap.createBitmap(mini.getWidth(), mini.getHeight(), Bitmap.Config.ARGB_8888);
            // The buffer is rewound so copyPixelsFromBuffer reads from the first pixel; the
            // ARGB_8888 bitmap needs width×height×4 bytes from it.
            mini.getBuffer().rewind();
            bitmap.copyPixelsFromBuffer(mini.getBuffer());
            // The native bitmap is closed once its pixels are copied; the Android Bitmap holds its
            // own copy.
            CyrenorFileUtils.closeQuietly(mini);
            UiHandler.runOnUi(() -> {
                // If the view was rebound while this render ran, its tag no longer equals position
                // and the result is dropped, e.g. a render for page 3 arriving after the view
                // shows page 40.
                if (Integer.valueOf(position).equals(image.getTag())) {
                    image.setImageBitmap(bitmap);
                }
            });
        });
    }

    @Override
    public int getItemCount() {
        // One cell per page; onBindViewHolder indexes doc.views by position, so this count must
        // not exceed that array's length.
        return doc.count;
    }
}
