/*
 * Downloads a packed font archive, unpacks it into the fonts directory and publishes the resulting
 * FontEntry. download fetches the archive into the download directory through Downloader; on
 * success installDownloaded unzips it with install, builds a new entry from the file names with
 * createFont, loads its typeface and publishes it; on failure onDownloadFailed publishes the
 * unchanged entry. Both outcomes delete the downloaded archive afterwards.
 */
package org.velnerix.service;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.velnerix.App;
import org.velnerix.book.FontEntry;
import org.velnerix.event.FontRegistry;

import cyrenor.android.utils.L;
import cyrenor.android.utils.UiHandler;

class FontsUtils {

    @SuppressWarnings("ConstantConditions")
    private static FontEntry createFont(FontEntry font, File[] files) {
        final boolean TEST = true && App.DEBUG;
        if (TEST) {
            L.log("FontsUtils createFont");
        }
        File regularFile = null;
        File bold = null;
        File italic = null;
        File boldItalic = null;
        File lmap = null;

        // The branch order matters: "_bolditalic" also contains "_bold", so bold-italic has to be
        // tested before bold or such a file would be taken as bold.
        for (File file : files) {
            if (FontsUtils.isRegularFile(file)) {
                regularFile = file;
            } else if (FontsUtils.isItalicFile(file)) {
                italic = file;
            } else if (FontsUtils.isBoldItalicFile(file)) {
                boldItalic = file;
            } else if (FontsUtils.isBoldFile(file)) {
                bold = file;
            } else if (FontsUtils.isGlyphMapFile(file)) {
                lmap = file;
            }
        }

        FontEntry entry = new FontEntry(font.face, 0,
                regularFile != null ? regularFile.getAbsolutePath() : null,
                bold != null ? bold.getAbsolutePath() : null,
                italic != null ? italic.getAbsolutePath() : null,
                boldItalic != null ? boldItalic.getAbsolutePath() : null,
                font.version,
                font.langs
        );

        if (lmap != null) {
            entry.setLigPath(lmap.getAbsolutePath());
        }

        return entry;
    }

    /**
     * Returns early without downloading when a recent partial file exists, or when the local file
     * cannot be deleted or created; in those last two cases an IllegalStateException goes to
     * L.report instead of being thrown.
     */
    public static void download(final FontEntry font) throws IOException {
        final String wwwpath = "/data/v1/fonts/" + font.path;

        if (App.DEBUG) {
            L.logf("FontsUtils download %s -> %s", font.face, wwwpath);
        }

        File destdir = LibraryPaths.getDownloadDir();

        // The same relative font.path names both the remote resource and the local file.
        final File outPath = new File(destdir, font.path);
        if (outPath.exists()) {
            // a download started less than two minutes ago is still in progress
            long modifiedMillis = outPath.lastModified();
            long ago = System.currentTimeMillis() - modifiedMillis;
            // toMinutes truncates, so a file touched 119 seconds ago counts as 1 minute and is
            // skipped, while one touched 120 seconds ago counts as 2 and is deleted and fetched
            // again.
            long agoMinutes = TimeUnit.MILLISECONDS.toMinutes(ago);
            final int agoLimitMinutes = 2;
            if (agoMinutes < agoLimitMinutes) {
                if (App.DEBUG) {
                    L.warnf("FontsUtils download SKIP %s", wwwpath);
                }
                return;
            } else {
                if (App.DEBUG) {
                    L.warnf("FontsUtils download DEL %s", outPath.getAbsolutePath());
                }

                if (!outPath.delete()) {
                    L.report(new IllegalStateException(), true);
                    return;
                }
            }
        }
        // The empty file is created before the request, so its modification time marks the
        // download as started for any later call.
        if (!outPath.createNewFile()) {
            L.report(new IllegalStateException(), true);
            return;
        }

        if (App.DEBUG) {
            L.debugf("FontsUtils download %s GO", wwwpath);
        }

        // Both callbacks hand the follow-up work to UiHandler.runAsync instead of doing it inside
        // the callback.
        Downloader.download(wwwpath, outPath, () -> {
            if (App.DEBUG) {
                L.debugf("FontsUtils download %s OK", wwwpath);
            }

            UiHandler.runAsync(() -> installDownloaded(font, outPath));
        }, (e) -> {
            if (App.DEBUG) {
                L.warnf("FontsUtils download %s ERR: %s", wwwpath, e.getMessage());
            }
            UiHandler.runAsync(() -> onDownloadFailed(font, outPath));
        });
    }

    /**
     * Gives each temporary directory a distinct suffix within the process, e.g. "font_download0",
     * then "font_download1"; the count starts at zero whenever the class is loaded, so a leftover
     * directory with the same name is emptied and removed first.
     */
    private static final AtomicInteger tempCounter = new AtomicInteger();

    private static File createTempDir() throws IOException {
        final File dest = new File(LibraryPaths.getDownloadDir(), "font_download" + tempCounter.getAndIncrement());

        if (dest.exists()) {
            FileUtils.cleanDirectory(dest);
            dest.delete();
        }

        if (dest.exists()) {
            throw new IllegalStateException();
        }

        if (!dest.mkdir()) {
            throw new IllegalStateException();
        }

        return dest;
    }

    /**
     * Extracts the archive into a fresh temporary directory, then moves each extracted file by
     * name into the fonts directory, replacing any file of the same name, and returns the moved
     * files. The temporary directory is emptied and deleted in the finally block whether or not
     * the moves succeed.
     */
    public static File[] install(File file) throws IOException {
        if (App.DEBUG) {
            L.logf("FontsUtils install %s", file.getAbsolutePath());
        }

        ArrayList<File> outs = new ArrayList<>();
        final File tmp = createTempDir();

        File destdir = LibraryPaths.getFontsDir();
        if (!destdir.exists()) {
            if (App.DEBUG) {
                L.warnf("FontsUtils %s not exists", destdir.getAbsolutePath());
            }
            destdir.mkdir();
        }

        try {

            ZipUtils.unzipToDirectory(file, tmp);

            // unzipToDirectory rejects directory entries, so this list holds only plain files.
            final File[] list = tmp.listFiles();
            if (list == null) {
                throw new IllegalStateException();
            }

            for (File tmpFile : list) {
                File destFile = new File(destdir, tmpFile.getName());
                if (destFile.exists()) {
                    if (App.DEBUG) {
                        L.warnf("FontsUtils %s exists", destFile.getAbsolutePath());
                    }

                    destFile.delete();
                }

                if (App.DEBUG) {
                    L.logf("FontsUtils move %s => %s", tmpFile.getAbsolutePath(), destFile.getAbsolutePath());
                }

                FileUtils.moveFile(tmpFile, destFile);
                outs.add(destFile);
            }

            return outs.toArray(new File[0]);
        } finally {
            FileUtils.cleanDirectory(tmp);
            tmp.delete();
        }
    }

    private static boolean isRegularFile(File f) {
        String name = f.getName();
        return name.contains("_regular") || name.contains("-Regular");
    }

    private static boolean isItalicFile(File f) {
        String name = f.getName();
        return name.contains("_italic") || name.contains("-Italic");
    }

    private static boolean isBoldItalicFile(File f) {
        String name = f.getName();
        return name.contains("_bolditalic") || name.contains("-BoldItalic");
    }

    private static boolean isBoldFile(File f) {
        String name = f.getName();
        return name.contains("_bold") || name.contains("-Bold");
    }

    private static boolean isGlyphMapFile(File f) {
        String name = f.getName();
        // All three conditions must hold, e.g. a name ending in ".lmap" that lacks "0x" is not
        // taken as a glyph map.
        return name.endsWith(".lmap") && name.contains("-") && name.contains("0x");
    }

    /**
     * As in installDownloaded, the unchanged entry is published on failure; the partly written
     * archive is then deleted even if publishing throws.
     */
    private static void onDownloadFailed(FontEntry font, File outPath) {
        try {
            FontRegistry.publish(font);
        } finally {
            if (outPath.exists()) {
                if (!outPath.delete()) {
                    L.report(new IllegalStateException(), true);
                }
            }
        }
    }

    /**
     * The packed archive is removed whatever the outcome. Only IOException is reported here, and
     * the original entry is published so listeners stop waiting; other exceptions propagate after
     * the cleanup.
     */
    private static void installDownloaded(FontEntry font, File packedFontFile) {
        try {
            File[] fontFiles = install(packedFontFile);
            FontEntry font2 = createFont(font, fontFiles);
            font2.loadTypeface();
            FontRegistry.publish(font2);
        } catch (IOException e) {
            L.report(e, true);
            FontRegistry.publish(font);
        } finally {
            if (packedFontFile.exists()) {
                if (!packedFontFile.delete()) {
                    L.report(new IllegalStateException(), true);
                }
            }
        }
    }
}
