/*
 * Fixed catalog of formats, each constant carrying its extension and MIME type plus three flags
 * that callers read directly. fromFileName maps a name to a constant by its extension, and isOneOf
 * tests whether a constant is in a given set.
 */
package org.velnerix.book;

import java.util.Locale;

/**
 * Document formats: file extension, MIME type, whether pages have a fixed layout (PDF, DjVu,
 * comics), whether pages can be zoomed, and whether the format opens below Android 8.
 */
public enum DocFormat {
    /**
     * Extensions are unique across constants, so the first match in fromFileName is the only
     * match.
     */
    EPUB("epub", "application/epub+zip", false, false, true),
    MOBI("mobi", "application/x-mobipocket-ebook", false, false, true),
    AZW("azw", "application/vnd.amazon.ebook", false, false, true),
    AZW3("azw3", "application/vnd.amazon.mobi8-ebook", false, false, true),
    FB2("fb2", "application/x-fictionbook+xml", false, false, true),
    TXT("txt", "text/plain", false, false, true),
    RTF("rtf", "application/rtf", false, false, false),
    DOC("doc", "application/msword", false, false, true),
    DOCX("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document", false,
            false, false),
    ODT("odt", "application/vnd.oasis.opendocument.text", false, false, false),
    CHM("chm", "application/vnd.ms-htmlhelp", false, false, true),
    PDF("pdf", "application/pdf", true, true, true),
    DJVU("djvu", "image/vnd.djvu", true, true, true),
    CBZ("cbz", "application/vnd.comicbook+zip", true, true, true);

    public final String extension;
    public final String mimeType;
    public final boolean fixedLayout;
    public final boolean scalable;
    public final boolean supported;

    DocFormat(String extension, String mimeType, boolean fixedLayout, boolean scalable,
          boolean supported) {
        this.extension = extension;
        this.mimeType = mimeType;
        this.fixedLayout = fixedLayout;
        this.scalable = scalable;
        this.supported = supported;
    }

    /**
     * Compares by identity, which is enough for enum constants. An empty argument list gives
     * false.
     */
    public boolean isOneOf(DocFormat... formats) {
        for (DocFormat f : formats) {
            if (f == this) {
                return true;
            }
        }
        return false;
    }

    /**
     * The format named by the file's extension, or null when none matches.
     */
    public static DocFormat fromFileName(String fileName) {
        final int dot = fileName.lastIndexOf('.');
        // A name with no dot, such as "README", has no extension and matches nothing.
        if (dot < 0) {
            return null;
        }
        // Takes everything after the last dot, lower-cased with a fixed locale so "Book.EPUB"
        // finds EPUB on any device locale. "name." yields an empty extension and so returns null.
        final String ext = fileName.substring(dot + 1).toLowerCase(Locale.US);
        for (DocFormat f : values()) {
            if (f.extension.equals(ext)) {
                return f;
            }
        }
        return null;
    }
}
