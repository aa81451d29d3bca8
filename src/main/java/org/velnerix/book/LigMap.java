/*
 * Parses a ligature-map file name into face, type, format and version, keeping the absolute path.
 * The part before the first hyphen is the face, with underscores turned to spaces; the second part
 * carries type, format and version around a "0x" marker. For example "Open_Sans-2t0x0102.ttf"
 * gives face "Open Sans", type 2, format TTF and version "0x0102".
 */
package org.velnerix.book;

import java.io.File;

public class LigMap {
    public final String face;
    public final int type;
    public final String format;
    public final String version;
    public final String path;

    public LigMap(File file) {
        String[] parts = file.getName().split("-");

        face = parseFace(parts[0]);
        type = parseType(parts[1]);
        format = parseFormat(parts[1]);
        version = parseVersion(parts[1]);
        path = file.getAbsolutePath();
    }

    private String parseFace(String face) {
        String replacedFace = face.replace("_", " ");
        return replacedFace;
    }

    private String parseFormat(String s) {
        int index = s.indexOf("0x");
        // The single letter just before "0x" picks the format, t for TTF and o for OTF; any other
        // letter throws.
        String format = s.substring(index - 1, index);
        final String result;
        if (format.equals("t")) {
            result = "TTF";
        } else if (format.equals("o")) {
            result = "OTF";
        } else {
            throw new IllegalStateException();
        }

        return result;
    }

    private int parseType(String s) {
        int index = s.indexOf("0x");
        // Everything before that letter must be a whole number from 1 to 8; other numbers throw
        // IllegalStateException and non-digits NumberFormatException.
        String digit = s.substring(0, index - 1);

        int result = Integer.parseInt(digit);

        switch (result) {
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 4;
            case 5:
                return 5;
            case 6:
                return 6;
            case 7:
                return 7;
            case 8:
                return 8;
        }

        throw new IllegalStateException();
    }

    private String parseVersion(String s) {
        int indexStart = s.indexOf("0x");
        // The version runs from "0x" up to the first dot, so the extension is dropped.
        int indexEnd = s.indexOf(".");
        String version = s.substring(indexStart, indexEnd);

        return version;
    }

    public String getKey() {
        return face + ":" + format + ":" + version;
    }

    @Override
    public String toString() {
        return "LigMap{" +
                "face='" + face + '\'' +
                ", type=" + type +
                ", format='" + format + '\'' +
                ", version='" + version + '\'' +
                ", path='" + path + '\'' +
                '}';
    }
}
