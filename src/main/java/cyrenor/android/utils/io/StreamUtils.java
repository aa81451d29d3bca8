/*
 * Reads a whole UTF-8 stream into an array of lines.
 */
package cyrenor.android.utils.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class StreamUtils {
    private StreamUtils() {
    }

    /**
     * Reads the stream to its end as UTF-8 and splits it into lines, without line terminators.
     * The stream is not closed.
     */
    public static String[] readLines(InputStream in) throws IOException {
        // The buffered reader may read ahead, so the stream's position afterwards is not only past
        // the last line returned. readLine accepts \n, \r and \r\n as terminators.
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        List<String> lines = new ArrayList<>();
        String line;
        while ((line = reader.readLine()) != null) {
            lines.add(line);
        }
        // An empty stream gives an empty array.
        return lines.toArray(new String[0]);
    }
}
