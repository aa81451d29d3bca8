package org.velnerix.jni;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * A stand-in for the native document engine behind JniDoc's native methods (the engine library is
 * not part of this project and is not rebuilt). The host binds it to JniDoc's natives; under
 * Robolectric that is ShadowJniDoc (src/test, registered in robolectric.properties).
 *
 * It opens a file and answers from it. A PDF gives its page objects and their MediaBox sizes, its
 * outline items, and wants a password when it has an /Encrypt entry (any non-empty password opens
 * it; the stand-in does not decrypt). A zip book (EPUB, DOCX, FB2.ZIP) gives the text of its
 * markup and text entries, a comic zip one page per image; any other file is read as text (FB2,
 * HTML, TXT...). Text is laid out in pages of LINES lines of COLUMNS characters on a 600x800 page,
 * and markup headings (h1-h6, FB2 section titles) make the outline. A page renders as a blank white
 * RGBA page of the asked size. open returns the page count, or ERROR_OPEN for a file that cannot be
 * read and ERROR_PASSWORD for one that wants a password.
 */
public final class DocEngine {
    public static final int ERROR_OPEN = -1;
    public static final int ERROR_PASSWORD = -2;

    static final int PAGE_WIDTH = 600;
    static final int PAGE_HEIGHT = 800;
    static final int LINES = 40;
    static final int COLUMNS = 60;

    private static final Map<Integer, Doc> cores = new HashMap<>();
    private static int nextCore = 1;

    private static final Pattern TAG = Pattern.compile("<(/?)([a-zA-Z][\\w:-]*)[^>]*?(/?)>|<!--.*?-->|<\\?.*?\\?>|<!\\[CDATA\\[|\\]\\]>|<![^>]*>", Pattern.DOTALL);
    private static final Pattern LINK = Pattern.compile("https?://\\S+");
    private static final Pattern PDF_OBJ = Pattern.compile("(\\d+)\\s+\\d+\\s+obj(.*?)endobj", Pattern.DOTALL);
    private static final Pattern PDF_PAGE = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");
    private static final Pattern PDF_BOX = Pattern.compile("/MediaBox\\s*\\[\\s*(-?[\\d.]+)\\s+(-?[\\d.]+)\\s+(-?[\\d.]+)\\s+(-?[\\d.]+)");
    private static final Pattern PDF_TITLE = Pattern.compile("/Title\\s*\\(((?:\\\\.|[^\\\\)])*)\\)");
    private static final Pattern PDF_PARENT = Pattern.compile("/Parent\\s+(\\d+)\\s+\\d+\\s+R");
    private static final Pattern PDF_DEST = Pattern.compile("/D(?:est)?\\s*\\[\\s*(\\d+)\\s+\\d+\\s+R");

    /** One open document: page sizes, the text lines of each page, the outline. */
    private static final class Doc {
        final List<int[]> sizes = new ArrayList<>();
        final List<List<String>> pages = new ArrayList<>();
        final ArrayList<Object> outline = new ArrayList<>();
    }

    private DocEngine() {
    }

    /** A new engine core with no document; its number is the handle the other calls take. */
    public static synchronized int fork(String r, String path, String quota, String rules) {
        final int core = nextCore++;
        cores.put(core, null);
        return core;
    }

    public static synchronized int kill(int core) {
        cores.remove(core);
        return 0;
    }

    public static synchronized int destroy(int core) {
        cores.put(core, null);
        return 0;
    }

    /**
     * Reads the file (by path, or else through the descriptor) and keeps it in the core.
     */
    public static int open(int core, int fd, String file, int tag, long size, String password) {
        final byte[] data;
        try {
            data = Files.readAllBytes(Paths.get(file != null ? file : "/proc/self/fd/" + fd));
        } catch (IOException | RuntimeException e) {
            return ERROR_OPEN;
        }
        final String latin = new String(data, StandardCharsets.ISO_8859_1);
        final Doc doc;
        if (latin.startsWith("%PDF")) {
            if (latin.contains("/Encrypt") && (password == null || password.isEmpty())) {
                return ERROR_PASSWORD;
            }
            doc = pdf(latin);
        } else if (latin.startsWith("PK")) {
            try {
                doc = zip(data);
            } catch (IOException e) {
                return ERROR_OPEN;
            }
        } else {
            doc = text(new String(data, StandardCharsets.UTF_8));
        }
        synchronized (DocEngine.class) {
            cores.put(core, doc);
        }
        return doc.sizes.size();
    }

    public static int pageOpen(int core, int pageno, boolean compress) {
        return page(core, pageno) != null ? 0 : -1;
    }

    public static int pageFree(int core, int pageno) {
        return 0;
    }

    /** Writes the page's width and height into out[0] and out[1]. */
    public static int pageGetSize(int core, int pageno, int[] out) {
        final int[] size = page(core, pageno);
        if (size == null) {
            return -1;
        }
        out[0] = size[0];
        out[1] = size[1];
        return 0;
    }

    /** A blank white page of width x height RGBA pixels; null for a page that is not there. */
    public static ByteBuffer pageRender(int core, int pageno, int width, int height, float[] matrix, boolean binarize) {
        if (page(core, pageno) == null || width <= 0 || height <= 0) {
            return null;
        }
        final ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4);
        while (pixels.hasRemaining()) {
            pixels.put((byte) 0xFF);
        }
        pixels.rewind();
        return pixels;
    }

    /** Each text line of the page as its text and then its left, top, right and bottom (page fractions). */
    public static ArrayList<Object> pageText(int core, int pageno) {
        final ArrayList<Object> out = new ArrayList<>();
        final Doc doc = doc(core);
        if (doc == null || pageno < 0 || pageno >= doc.pages.size()) {
            return out;
        }
        final List<String> lines = doc.pages.get(pageno);
        final float lineHeight = 0.9f / LINES;
        for (int i = 0; i < lines.size(); i++) {
            final String line = lines.get(i);
            final float top = 0.05f + i * lineHeight;
            out.add(line);
            out.add(0.05f);
            out.add(top);
            out.add(0.05f + 0.9f * line.length() / COLUMNS);
            out.add(top + lineHeight);
        }
        return out;
    }

    /** Each web address written on the page as its URI, then left, top, right and bottom as pageText lays its line out. */
    public static ArrayList<Object> pageLinks(int core, int pageno) {
        final ArrayList<Object> out = new ArrayList<>();
        final ArrayList<Object> lines = pageText(core, pageno);
        for (int l = 0; l < lines.size(); l += 5) {
            final String line = (String) lines.get(l);
            final float left = (Float) lines.get(l + 1);
            final float letter = ((Float) lines.get(l + 3) - left) / line.length();
            final Matcher m = LINK.matcher(line);
            while (m.find()) {
                out.add(m.group());
                out.add(left + m.start() * letter);
                out.add(lines.get(l + 2));
                out.add(left + m.end() * letter);
                out.add(lines.get(l + 4));
            }
        }
        return out;
    }

    /**
     * The page's sentences for read-aloud, each a JSON position: page, xpath, type 21 (sentence)
     * and text.
     */
    public static ArrayList<Object> speechText(int core, int pageno) {
        final ArrayList<Object> out = new ArrayList<>();
        final Doc doc = doc(core);
        if (doc == null || pageno < 0 || pageno >= doc.pages.size()) {
            return out;
        }
        final String[] sentences = String.join(" ", doc.pages.get(pageno)).trim().split("(?<=[.!?])\\s+");
        for (int i = 0; i < sentences.length; i++) {
            if (!sentences[i].isEmpty()) {
                out.add("{\"page\":" + pageno + ",\"type\":21,\"xpath\":\"/page[" + pageno + "]/s[" + i
                        + "]\",\"text\":" + JSONObject.quote(sentences[i]) + "}");
            }
        }
        return out;
    }

    /**
     * The rects of the page's sentences (numbered as in speechText), one per line a sentence lies
     * on: its xpath, then left, top, right and bottom as pageText lays the line out.
     */
    public static ArrayList<Object> speechRect(int core, int pageno) {
        final ArrayList<Object> out = new ArrayList<>();
        final ArrayList<Object> lines = pageText(core, pageno);
        final StringBuilder text = new StringBuilder();
        for (int l = 0; l < lines.size(); l += 5) {
            text.append(l > 0 ? " " : "").append(lines.get(l));
        }
        final String[] sentences = text.toString().trim().split("(?<=[.!?])\\s+");
        for (int i = 0, end = 0; i < sentences.length; i++) {
            final int start = text.indexOf(sentences[i], end);
            end = start + sentences[i].length();
            for (int l = 0, at = 0; l < lines.size(); at += ((String) lines.get(l)).length() + 1, l += 5) {
                final String line = (String) lines.get(l);
                final int from = Math.max(start, at) - at;
                final int to = Math.min(end, at + line.length()) - at;
                if (from < to) {
                    final float left = (Float) lines.get(l + 1);
                    final float letter = ((Float) lines.get(l + 3) - left) / line.length();
                    out.add("/page[" + pageno + "]/s[" + i + "]");
                    out.add(left + from * letter);
                    out.add(lines.get(l + 2));
                    out.add(left + to * letter);
                    out.add(lines.get(l + 4));
                }
            }
        }
        return out;
    }

    /** The outline as title, level (1 = top) and page, one entry after another. */
    public static ArrayList<Object> getOutline(int core) {
        final Doc doc = doc(core);
        return doc == null ? new ArrayList<>() : new ArrayList<>(doc.outline);
    }

    private static synchronized Doc doc(int core) {
        return cores.get(core);
    }

    private static int[] page(int core, int pageno) {
        final Doc doc = doc(core);
        if (doc == null || pageno < 0 || pageno >= doc.sizes.size()) {
            return null;
        }
        return doc.sizes.get(pageno);
    }

    private static Doc pdf(String source) {
        final Doc doc = new Doc();
        int[] inherited = {612, 792};
        final Map<String, Integer> pageIndex = new HashMap<>();
        final Map<String, String[]> items = new HashMap<>();
        final List<String> itemOrder = new ArrayList<>();
        final Matcher obj = PDF_OBJ.matcher(source);
        while (obj.find()) {
            final String body = obj.group(2);
            final Matcher box = PDF_BOX.matcher(body);
            final int[] size = box.find() ? new int[]{
                    Math.round(Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1))),
                    Math.round(Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2)))} : null;
            if (PDF_PAGE.matcher(body).find()) {
                pageIndex.put(obj.group(1), doc.sizes.size());
                doc.sizes.add(size != null ? size : inherited);
                doc.pages.add(new ArrayList<>());
            } else if (size != null) {
                inherited = size;
            }
            final Matcher title = PDF_TITLE.matcher(body);
            final Matcher parent = PDF_PARENT.matcher(body);
            if (title.find() && parent.find()) {
                final Matcher dest = PDF_DEST.matcher(body);
                items.put(obj.group(1), new String[]{title.group(1), parent.group(1), dest.find() ? dest.group(1) : null});
                itemOrder.add(obj.group(1));
            }
        }
        for (String id : itemOrder) {
            final String[] item = items.get(id);
            int level = 1;
            for (String[] p = items.get(item[1]); p != null && level < 16; p = items.get(p[1])) {
                level++;
            }
            final Integer page = item[2] != null ? pageIndex.get(item[2]) : null;
            doc.outline.add(item[0]);
            doc.outline.add(level);
            doc.outline.add(page != null ? page : 0);
        }
        if (doc.sizes.isEmpty()) {
            doc.sizes.add(inherited);
            doc.pages.add(new ArrayList<>());
        }
        return doc;
    }

    private static Doc zip(byte[] data) throws IOException {
        final StringBuilder markup = new StringBuilder();
        int images = 0;
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(data))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                final String name = e.getName().toLowerCase(Locale.US);
                if (e.isDirectory() || name.startsWith("meta-inf") || name.startsWith("[content_types]")) {
                    continue;
                }
                if (name.matches(".*\\.(x?html?|xml|fb2|txt)")) {
                    final ByteArrayOutputStream out = new ByteArrayOutputStream();
                    final byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                    }
                    final String entry = new String(out.toByteArray(), StandardCharsets.UTF_8);
                    markup.append(name.endsWith(".txt") ? entry.replace("&", "&amp;").replace("<", "&lt;").replace("\n", "<br/>") : entry).append("<p/>");
                } else if (name.matches(".*\\.(jpe?g|png|gif|webp|bmp)")) {
                    images++;
                }
            }
        }
        final Doc doc = text(markup.toString());
        if (doc.outline.isEmpty() && doc.pages.size() == 1 && doc.pages.get(0).isEmpty() && images > 0) {
            doc.sizes.clear();
            doc.pages.clear();
            for (int i = 0; i < images; i++) {
                doc.sizes.add(new int[]{PAGE_WIDTH, PAGE_HEIGHT});
                doc.pages.add(new ArrayList<>());
            }
        }
        return doc;
    }

    /**
     * Lays the text out in pages. Markup (anything that starts with "<") loses its tags; block
     * tags end a paragraph, head, binary, script and style content is left out, and headings are
     * kept for the outline.
     */
    private static Doc text(String source) {
        final List<String> paragraphs = new ArrayList<>();
        final List<Object[]> headings = new ArrayList<>();
        if (source.trim().startsWith("<")) {
            final StringBuilder para = new StringBuilder();
            StringBuilder heading = null;
            int headingLevel = 0;
            int sections = 0;
            int skip = 0;
            int last = 0;
            final Matcher m = TAG.matcher(source);
            while (true) {
                final boolean found = m.find();
                final String chunk = source.substring(last, found ? m.start() : source.length());
                if (skip == 0) {
                    final String t = entities(chunk).replaceAll("\\s+", " ");
                    para.append(t);
                    if (heading != null) {
                        heading.append(t);
                    }
                }
                if (!found) {
                    break;
                }
                last = m.end();
                if (m.group(2) == null) {
                    continue;
                }
                final boolean close = !m.group(1).isEmpty();
                final boolean empty = !m.group(3).isEmpty();
                final String name = m.group(2).toLowerCase(Locale.US);
                if (name.matches("head|binary|script|style")) {
                    skip += close ? -1 : empty ? 0 : 1;
                    skip = Math.max(0, skip);
                    continue;
                }
                if (name.equals("section")) {
                    sections += close ? -1 : empty ? 0 : 1;
                }
                if (name.matches("p|div|br|li|tr|v|subtitle|title|h[1-6]|section|body|td")) {
                    flush(para, paragraphs);
                }
                final boolean headingTag = name.matches("h[1-6]") || name.equals("title");
                if (headingTag && !close && !empty && skip == 0) {
                    heading = new StringBuilder();
                    headingLevel = name.equals("title") ? Math.max(1, sections) : name.charAt(1) - '0';
                } else if (headingTag && close && heading != null) {
                    final String title = heading.toString().trim();
                    if (!title.isEmpty()) {
                        headings.add(new Object[]{title, headingLevel, Math.max(0, paragraphs.size() - 1)});
                    }
                    heading = null;
                }
            }
            flush(para, paragraphs);
        } else {
            for (String line : source.split("\r?\n")) {
                paragraphs.add(line.trim());
            }
        }

        final Doc doc = new Doc();
        final List<String> lines = new ArrayList<>();
        final int[] firstLine = new int[paragraphs.size() + 1];
        for (int i = 0; i < paragraphs.size(); i++) {
            firstLine[i] = lines.size();
            wrap(paragraphs.get(i), lines);
        }
        firstLine[paragraphs.size()] = lines.size();
        for (int start = 0; start == 0 || start < lines.size(); start += LINES) {
            doc.sizes.add(new int[]{PAGE_WIDTH, PAGE_HEIGHT});
            doc.pages.add(new ArrayList<>(lines.subList(start, Math.min(lines.size(), start + LINES))));
        }
        for (Object[] h : headings) {
            doc.outline.add(h[0]);
            doc.outline.add(h[1]);
            doc.outline.add(Math.min(doc.pages.size() - 1, firstLine[(Integer) h[2]] / LINES));
        }
        return doc;
    }

    private static void flush(StringBuilder para, List<String> paragraphs) {
        final String p = para.toString().trim();
        if (!p.isEmpty()) {
            paragraphs.add(p);
        }
        para.setLength(0);
    }

    /** Breaks a paragraph into lines of at most COLUMNS characters, at spaces where it can. */
    private static void wrap(String paragraph, List<String> lines) {
        String rest = paragraph;
        while (rest.length() > COLUMNS) {
            int cut = rest.lastIndexOf(' ', COLUMNS);
            if (cut <= 0) {
                cut = COLUMNS;
            }
            lines.add(rest.substring(0, cut).trim());
            rest = rest.substring(cut).trim();
        }
        lines.add(rest);
    }

    private static String entities(String s) {
        final Matcher m = Pattern.compile("&(#x?[0-9a-fA-F]+|amp|lt|gt|quot|apos|nbsp);").matcher(s);
        final StringBuffer out = new StringBuffer();
        while (m.find()) {
            final String e = m.group(1);
            final String r;
            if (e.startsWith("#x") || e.startsWith("#X")) {
                r = new String(Character.toChars(Integer.parseInt(e.substring(2), 16)));
            } else if (e.startsWith("#")) {
                r = new String(Character.toChars(Integer.parseInt(e.substring(1))));
            } else {
                r = e.equals("amp") ? "&" : e.equals("lt") ? "<" : e.equals("gt") ? ">"
                        : e.equals("quot") ? "\"" : e.equals("apos") ? "'" : " ";
            }
            m.appendReplacement(out, Matcher.quoteReplacement(r));
        }
        m.appendTail(out);
        return out.toString();
    }
}
