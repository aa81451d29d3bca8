/*
 * Binds a cover to a card. A cache hit is shown at once. Otherwise a grey placeholder goes up, a
 * background task decodes the cover scaled to the card size, and the UI thread stores the bitmap
 * in the cache and shows it only if the view is still bound to the same document. The docId field
 * is what lets a recycled view drop a late result.
 */
package org.velnerix.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.collection.LruCache;

import java.io.File;

import org.velnerix.book.Book;
import org.velnerix.service.LibraryPaths;

import cyrenor.android.utils.CyrenorUtils;
import cyrenor.android.utils.UiHandler;

/**
 * A document card's cover: the doc's cover file, decoded off the main thread and kept in the
 * list's thumbnail cache; a plain grey box while there is none.
 */
public class DocThumbView extends AppCompatImageView {
    /** Large cards (bigger texts and covers) on large screens; read by every DocCard. */
    public static boolean largeCards = CyrenorUtils.isLargeScreen;

    private static final int PLACEHOLDER_COLOR = 0xFFE0E0E0;
    /**
     * The doc last bound; compared on the UI thread to discard bitmaps decoded for an earlier doc.
     */
    private long docId;

    public DocThumbView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void bind(final Book doc, final LruCache<Long, Bitmap> cache) {
        final long id = doc.getId();
        docId = id;
        final Bitmap cached = cache == null ? null : cache.get(id);
        if (cached != null) {
            setImageBitmap(cached);
            return;
        }
        setImageDrawable(new ColorDrawable(PLACEHOLDER_COLOR));

        final File file = LibraryPaths.getCoverImage(id);
        // Target height in pixels: 160 dp for large cards, 120 dp otherwise.
        final int size = CyrenorUtils.dpToPx(largeCards ? 160 : 120);
        UiHandler.runInBackground(() -> {
            final Bitmap bitmap = decode(file, size);
            // A missing or unreadable cover caches nothing, so the placeholder stays and the next
            // bind tries again.
            if (bitmap == null) {
                return;
            }
            UiHandler.post(() -> {
                if (cache != null) {
                    cache.put(id, bitmap);
                }
                if (docId == id) {
                    setImageBitmap(bitmap);
                }
            });
        });
    }

    /**
     * Decodes the file scaled down by powers of two until its height is at most twice size; null
     * when the file is missing or not an image.
     */
    private static Bitmap decode(File file, int size) {
        if (file == null || !file.exists()) {
            return null;
        }
        final BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), opts);
        // With inJustDecodeBounds set, decodeFile only fills the size fields; a height of zero or
        // less means the file could not be read as an image.
        if (opts.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        // Example: height 1000 and size 240 give sample 2 (500 ≥ 240), then 4 (250 ≥ 240), then
        // stop at 125, so the bitmap decodes about 250 pixels tall. Images shorter than twice size
        // keep sample 1.
        while (opts.outHeight / (sample * 2) >= size) {
            sample *= 2;
        }
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = sample;
        return BitmapFactory.decodeFile(file.getPath(), opts);
    }
}
