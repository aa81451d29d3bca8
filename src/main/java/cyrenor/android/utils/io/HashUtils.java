/*
 * Computes SHA-1 and MD5 over the same bytes in one pass. Each chunk read is fed to both digests,
 * so a stream is read only once.
 */
package cyrenor.android.utils.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 and MD5 of a file or stream, as lower-case hex, computed in one pass.
 */
public final class HashUtils {
    private HashUtils() {
    }

    /**
     * Returns {sha1, md5}.
     */
    public static String[] calcHashes(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            // The file stream is opened and closed here; the InputStream overload does the
            // hashing.
            return calcHashes(in);
        }
    }

    /**
     * Returns {sha1, md5} of everything left in the stream; the stream is not closed.
     */
    public static String[] calcHashes(InputStream in) throws IOException {
        MessageDigest sha1;
        MessageDigest md5;
        try {
            sha1 = MessageDigest.getInstance("SHA-1");
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Both algorithms are ones every Java platform must provide, so this wraps a checked
            // exception that should not occur.
            throw new IllegalStateException(e);
        }
        // Reads in 64 KiB chunks, updating both digests with exactly the n bytes read. An empty
        // stream gives the digests of no data.
        byte[] buffer = new byte[64 * 1024];
        int n;
        while ((n = in.read(buffer)) != -1) {
            sha1.update(buffer, 0, n);
            md5.update(buffer, 0, n);
        }
        return new String[]{toHex(sha1.digest()), toHex(md5.digest())};
    }

    /**
     * True for a SHA-1 in hex: 40 hex digits.
     */
    public static boolean isValidHash(String hash) {
        // Accepts upper-case hex too, while calcHashes always produces lower case.
        return hash != null && hash.matches("[0-9a-fA-F]{40}");
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The & 0xf masks away the sign. For example, byte 0xAB (-85) gives 'a' from the high
            // nibble and 'b' from the low one.
            sb.append(Character.forDigit((b >> 4) & 0xf, 16));
            sb.append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
