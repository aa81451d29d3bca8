/*
 * Persists each document's page sizes and three sets of per-page crop rectangles (full, right,
 * left) as one JSON object. The JSON is stored as a zip entry named "sc" inside a file called
 * "structs" under the cache directory given to the constructor. The constructor fixes the file
 * location and calls load at once, which fills the caller's PageSizes and CropRects; save later
 * writes the same objects back. A null directory disables both load and save. Errors are logged
 * rather than thrown, so callers keep whatever was filled before a failure.
 */
package org.velnerix.docs.cache;

import android.graphics.RectF;
import android.util.SparseArray;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.velnerix.App;
import org.velnerix.minipages.MiniPageCache;
import org.velnerix.service.LibraryPaths;

import cyrenor.android.utils.L;
import cyrenor.android.utils.Size;
import cyrenor.android.utils.StringUtils;
import cyrenor.android.utils.io.CyrenorFileUtils;

public class DocStructsCache {

    private static final L LOG = new L(DocStructsCache.class.getSimpleName());
    /**
     * Null when the constructor got a null directory; load and save both return early in that
     * case.
     */
    private final File structsFile;

    public DocStructsCache(File file, PageSizes sizes, CropRects crops) {
        if (file != null) {
            structsFile = new File(file, "structs");
        } else {
            structsFile = null;
        }

        // Loading here means the caller's sizes and crops are filled as soon as the cache object
        // exists, before any save.
        load(sizes, crops);
    }

    /**
     * Each element holds a page number "i" and edges l, t, r, b, and the rect is stored under its
     * page number. For example {"i":3,"l":0.1,"t":0,"r":0.9,"b":1} becomes out.put(3, RectF(0.1,
     * 0, 0.9, 1)). A repeated page number overwrites the earlier rect, and entries already in out
     * for other pages are kept.
     */
    private void loadRects(JSONArray crops, SparseArray<RectF> out) throws JSONException {
        for (int i = 0; i < crops.length(); i++) {
            JSONObject rj = crops.getJSONObject(i);
            int n = rj.getInt("i");

            float l = (float) rj.getDouble("l");
            float t = (float) rj.getDouble("t");
            float r = (float) rj.getDouble("r");
            float b = (float) rj.getDouble("b");

            RectF rectf = new RectF(l, t, r, b);
            out.put(n, rectf);
        }

        if (App.DEBUG) {
            LOG.debugFormat("load crops %d", crops.length());
        }

    }

    /**
     * The array position is the page index, so JSON element 0 becomes ret[0]. A missing "w" or "h"
     * throws JSONException, which ends the whole load.
     */
    private Size[] loadSizes(JSONArray sizes) throws JSONException {
        int count = sizes.length();
        Size[] ret = new Size[count];

        for (int i = 0; i < count; i++) {
            JSONObject sizej = sizes.getJSONObject(i);
            ret[i] = new Size(sizej.getInt("w"), sizej.getInt("h"));
        }

        if (App.DEBUG) {
            LOG.debugFormat("load sizes %d", sizes.length());
        }
        return ret;
    }

    /**
     * Resets the mini page cache only when the library cache directory is missing; an existing
     * directory leaves it untouched.
     */
    public static void onActivityCreate() {
        File cachedir = LibraryPaths.getCacheDir();
        if (!cachedir.exists()) {
            if (App.DEBUG) {
                L.warn("DocStructsCache onActivityCreate cache not exists");
            }

            MiniPageCache.reset();
        }
    }

    /**
     * SparseArray iterates keys in ascending order, so pages are listed by increasing page number
     * whatever the insertion order. This is the inverse of loadRects.
     */
    private JSONArray rectsToJson(SparseArray<RectF> crops) throws JSONException {
        JSONArray ret = new JSONArray();

        for (int i = 0; i < crops.size(); i++) {

            JSONObject rj = new JSONObject();
            int pageno = crops.keyAt(i);

            RectF rectF = crops.valueAt(i);

            rj.put("i", pageno);
            rj.put("l", rectF.left);
            rj.put("r", rectF.right);
            rj.put("t", rectF.top);
            rj.put("b", rectF.bottom);

            ret.put(rj);
        }

        return ret;
    }

    /**
     * Sizes are written in array order without page numbers, so loadSizes relies on position alone
     * to restore each page index.
     */
    private JSONArray sizesToJson(Size[] sizes) throws JSONException {
        JSONArray ret = new JSONArray();
        for (Size size : sizes) {
            JSONObject sizej = new JSONObject();
            sizej.put("w", size.getWidth());
            sizej.put("h", size.getHeight());
            ret.put(sizej);
        }

        return ret;
    }

    /**
     * @param pageSizes out page sizes
     * @param pageCrops out crop rect for each page
     */
    public void load(PageSizes pageSizes, CropRects pageCrops) {
        // A missing file leaves the outputs untouched.
        if (structsFile == null || !structsFile.exists()) {
            return;
        }

        ZipFile zipFile = null;

        try {
            zipFile = new ZipFile(structsFile);
            ZipEntry zipEntry = zipFile.getEntry("sc");
            // A file without the "sc" entry is treated the same as having no cache.
            if (zipEntry == null) {
                return;
            }

            InputStream inputStream = zipFile.getInputStream(zipEntry);

            // The entry is read fully into memory because JSONObject needs the whole text.
            // toString decodes with the platform default charset, which matches getBytes in save.
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                result.write(buffer, 0, length);
            }
            String jsonString = result.toString();
            JSONObject structJson = new JSONObject(jsonString);

            JSONArray sizes = structJson.getJSONArray("s");
            // Sizes are set before the crops are parsed, so a bad crop array still leaves the
            // loaded sizes in place, marked fresh.
            pageSizes.setSizes(loadSizes(sizes));

            JSONArray crops = structJson.getJSONArray("cf");
            loadRects(crops, pageCrops.cropFull);

            JSONArray cropr = structJson.getJSONArray("cr");
            loadRects(cropr, pageCrops.cropRight);

            JSONArray cropl = structJson.getJSONArray("cl");
            loadRects(cropl, pageCrops.cropLeft);

            inputStream.close();

        } catch (Throwable t) {
            L.error(t);
        } finally {
            // The finally block closes the ZipFile on every path, including the early return when
            // the entry is missing.
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    L.error(e);
                }
            }
        }
    }

    /**
     * Nothing is written until page sizes exist; the crop arrays are written even when all three
     * are empty.
     */
    public void save(PageSizes pageSizes, CropRects crops) {
        Size[] sizes = pageSizes.getSizes();
        if (structsFile == null || sizes == null) {
            return;
        }

        ZipOutputStream zos = null;

        try {
            if (!structsFile.exists()) {
                // mkdirs() returns false when the directory is already there
                File parent = structsFile.getParentFile();
                // If the directory already exists, mkdirs is skipped; createNewFile runs only once
                // the directory is available.
                boolean created = (parent.isDirectory() || parent.mkdirs()) &&
                        structsFile.createNewFile();

                if (!created) {
                    throw new IllegalStateException("createNewFile fail");
                }
            }

            JSONObject docJson = new JSONObject();

            JSONArray sizesJson = sizesToJson(sizes);
            docJson.put("s", sizesJson);

            JSONArray cropfJson = rectsToJson(crops.cropFull);
            docJson.put("cf", cropfJson);

            JSONArray cropRightJson = rectsToJson(crops.cropRight);
            docJson.put("cr", cropRightJson);

            JSONArray cropLeftJson = rectsToJson(crops.cropLeft);
            docJson.put("cl", cropLeftJson);

            // Opening the existing file for output replaces its earlier zip content with a single
            // "sc" entry.
            zos = new ZipOutputStream(CyrenorFileUtils.openBufferedOutputStream(structsFile));
            ZipEntry ze = new ZipEntry("sc");
            zos.putNextEntry(ze);
            byte[] bytes = docJson.toString().getBytes();
            zos.write(bytes, 0, bytes.length);

            if (App.DEBUG) {
                LOG.debugFormat("save raw size: %s KiB", StringUtils.formatKib(bytes.length, 1));
            }

        } catch (Throwable t) {
            L.error(t);
        } finally {
            // Closing the zip stream finishes the archive, and the file is a readable zip only
            // after this close.
            CyrenorFileUtils.closeQuietly(zos);
        }

        // This runs after the finally block, so it reports the file's length on disk even when
        // writing failed.
        if (App.DEBUG) {
            LOG.debugFormat("save zip size: %s KiB", StringUtils.formatKib(structsFile.length(), 1));
        }

    }
}
