/*
 * Keeps the chosen face in the "fonts" preferences, starts its download through FontsUtils when
 * the registry knows the face but it is not installed, and passes the installed fonts to JniDoc.
 * applyFonts reads both the preference and the installed list at the moment it runs. A font chosen
 * but still downloading is therefore not given to the engine until a later call.
 */
package org.velnerix.service;

import org.velnerix.book.FontEntry;
import org.velnerix.book.LigMap;
import org.velnerix.event.FontRegistry;
import org.velnerix.jni.JniDoc;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;


/**
 * The reader's font: the face chosen in the font setting (SharedPreferences "fonts", key "face"),
 * the download of a chosen font that is not installed yet, and the hand-over of the installed
 * fonts to the engine.
 */
public class FontsManager {

    /** The chosen face, or null for the engine's own font. */
    public static String getFontFace() {
        return FontRegistry.store().getString("face", null);
    }

    /**
     * Chooses the reader's font. A font that is not installed is downloaded and installed first
     * (FontRegistry publishes it when that is done or failed).
     */
    public static void chooseFont(String face) throws IOException {
        // The face is saved before anything else, so the choice stands even if the face is unknown
        // to the registry or its download fails. apply writes asynchronously, but the in-memory
        // preference is updated at once.
        FontRegistry.store().edit().putString("face", face).apply();
        final FontEntry font = FontRegistry.find(face);
        if (font != null && !FontRegistry.isInstalled(font)) {
            FontsUtils.download(font);
        }
    }

    /**
     * Gives the installed fonts (the chosen one first) to the engine: their files, then to the
     * open document core the font config (style count and key of each font) and the lig maps.
     */
    public static void applyFonts(int core) {
        final List<FontEntry> fonts = new ArrayList<>(FontRegistry.getInstalled());
        final String face = getFontFace();
        // The matching entry is moved to the front; e.g. [A, B, C] with face C becomes [C, A, B].
        // With no face stored, equals(null) is false and the order stays as installed.
        for (int i = 0; i < fonts.size(); i++) {
            if (fonts.get(i).face.equals(face)) {
                fonts.add(0, fonts.remove(i));
            }
        }

        final StringBuilder families = new StringBuilder();
        final StringBuilder list = new StringBuilder();
        final String[] keys = new String[fonts.size()];
        final int[] sizes = new int[fonts.size()];
        // For each font, families gets one line and list gets one line per non-null style file, in
        // regular, bold, italic, bold-italic order. sizes[i] counts those lines (1 to 4), so a
        // font with regular and bold files has sizes[i] = 2. keys, sizes and families share the
        // same order.
        for (int i = 0; i < fonts.size(); i++) {
            final FontEntry font = fonts.get(i);
            keys[i] = font.getKey();
            families.append(font.face).append('\n');
            for (String path : new String[]{font.path, font.bolPath, font.itaPath, font.bolitaPath}) {
                if (path != null) {
                    list.append(path).append('\n');
                    sizes[i]++;
                }
            }
        }

        final String fontsDir = LibraryPaths.getFontsDir().getAbsolutePath();
        JniDoc.installFonts(fontsDir, fontsDir, families.toString(), list.toString(), keys);
        JniDoc.setFontsConfig(core, sizes, keys);
        // Only fonts with a lig file get a lig map; it is read from that file and set on the same
        // core.
        for (FontEntry font : fonts) {
            if (font.ligPath != null) {
                final LigMap lig = new LigMap(new File(font.ligPath));
                JniDoc.setFontLigmap(core, lig.type, lig.face, lig.path);
            }
        }
    }
}
