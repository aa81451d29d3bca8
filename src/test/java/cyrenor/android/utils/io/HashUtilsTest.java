/*
 * Checks that HashUtils.calcHashes on a file returns a two-string array, lower-case hex SHA-1
 * first and MD5 second.
 */
package cyrenor.android.utils.io;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HashUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** SHA-1 and MD5 of a million 'a' (read in several chunks, the last one partial): the published test vectors. */
    @Test
    public void hashesMatchStandardVectors() throws Exception {
        // A million bytes of 'a' go into a temporary file, which the rule deletes after the test.
        final byte[] data = new byte[1000000];
        Arrays.fill(data, (byte) 'a');
        final File file = tmp.newFile();
        Files.write(file.toPath(), data);
        assertArrayEquals(new String[]{"34aa973cd4c4daa4f61eeb2bdbad27316534016f", "7707d6ae4e027c70eea2a935c2296f21"},
                HashUtils.calcHashes(file));
    }
}
