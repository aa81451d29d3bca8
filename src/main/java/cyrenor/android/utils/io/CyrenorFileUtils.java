/*
 * Static file helpers built on Apache Commons IO FileUtils. They open buffered output streams,
 * close streams without throwing, get a canonical path or null, and read a file's first byte.
 * readFirstByte closes its stream through closeQuietly in a finally block, so the stream is closed
 * whether the read succeeds, finds nothing or fails.
 */
package cyrenor.android.utils.io;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import cyrenor.android.utils.Logger;
import cyrenor.android.utils.CyrenorUtils;

public class CyrenorFileUtils extends org.apache.commons.io.FileUtils {
    /**
     * FileOutputStream in its default mode, so an existing file is truncated and a missing one is
     * created. FileNotFoundException is thrown when the file cannot be opened.
     */
    public static BufferedOutputStream openBufferedOutputStream(File file) throws FileNotFoundException {
        return new BufferedOutputStream(new FileOutputStream(file));
    }

    public static BufferedOutputStream openBufferedOutputStream(File file, int bufferSize) throws FileNotFoundException {
        return new BufferedOutputStream(new FileOutputStream(file), bufferSize);
    }

    /**
     * A null argument does nothing. Any Throwable from close, Errors included, is logged through
     * Logger.error and never reaches the caller.
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Throwable t) {
            Logger.error(t);
        }
    }

    /**
     * Any exception gives null after its stack trace is printed. This covers an IOException and
     * also a NullPointerException from a null file, since both are caught as Exception.
     */
    public static String canonicalPathOrNull(File file) {
        try {
            return file.getCanonicalPath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Boxed Byte so null can mean "no byte". An empty file gives null. An I/O failure, including a
     * missing file, gives null unless CyrenorUtils.debug is set, in which case it is rethrown
     * unchecked.
     */
    public static Byte readFirstByte(File file) {
        byte[] buffer = new byte[1];
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            // read returns -1 on an empty file, so that case falls through to the final return
            // null.
            if (in.read(buffer) == 1) {
                return buffer[0];
            }
        } catch (IOException e) {
            if (CyrenorUtils.debug) {
                throw new IllegalStateException(e);
            }
        } finally {
            closeQuietly(in);
        }
        return null;
    }
}
