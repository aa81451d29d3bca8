/*
 * Static helpers for zip archives: creating an archive from one file or several, extracting every
 * entry into a directory, extracting only the first entry into a given file, reading one entry as
 * text and writing a text into a one-entry archive. The extracting methods check that each entry
 * name resolves inside the target directory before writing. Methods declaring IOException throw;
 * readZipEntry and writeTextToZip pass errors to L.error and return null or false instead.
 */
package org.velnerix.service;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.velnerix.App;

import cyrenor.android.utils.L;
import cyrenor.android.utils.StringUtils;
import cyrenor.android.utils.io.CyrenorFileUtils;

public class ZipUtils {

    /**
     * Stores the file's bytes under the given entry name, which need not match the file's own
     * name.
     */
    public static void zipSingleFile(File file, String name, File out) throws IOException {
        if (App.DEBUG) {
            L.log("ZipUtils create " + out.getAbsolutePath());
        }

        FileOutputStream fileOutputStream = new FileOutputStream(out);
        ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(fileOutputStream));
        FileInputStream fileInputStream = null;

        try {
            final int BUFFER = 1024;
            byte data[] = new byte[BUFFER];

            fileInputStream = new FileInputStream(file.getPath());
            BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream, BUFFER);
            ZipEntry entry = new ZipEntry(name);
            zipOutputStream.putNextEntry(entry);

            int count;
            while ((count = bufferedInputStream.read(data)) != -1) {
                zipOutputStream.write(data, 0, count);
            }

            bufferedInputStream.close();
            fileInputStream.close();
        } finally {
            CyrenorFileUtils.closeQuietly(fileInputStream);
            // Closing the zip stream writes the archive's central directory; the file stream is
            // closed after it.
            zipOutputStream.close();
            fileOutputStream.close();
        }
    }

    /**
     * Each file is stored under the part of its path after the last "/", e.g. "/a/b/font.ttf"
     * becomes "font.ttf", so two files with the same base name give duplicate entry names, which
     * ZipOutputStream rejects with a ZipException. A path without "/" is used whole, since
     * lastIndexOf returns -1.
     */
    public static void zipFiles(File[] files, File out) throws IOException {
        if (App.DEBUG) {
            L.log("ZipUtils create " + out.getAbsolutePath());
        }

        final int BUFFER = 1024;

        FileOutputStream fileOutputStream = new FileOutputStream(out);
        ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(fileOutputStream));
        BufferedInputStream bufferedInputStream = null;

        try {
            byte data[] = new byte[BUFFER];

            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                final String path = file.getPath();
                if (App.DEBUG) {
                    L.log("add: " + path);
                }

                FileInputStream fileInputStream = new FileInputStream(path);
                bufferedInputStream = new BufferedInputStream(fileInputStream, BUFFER);

                String name = path.substring(path.lastIndexOf("/") + 1);

                if (App.DEBUG) {
                    L.log("name: " + name);
                }

                ZipEntry entry = new ZipEntry(name);

                zipOutputStream.putNextEntry(entry);
                int count;
                while ((count = bufferedInputStream.read(data)) != -1) {
                    zipOutputStream.write(data, 0, count);
                }

                // Closed per file; if copying throws, the finally block closes the stream of the
                // file being copied.
                bufferedInputStream.close();
            }
        } finally {
            CyrenorFileUtils.closeQuietly(bufferedInputStream);
            zipOutputStream.close();
            fileOutputStream.close();
        }
    }

    /**
     * Extracts a flat archive: every entry is written directly under destination, a directory
     * entry throws IllegalStateException, and an entry whose name includes a subdirectory fails
     * with FileNotFoundException unless that subdirectory already exists. Files extracted before a
     * failing entry remain.
     */
    public static void unzipToDirectory(File zip, File destination) throws IOException {
        if (App.DEBUG) {
            L.debugf("ZipUtils extract %s -> %s", zip.getAbsolutePath(), destination.getAbsolutePath());
        }

        final int BUFFER = 1024;

        FileInputStream fileInputStream = new FileInputStream(zip);
        ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(fileInputStream));
        FileOutputStream fileOutputStream = null;
        try {
            ZipEntry entry;
            String entryName;
            byte data[] = new byte[BUFFER];
            int count;

            while ((entry = zipInputStream.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    throw new IllegalStateException();
                }

                entryName = entry.getName();

                String canonicalPath = destination.getCanonicalPath();
                File target = new File(canonicalPath, entryName);
                String path = target.getCanonicalPath();

                // the entry must resolve to a file inside the destination directory
                if (!path.startsWith(canonicalPath + File.separator)) {
                    if (App.DEBUG) {
                        L.warnf("ZipUtils canonicalPath=%s destPath=%s", path, canonicalPath);
                    }
                    throw new SecurityException();
                }

                // An existing file of the same name is overwritten.
                fileOutputStream = new FileOutputStream(target);
                while ((count = zipInputStream.read(data)) != -1) {
                    fileOutputStream.write(data, 0, count);
                }

                if (App.DEBUG) {
                    L.log("save: " + target.getName());
                }

                fileOutputStream.close();
                zipInputStream.closeEntry();
            }

        } finally {
            CyrenorFileUtils.closeQuietly(fileOutputStream);
            zipInputStream.close();
            fileInputStream.close();
        }
    }

    /**
     * Reads one entry by name through ZipFile's index and decodes it with the platform default
     * charset. Returns null when the archive is null, missing or unreadable, when the entry is
     * absent, or when anything throws, which goes to L.error; the ZipFile is closed in every case.
     */
    public static String readZipEntry(File zip, String entryName) {
        if (zip == null || !zip.exists() || !zip.canRead()) {
            return null;
        }

        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(zip);
            ZipEntry zipEntry = zipFile.getEntry(entryName);
            if (zipEntry == null) {
                return null;
            }

            InputStream inputStream = zipFile.getInputStream(zipEntry);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] data = new byte[1024];
            int read;
            while ((read = inputStream.read(data)) != -1) {
                byteArrayOutputStream.write(data, 0, read);
            }
            inputStream.close();
            return byteArrayOutputStream.toString();
        } catch (Throwable t) {
            L.error(t);
            return null;
        } finally {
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
     * Unlike readZipEntry, scans the archive sequentially and throws IOException instead of
     * returning null. If no entry has the name an empty string is returned; if several have it,
     * their contents are joined in archive order.
     */
    public static String readZipEntryText(File zip, String entryName) throws IOException {
        if (App.DEBUG) {
            L.logf("ZipUtils readOrThrow %s[%s]", zip.getAbsolutePath(), entryName);
        }

        InputStream fileInputStream = null;
        ZipInputStream zipInputStream = null;
        try {
            fileInputStream = new FileInputStream(zip);
            zipInputStream = new ZipInputStream(new BufferedInputStream(fileInputStream));

            ZipEntry entry;
            final int BUFFER = 1024;
            byte data[] = new byte[BUFFER];
            int count;
            ByteArrayOutputStream result = new ByteArrayOutputStream();

            while ((entry = zipInputStream.getNextEntry()) != null) {
                if (entry.getName().equals(entryName)) {
                    if (App.DEBUG) {
                        L.log("name: " + entryName);
                    }

                    // Decoded once at the end, so a character split between two reads stays whole.
                    while ((count = zipInputStream.read(data)) >= 0) {
                        result.write(data, 0, count);
                    }
                }

                zipInputStream.closeEntry();
            }
            return result.toString();
        } finally {
            CyrenorFileUtils.closeQuietly(zipInputStream);
            CyrenorFileUtils.closeQuietly(fileInputStream);
        }
    }

    /**
     * Returns false without writing if zip or data is null, and false after L.error on any error,
     * including failure to create the parent directory (only one level is created) or the file.
     * The text is encoded with the platform default charset and stored as the only entry this
     * stream writes.
     */
    public static boolean writeTextToZip(File zip, String entryName, String data) {
        if (zip == null || data == null) {
            return false;
        }

        ZipOutputStream zipOut = null;
        try {
            File parent = zip.getParentFile();
            if (!parent.exists() && !parent.mkdir()) {
                throw new IllegalStateException("parent.mkdir() fail");
            }

            if (!zip.exists() && !zip.createNewFile()) {
                throw new IllegalStateException("createNewFile fail");
            }

            zipOut = new ZipOutputStream(CyrenorFileUtils.openOutputStream(zip));

            ZipEntry ze = new ZipEntry(entryName);
            zipOut.putNextEntry(ze);
            byte[] byteArray = data.getBytes();
            zipOut.write(byteArray, 0, byteArray.length);

            if (App.DEBUG) {
                int dataSize = byteArray.length;
                L.logf("ZipUtils save: %s KiB", StringUtils.formatKib(dataSize, 1));
            }
        } catch (Throwable t) {
            L.error(t);
            return false;
        } finally {
            // Closing the stream finishes the entry and the archive, so zip.length() below
            // reflects the completed file.
            CyrenorFileUtils.closeQuietly(zipOut);
        }

        if (App.DEBUG) {
            L.logf("ZipUtils zip size: %s KiB", StringUtils.formatKib(zip.length(), 1));
        }

        return true;
    }

    /**
     * Reads only the first entry and writes its bytes to bin, whatever that entry is called; later
     * entries are ignored. An empty archive or a directory as first entry throws
     * IllegalStateException.
     */
    public static void uncompressSingle(File zip, File bin) throws IOException {
        if (App.DEBUG) {
            L.debugf("ZipUtils uncompress %s -> %s", zip.getAbsolutePath(), bin.getAbsolutePath());
        }

        FileInputStream fileInputStream = new FileInputStream(zip);
        ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(fileInputStream));
        FileOutputStream fileOutputStream = null;
        try {
            ZipEntry entry;
            byte data[] = new byte[1024];
            int count;

            entry = zipInputStream.getNextEntry();
            if (entry == null || entry.isDirectory()) {
                throw new IllegalStateException();
            }

            String destPath = bin.getCanonicalFile().getParent() + File.separator;
            // The entry name is still checked: it must resolve inside bin's parent directory, e.g.
            // "../x" fails with SecurityException even though bin itself is the target.
            String canonicalPath = new File(bin.getParentFile(), entry.getName()).getCanonicalPath();

            if (!canonicalPath.startsWith(destPath)) {
                if (App.DEBUG) {
                    L.warnf("ZipUtils canonicalPath=%s destPath=%s", canonicalPath, destPath);
                }
                throw new SecurityException();
            }

            fileOutputStream = new FileOutputStream(bin);
            while ((count = zipInputStream.read(data)) != -1) {
                fileOutputStream.write(data, 0, count);
            }

            fileOutputStream.close();
            zipInputStream.closeEntry();
        } finally {
            CyrenorFileUtils.closeQuietly(fileOutputStream);
            zipInputStream.close();
            fileInputStream.close();
        }
    }
}
