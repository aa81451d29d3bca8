/*
 * Keeps one process-wide map from font face to FontEntry. The map is filled lazily by the first
 * call that needs it and is afterwards changed only by publish. load reads the bundled catalogue
 * first and then overlays the installed list from preferences, so an installed font takes the
 * catalogue's slot for the same face. save writes back only the type 0 entries. All map access is
 * guarded by the class monitor, and instances exist only as the sticky event that publish posts.
 */
package org.velnerix.event;

import android.content.SharedPreferences;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.velnerix.R;
import org.velnerix.book.FontEntry;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cyrenor.android.utils.CyrenorUtils;
import cyrenor.android.utils.L;
import de.greenrobot.event.EventBus;

/**
 * The fonts the reader offers: the catalogue of downloadable font packs (res/raw/fonts.json,
 * type 1) with the installed fonts (type 0, kept as JSON in the SharedPreferences "fonts") in
 * their place. publish takes a font back from FontsUtils (installed, or unchanged after a failed
 * download) and posts a sticky FontRegistry, so the reader's font setting can show it; font tells
 * which font was published.
 */
public class FontRegistry {
    public final FontEntry font;

    /**
     * Ordered by the first appearance of each face. Putting a face that is already present
     * replaces its value but keeps its position.
     */
    private static final Map<String, FontEntry> entries = new LinkedHashMap<>();
    /**
     * Set before reading, so a read that fails is not tried again, and any entries added before
     * the error stay in the map.
     */
    private static boolean loaded;

    private FontRegistry(FontEntry font) {
        this.font = font;
    }

    /** The SharedPreferences "fonts", which also hold the reader's chosen face (FontsManager). */
    public static SharedPreferences store() {
        // Mode 0 is Context.MODE_PRIVATE.
        return CyrenorUtils.appContext.getSharedPreferences("fonts", 0);
    }

    private static void load() {
        if (loaded) {
            return;
        }
        loaded = true;
        // try-with-resources closes the raw stream even when parsing throws.
        try (InputStream in = CyrenorUtils.appContext.getResources().openRawResource(R.raw.fonts)) {
            final JSONArray catalogue = new JSONArray(IOUtils.toString(in, StandardCharsets.UTF_8));
            for (int i = 0; i < catalogue.length(); i++) {
                final FontEntry entry = new FontEntry(catalogue.getJSONObject(i));
                entries.put(entry.face, entry);
            }
            // An absent key parses as an empty array, so a first run has only the catalogue.
            final JSONArray installed = new JSONArray(store().getString("installed", "[]"));
            for (int i = 0; i < installed.length(); i++) {
                final FontEntry entry = new FontEntry(installed.getJSONObject(i));
                // An installed entry whose files are gone is skipped, and the catalogue entry for
                // that face stays. The next save then drops it from preferences.
                if (isInstalled(entry)) {
                    entries.put(entry.face, entry);
                }
            }
        } catch (IOException | JSONException e) {
            L.error(e);
        }
    }

    private static void save() throws JSONException {
        final JSONArray installed = new JSONArray();
        for (FontEntry entry : entries.values()) {
            // Catalogue entries are not stored; every load reads them again from the raw resource.
            if (entry.type == 0) {
                installed.put(entry.toJson());
            }
        }
        // apply writes asynchronously; the in-memory map is already current.
        store().edit().putString("installed", installed.toString()).apply();
    }

    /** Type 0 (installed) with all its files in place. */
    public static boolean isInstalled(FontEntry font) {
        return font.type == 0 && font.filesExist();
    }

    /** An installed font replaces the catalogue's entry of its face and is kept. */
    public static void publish(FontEntry font) {
        // Locks the same monitor as the static synchronized methods, so load and the map update
        // cannot interleave with getFonts or find.
        synchronized (FontRegistry.class) {
            load();
            // A font that is not installed, e.g. after a failed download, leaves the map unchanged
            // but is still posted below.
            if (isInstalled(font)) {
                entries.put(font.face, font);
                try {
                    save();
                } catch (JSONException e) {
                    L.error(e);
                }
            }
        }
        // Posted outside the lock. As a sticky event, the latest one stays on the bus for
        // subscribers that register later.
        EventBus.getDefault().postSticky(new FontRegistry(font));
    }

    /** Every font, sorted by face. */
    public static synchronized List<FontEntry> getFonts() {
        load();
        // Copied, so callers can reorder or change the list without touching the map; the order
        // comes from FontEntry's own comparison.
        final List<FontEntry> fonts = new ArrayList<>(entries.values());
        Collections.sort(fonts);
        return fonts;
    }

    public static synchronized List<FontEntry> getInstalled() {
        final List<FontEntry> fonts = new ArrayList<>();
        // getFonts runs load and re-enters the class lock, which Java monitors allow.
        for (FontEntry entry : getFonts()) {
            if (isInstalled(entry)) {
                fonts.add(entry);
            }
        }
        return fonts;
    }

    /** The font of this face, or null. */
    public static synchronized FontEntry find(String face) {
        load();
        // Gives null for an unknown face, and also for a face that a failed load never reached.
        return entries.get(face);
    }
}
