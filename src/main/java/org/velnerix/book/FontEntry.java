/*
 * Describes one font: face name, numeric type, regular file plus optional bold, italic,
 * bold-italic and ligature-map files, a version and the languages it covers. Entries come from
 * compact JSON keys or plain values, and toJson writes the same keys back. Both constructors
 * derive format from the regular file's extension and fill the language set from langs. getKey
 * joins face, format and version with colons, the same form LigMap.getKey builds, so the two can
 * be compared. The typeface is set only by loadTypeface.
 */
package org.velnerix.book;

import android.graphics.Typeface;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.velnerix.App;

import cyrenor.android.utils.Logger;
import cyrenor.android.utils.UiHandler;

public class FontEntry implements Comparable<FontEntry> {
    public final String face;
    public final int type;
    public final String path;
    public final String bolPath;
    public final String itaPath;
    public final String bolitaPath;
    public final String format;
    public final String version;
    public final String langs;

    private Set<String> languages = new HashSet<>();
    private Typeface typeface;
    public String ligPath;

    public FontEntry(JSONObject json) throws JSONException {
        face = json.getString("f");
        type = json.getInt("t");
        path = json.getString("r");
        bolPath = json.optString("b", null);
        itaPath = json.optString("i", null);
        bolitaPath = json.optString("bi", null);
        ligPath = json.optString("m", null);
        version = json.optString("v", null);
        // Without a fallback, optString gives an empty string for a missing "l", so langs is not
        // null here and the language set then holds just the empty string.
        langs = json.optString("l");
        format = extractFormat(path);
        parseLangs();
    }

    public FontEntry(String face, String path, String version, String langs) {
        this(face, 1, path, version, langs);
    }

    public FontEntry(String face, int type, String path, String version, String langs) {
        this(face, type, path, null, null, null, version, langs);
    }

    public FontEntry(String face, int type, String path, String bolPath, String itaPath,
                     String bolitaPath, String version, String langs) {
        this.face = face;
        this.type = type;
        this.path = path;
        this.bolPath = bolPath;
        this.itaPath = itaPath;
        this.bolitaPath = bolitaPath;
        this.version = version;
        this.format = extractFormat(path);
        this.langs = langs;
        parseLangs();
    }

    private boolean isReadableFile(String ligPath) {
        File file = new File(ligPath);
        return file.exists() && file.canRead();
    }

    private void parseLangs() {
        if (langs == null) {
            return;
        }

        // Splits on single spaces, so "en ru" yields {en, ru}; a string with no space becomes one
        // entry.
        if (langs.contains(" ")) {
            String[] parts = langs.split(" ");
            for (int i = 0; i < parts.length; i++) {
                languages.add(parts[i]);
            }
        } else {
            languages.add(langs);
        }
    }

    /**
     * Takes the text after the last dot of the file name, upper-cased: "/fonts/Serif.ttf" gives
     * "TTF". A null path or a name without a dot gives null, which makes isComplete false.
     */
    private String extractFormat(String path) {
        if (path == null) {
            return null;
        }

        File file = new File(path);
        int dotpos = file.getName().lastIndexOf('.');
        if (dotpos >= 0) {
            return file.getName().substring(dotpos + 1).toUpperCase();
        }

        return null;
    }

    /**
     * Each non-null path must name an existing, readable file; null paths are skipped, so an entry
     * without optional files needs only its regular file.
     */
    public boolean filesExist() {
        if (path != null && !isReadableFile(path)) {
            return false;
        }

        if (bolPath != null && !isReadableFile(bolPath)) {
            return false;
        }

        if (itaPath != null && !isReadableFile(itaPath)) {
            return false;
        }

        if (bolitaPath != null && !isReadableFile(bolitaPath)) {
            return false;
        }

        if (ligPath != null && !isReadableFile(ligPath)) {
            return false;
        }

        return true;
    }

    @Override
    public int compareTo(FontEntry another) {
        if (another == null) {
            return 1;
        }

        return face.compareToIgnoreCase(another.face);
    }

    public void loadTypeface() {
        if (App.DEBUG && UiHandler.isMainThread()) {
            throw new IllegalStateException();
        }

        // Only type 0 fonts get a typeface, and only once, since a non-null typeface skips the
        // work. In debug builds a call on the main thread throws. A font without "en" in its
        // languages, a missing file or a directory leaves typeface null without error.
        if (type == 0 && typeface == null) {
            if (!supportsLang("en")) {
                return;
            }
            if (path == null) {
                if (App.DEBUG) {
                    Logger.debug("Font createTypeface %s", toString());
                    Logger.report(new IllegalStateException(), true);
                }
                return;
            }

            File file = new File(path);
            if (file.exists() && !file.isDirectory()) {
                typeface = Typeface.createFromFile(new File(path));
            }
        }
    }

    public String getKey() {
        return face + ":" + format + ":" + version;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public boolean supportsLang(String lang) {
        return languages.contains(lang);
    }

    public void setLigPath(String ligPath) {
        this.ligPath = ligPath;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject root = new JSONObject();
        root.put("f", face);
        root.put("t", type);
        root.put("v", version);
        root.put("r", path);
        root.put("b", bolPath);
        root.put("i", itaPath);
        root.put("bi", bolitaPath);
        root.put("m", ligPath);
        root.put("l", langs);
        return root;
    }

    /**
     * Complete means a regular file, a version and a recognised extension are all known.
     */
    public boolean isComplete() {
        return path != null && version != null && format != null;
    }

    @Override
    public String toString() {
        return "Font{" +
                "face='" + face + '\'' +
                ", type=" + type +
                ", version='" + version + '\'' +
                ", format='" + format + '\'' +
                ", path='" + path + '\'' +
                ", bolPath='" + bolPath + '\'' +
                ", itaPath='" + itaPath + '\'' +
                ", bolitaPath='" + bolitaPath + '\'' +
                ", ligPath='" + ligPath + '\'' +
                ", langs='" + langs + '\'' +
                '}';
    }
}
