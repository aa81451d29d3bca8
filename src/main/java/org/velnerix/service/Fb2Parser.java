/*
 * Extracts book metadata and an optional cover bitmap from an FB2 XML stream by reading the same
 * marked stream several times. process checks for an XML declaration, reads the declared encoding,
 * copies the <description> element as text, parses it into a DOM and fills a fixed-position
 * metadata list. When the description names a cover image, a further pass finds the matching
 * <binary> element and decodes its base64 body into a Bitmap. Both results are kept in fields that
 * stay null until process reaches them.
 */
package org.velnerix.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.velnerix.App;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import cyrenor.android.utils.L;

public class Fb2Parser extends DocParser {
    static final L LOG = new L("DocFb2Parser");
    /**
     * Must support mark and reset; process marks it once and rewinds before each reading pass, so
     * every helper starts at the first byte.
     */
    private final InputStream input;
    /**
     * Twelve positional values built by extractMetadata; null before process runs or when it fails
     * before that step.
     */
    private List<Object> metadata = null;
    /**
     * Stays null when the description has no coverpage, and also when BitmapFactory cannot decode
     * the cover bytes.
     */
    private Bitmap coverImage = null;

    public Fb2Parser(InputStream in) {
        this.input = in;
    }

    /**
     * Reads at most 64 characters in the default charset, and an empty stream gives false. The
     * reader may pull more bytes than it returns, so the caller resets afterwards.
     */
    private boolean isXml(final InputStream in) throws IOException {
        InputStreamReader streamReader = new InputStreamReader(in);
        BufferedReader reader = new BufferedReader(streamReader);
        char[] buffer = new char[64];
        int read = reader.read(buffer);
        if (read == -1) { return false; }
        // The whole 64-slot buffer is used, so after a short read the unused slots stay '\0' and
        // trim drops them from the end.
        String content = new String(buffer);
        char first = content.charAt(0);
        // A NUL or non-ASCII first character, as from a byte order mark or two-byte text read in
        // the default charset, triggers removal of NUL, U+FFFD and U+FEFF before the prefix test.
        if (first > 127 || first == 0) {
            content = content.replace("\0", "").replace("\uFFFD", "").replace("\uFEFF", "");
        }
        String trimmed = content.trim();
        return trimmed.startsWith("<?xml");
    }

    /**
     * Base64 rejects the "&#13;" entities left in the text. When the first decode throws, they are
     * removed and decoding is tried once more. A second failure propagates. The result is null
     * when BitmapFactory cannot decode the bytes.
     */
    private Bitmap decodeImage(String fb2CoverB64) {
        if (App.DEBUG) LOG.notice("decodeImageBuf");
        byte[] imageBuf;
        try {
            imageBuf = Base64.decode(fb2CoverB64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(imageBuf, 0, imageBuf.length);
        } catch (IllegalArgumentException e) {
            imageBuf = Base64.decode(fb2CoverB64.replace("&#13;", ""), Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(imageBuf, 0, imageBuf.length);
        }
    }

    /**
     * Takes the text of the first <annotation> under each of title-info, src-title-info and
     * publish-info, then returns the first non-empty one in that order. An empty title-info
     * annotation and a filled publish-info one yield the publish-info text. With none filled the
     * result is empty and normalize is not called.
     */
    private String extractAnnotation(final Document descriptionXml) {
        NodeList nodesAnnotation = descriptionXml.getElementsByTagName("annotation");
        String annotationTitle = "";
        String annotationSrc = "";
        String annotationPublish = "";
        for (int i = 0, count = nodesAnnotation.getLength(); i < count; i++) {
            final Node nodeAnnotation = nodesAnnotation.item(i);
            if (annotationTitle.isEmpty() && nodeAnnotation.getParentNode().getNodeName().equals("title-info")) {
                annotationTitle = getNodeText(nodeAnnotation);
            }
            if (annotationSrc.isEmpty() && nodeAnnotation.getParentNode().getNodeName().equals("src-title-info")) {
                annotationSrc = getNodeText(nodeAnnotation);
            }
            if (annotationPublish.isEmpty() && nodeAnnotation.getParentNode().getNodeName().equals("publish-info")) {
                annotationPublish = getNodeText(nodeAnnotation);
            }
        }
        String annotation = "";
        if (!annotationTitle.isEmpty()) {
            annotation = annotationTitle;
        } else if (!annotationSrc.isEmpty()) {
            annotation = annotationSrc;
        } else if (!annotationPublish.isEmpty()) {
            annotation = annotationPublish;
        }
        if (!annotation.isEmpty()) {
            annotation = normalize(annotation);
        }
        return annotation;
    }

    /**
     * Joins the names of <author> elements whose parent is title-info; authors under any other
     * parent are skipped. An empty separator falls back to ", ".
     */
    private String extractAuthors(final Document descriptionXml, final String separator) {
        String sep = separator.isEmpty() ? ", " : separator;
        String authors = "";
        NodeList nodesAuthor = descriptionXml.getElementsByTagName("author");
        for (int i = 0, count = nodesAuthor.getLength(); i < count; i++) {
            if (!nodesAuthor.item(i).getParentNode().getNodeName().equals("title-info")) {
                continue;
            }
            String authorFirstName = "";
            String authorMiddleName = "";
            String authorLastName = "";
            final NodeList childNodes = nodesAuthor.item(i).getChildNodes();
            // Only the first non-empty first-name, middle-name and last-name child of each author
            // is kept.
            for (int j = 0; j < childNodes.getLength(); j++) {
                final Node n = childNodes.item(j);
                final String name = n.getNodeName();
                final String value = getNodeText(n);
                if (authorFirstName.isEmpty() && name.equals("first-name")) {
                    authorFirstName = value;
                }
                if (authorMiddleName.isEmpty() && name.equals("middle-name")) {
                    authorMiddleName = value;
                }
                if (authorLastName.isEmpty() && name.equals("last-name")) {
                    authorLastName = value;
                }
            }
            // Spaces go only between present parts: "Ann", "Marie", "Lee" gives "Ann Marie Lee",
            // and a lone last name "Lee" gets no leading space because name is still empty.
            String name = "";
            if (!authorFirstName.isEmpty()) {
                name += authorFirstName + " ";
            }
            if (!authorMiddleName.isEmpty()) {
                name += authorMiddleName;
            }
            if (!authorLastName.isEmpty() && !name.isEmpty()) {
                name += " ";
            }
            name += authorLastName;
            // An author with no name parts adds nothing, so no empty entries or doubled separators
            // appear.
            if (!name.isEmpty()) {
                if (!authors.isEmpty()) {
                    authors += sep;
                }
                authors += normalize(name);
            }
        }
        authors = normalize(authors);
        return authors;
    }

    /**
     * An empty separator falls back to "|". Underscores in genre codes become spaces in the
     * result.
     */
    private String extractGenres(final Document descriptionXml, final String separator) {
        String sep = separator.isEmpty() ? "|" : separator;
        final NodeList nodesGenre = descriptionXml.getElementsByTagName("genre");
        switch (nodesGenre.getLength()) {
            case 0:
                return "";
            // A single genre is returned whatever its parent element; with two or more, only
            // title-info genres count.
            case 1:
                return normalize(normalize(getNodeText(nodesGenre.item(0))).replaceAll("_", " "));
        }
        String genres = "";
        for (int i = 0; i < nodesGenre.getLength(); i++) {
            final Node nodeGenre = nodesGenre.item(i);
            if (!nodeGenre.getParentNode().getNodeName().equals("title-info")) {
                continue;
            }
            final String genre = normalize(getNodeText(nodeGenre));
            if (genre.isEmpty()) {
                continue;
            }
            genres += genre;
            genres += sep;
        }
        genres = genres.replaceAll("_", " ");
        // Drops the last character, which is the trailing "|" as extractMetadata calls this.
        // "sf_history" and "prose" give "sf_history|prose|", then "sf history|prose|", then "sf
        // history|prose".
        genres = genres.isEmpty() ? genres : genres.substring(0, genres.length() - 1);
        genres = normalize(genres);
        return genres;
    }

    /**
     * Uses the first <lang> element anywhere in the description, or an empty string when there is
     * none.
     */
    private String extractLanguage(final Document descriptionXml) {
        NodeList nodesLang = descriptionXml.getElementsByTagName("lang");
        String language = "";
        if (nodesLang.getLength() > 0) {
            language = normalize(getNodeText(nodesLang.item(0)));
        }
        return language;
    }

    /**
     * Returns the first <sequence> in document order whose parent is title-info or publish-info
     * and whose normalized name is non-empty, so an earlier publish-info sequence beats a later
     * title-info one. A missing number gives 0, a non-numeric one throws NumberFormatException out
     * of process, and no match gives null.
     */
    private Pair<String, Integer> extractSequence(final Document descriptionXml) {
        NodeList nodesSequence = descriptionXml.getElementsByTagName("sequence");
        String series = "";
        int seriesNumber = 0;
        if (nodesSequence.getLength() <= 0) {
            return null;
        }
        for (int i = 0; i < nodesSequence.getLength(); i++) {
            final Node nodeSequence = nodesSequence.item(i);
            if (nodeSequence.getParentNode().getNodeName().equals("title-info")) {
                final Node nodeAttr = nodeSequence.getAttributes().getNamedItem("name");
                if (nodeAttr != null) {
                    series = normalize(nodeAttr.getNodeValue());
                    if (!series.isEmpty()) {
                        final Node nodeNum = nodeSequence.getAttributes().getNamedItem("number");
                        if (nodeNum != null) {
                            seriesNumber = Integer.parseInt(nodeNum.getNodeValue());
                        }
                        return new Pair<>(series, seriesNumber);
                    }
                }
            }
            if (nodeSequence.getParentNode().getNodeName().equals("publish-info")) {
                final Node nodeAttr = nodeSequence.getAttributes().getNamedItem("name");
                if (nodeAttr != null) {
                    series = normalize(nodeAttr.getNodeValue());
                    if (!series.isEmpty()) {
                        final Node nodeNum = nodeSequence.getAttributes().getNamedItem("number");
                        if (nodeNum != null) {
                            seriesNumber = Integer.parseInt(nodeNum.getNodeValue());
                        }
                        return new Pair<>(series, seriesNumber);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Checks every <image> child of every <coverpage> and takes any attribute whose name contains
     * "href", so prefixed names such as l:href match; when several match, the last one read wins.
     */
    private String extractCoverPageId(final Document descriptionXml) {
        NodeList nodesCoverPage = descriptionXml.getElementsByTagName("coverpage");
        String fb2CoverId = "";
        for (int i = 0, count = nodesCoverPage.getLength(); i < count; i++) {
            final NodeList children = nodesCoverPage.item(i).getChildNodes();
            for (int j = 0; j < children.getLength(); j++) {
                if (children.item(j).getNodeName().equals("image")) {
                    final NamedNodeMap attrs = children.item(j).getAttributes();
                    for (int k = 0; k < attrs.getLength(); k++) {
                        if (attrs.item(k).getNodeName().contains("href")) {
                            fb2CoverId = attrs.item(k).getNodeValue();
                        }
                    }
                }
            }
        }
        // Strips the leading "#" of a local reference, so "#cover.jpg" becomes "cover.jpg", the id
        // then searched for among the <binary> tags.
        if (fb2CoverId.startsWith("#")) {
            fb2CoverId = fb2CoverId.substring(1);
        }
        return fb2CoverId;
    }

    /**
     * Uses the first <book-title> element anywhere in the description, or an empty string.
     */
    private String extractTitle(final Document descriptionXml) {
        String title = "";
        NodeList nodesTitle = descriptionXml.getElementsByTagName("book-title");
        if (nodesTitle.getLength() > 0) {
            title = normalize(getNodeText(nodesTitle.item(0)));
        }
        return title;
    }

    /**
     * Values are placed by slot index, so moving or inserting an entry shifts every later one: 0
     * null, 1 and 2 zero, 3 title, 4 authors, 5 series, 6 series number, 7 language, 8 genres, 9
     * annotation, 10 and 11 zero.
     */
    private List<Object> extractMetadata(Document descriptionXml) {
        if (App.DEBUG) LOG.notice("extractMetadata");
        final String authors = extractAuthors(descriptionXml, "|");
        final String title = extractTitle(descriptionXml);
        final String language = extractLanguage(descriptionXml);
        final Pair<String, Integer> sequence = extractSequence(descriptionXml);
        String series = "";
        int seriesNumber = 0;
        if (sequence != null) {
            series = sequence.first;
            seriesNumber = sequence.second;
        }
        final String genres = extractGenres(descriptionXml, "|");
        final String annotation = extractAnnotation(descriptionXml);
        // Title, authors, series and language are cut to 2000 characters, while genres and
        // annotation keep their full length.
        final String titleTrunc = title.length() > 2000 ? title.substring(0, 2000) : title;
        final String authorsTrunc = authors.length() > 2000 ? authors.substring(0, 2000) : authors;
        final String seriesTrunc = series.length() > 2000 ? series.substring(0, 2000) : series;
        final String languageTrunc = language.length() > 2000 ? language.substring(0, 2000) : language;
        final List<Object> metadataList = new ArrayList<>();
        int pos = 0;
        metadataList.add(pos++, null);
        metadataList.add(pos++, 0);
        metadataList.add(pos++, 0);
        metadataList.add(pos++, titleTrunc);
        metadataList.add(pos++, authorsTrunc);
        metadataList.add(pos++, seriesTrunc);
        metadataList.add(pos++, seriesNumber);
        metadataList.add(pos++, languageTrunc);
        metadataList.add(pos++, genres);
        metadataList.add(pos++, annotation);
        metadataList.add(pos++, 0);
        metadataList.add(pos, 0);
        return metadataList;
    }

    /**
     * Scans the raw stream in 100K-character chunks for an opening <binary ...> tag whose text
     * contains the cover id, gathers the text from that tag through the first "</binary>", and
     * strips the tags with unwrapBinary.
     */
    private String readCoverImageEncoded(InputStream inputStream, String fb2CoverId) throws IOException {
        if (App.DEBUG) LOG.noticeFormat("getCoverImageEncoded %s", fb2CoverId);
        String coverImage;
        StringBuilder strbuildCoverImage = new StringBuilder();

        int buflen = 100 * 1024;
        StringBuilder strbuildBacklog = new StringBuilder();
        boolean binaryItemTagFound = false;
        boolean binaryItemTagStartFound = false;

        InputStreamReader streamReader = new InputStreamReader(inputStream);
        BufferedReader reader = new BufferedReader(streamReader);

        char[] bufScan;
        int bufreadScan;

        while (true) {
            bufScan = new char[buflen];
            bufreadScan = reader.read(bufScan);
            if (bufreadScan == -1) {
                break;
            }
            String strBufScan = new String(bufScan, 0, bufreadScan);

            if (!binaryItemTagFound) {
                int tagStart;
                // The previous chunk ended inside a possible tag, so it is put in front of this
                // one; once a '>' is present the joined text is complete and the backlog is
                // emptied.
                if (binaryItemTagStartFound) {
                    strbuildBacklog.append(strBufScan);
                    strBufScan = strbuildBacklog.toString();
                    if (strBufScan.contains(">")) {
                        strbuildBacklog.setLength(0);
                        binaryItemTagStartFound = false;
                    }
                }
                tagStart = strBufScan.indexOf("<binary");
                // No "<binary" here, but the chunk ends with one of its prefixes such as "<bin",
                // so the chunk is held back to be joined with the next one.
                if (tagStart == -1 &&
                        (strBufScan.endsWith("<binar") || strBufScan.endsWith("<bina") || strBufScan.endsWith("<bin") || strBufScan.endsWith("<bi") || strBufScan.endsWith("<b") || strBufScan.endsWith("<")) &&
                        !binaryItemTagStartFound) {
                    strbuildBacklog.append(strBufScan);
                    binaryItemTagStartFound = true;
                }
                while (tagStart > -1) {
                    int tagEnd = strBufScan.indexOf(">", tagStart + 1);
                    if (tagEnd > -1) {
                        String binaryTag = strBufScan.substring(tagStart, tagEnd);
                        // The id is matched as a substring of the whole tag text, and the chunk is
                        // cut to start at that tag.
                        if (binaryTag.contains(fb2CoverId)) {
                            binaryItemTagFound = true;
                            strBufScan = strBufScan.substring(tagStart);
                            break;
                        }
                    } else {
                        // The tag is still open at the chunk's end, so the chunk goes to the
                        // backlog for the next read to complete it.
                        if (!binaryItemTagStartFound) {
                            strbuildBacklog.append(strBufScan);
                            binaryItemTagStartFound = true;
                        }
                        break;
                    }
                    tagStart = strBufScan.indexOf("<binary", tagEnd);
                }
                if (binaryItemTagFound) {
                    // When "</binary>" is in the same chunk the element is complete and scanning
                    // stops; otherwise the partial element is kept and later chunks take the else
                    // branch.
                    int tagEnd2 = strBufScan.indexOf("</binary>");
                    if (tagEnd2 > -1) {
                        strBufScan = strBufScan.substring(0, tagEnd2 + "</binary>".length());
                        strbuildCoverImage.append(strBufScan);
                        break;
                    } else {
                        strbuildCoverImage.append(strBufScan);
                    }
                }
            } else {
                // tag found in an earlier buffer: read up to the first '>'
                int tagClose = strBufScan.indexOf(">");
                if (tagClose > -1) {
                    strbuildCoverImage.append(strBufScan.substring(0, tagClose + 1));
                    break;
                }
                strbuildCoverImage.append(strBufScan);
            }
        }

        // unwrapBinary returns null unless the gathered text starts with "<binary" and ends with
        // "</binary>", and process treats that null as a failure.
        coverImage = strbuildCoverImage.toString();
        coverImage = unwrapBinary(coverImage);
        return coverImage;
    }

    /**
     * Returns the value of a double-quoted encoding attribute in an XML declaration on the first
     * line, for example UTF-8 from encoding="UTF-8". A missing or empty first line, no declaration
     * or no such attribute gives null, and readDescriptionData then uses the default charset.
     */
    private String readEncoding(InputStream inputStream) throws IOException {
        if (App.DEBUG) LOG.notice("getEncoding");
        String line;

        InputStreamReader streamReader = new InputStreamReader(inputStream);
        BufferedReader reader = new BufferedReader(streamReader);

        line = reader.readLine();
        if (line == null || line.isEmpty()) { return null; }
        char first = line.charAt(0);
        // Same cleanup as isXml, so a byte order mark or NUL padding does not hide the "<?xml"
        // prefix.
        if (first > 127 || first == 0) {
            line = line.replace("\0", "").replace("\uFFFD", "").replace("\uFEFF", "");
        }
        if (line.startsWith("<?xml")) {
            if (line.contains("encoding=\"")) {
                int encStart = line.indexOf("encoding=\"") + "encoding=\"".length();
                int encEnd = line.indexOf("\"", encStart);
                return line.substring(encStart, encEnd);
            }
        }
        return null;
    }

    /**
     * Returns the body between the end of the opening tag and "</binary>", so <binary
     * id="c">DATA</binary> gives DATA. Empty input or text not wrapped in a whole binary element
     * gives null.
     */
    private String unwrapBinary(String binary) {
        if (binary.isEmpty()) { return null; }
        if (!binary.startsWith("<binary")) {
            return null;
        }
        if (!binary.endsWith("</binary>")) {
            return null;
        }
        // The '>' search starts after "<binary", so the first '>' found closes the opening tag.
        int substrStartInData = binary.indexOf(">", "<binary".length());
        if (substrStartInData == -1) {
            return null;
        }
        int substrEndInData = binary.length() - "</binary>".length();
        substrStartInData = substrStartInData + 1;
        binary = binary.substring(substrStartInData, substrEndInData);
        return binary;
    }

    /**
     * Copies the text from "<description" through the first "</description>" inclusive, in
     * 1024-character chunks of the declared encoding. One backlog joins an opening tag split
     * between chunks, and a second carries a trailing partial end tag into the next chunk. If the
     * stream ends first, whatever was gathered is returned.
     */
    private String readDescriptionData(InputStream inputStream, String encoding) throws IOException {
        if (App.DEBUG) LOG.noticeFormat("readDescriptionData %s", encoding);
        String description;
        int buflen = 1024;

        StringBuilder strbuildDescription = new StringBuilder();
        StringBuilder strbuildBacklog = new StringBuilder();
        StringBuilder strbuildBacklog2 = new StringBuilder();
        char[] bufdata;
        int bufreaddata;
        boolean binaryItemTagFound = false;
        boolean binaryItemTagBacklogAddedFromReading = false;
        boolean binaryItemTagEndFound = false;

        // without a declared encoding, read with the default charset like the other readers
        InputStreamReader streamReader = encoding != null
                ? new InputStreamReader(inputStream, encoding)
                : new InputStreamReader(inputStream);
        BufferedReader reader = new BufferedReader(streamReader);

        while (true) {
            bufdata = new char[buflen];
            bufreaddata = reader.read(bufdata);
            if (bufreaddata == -1) {
                break;
            }
            String strBufData = new String(bufdata, 0, bufreaddata);

            if (binaryItemTagEndFound) {
                strbuildBacklog2.append(strBufData);
                strBufData = strbuildBacklog2.toString();
                strbuildBacklog2.setLength(0);
                binaryItemTagEndFound = false;
            }
            if (!binaryItemTagFound) {
                if (binaryItemTagBacklogAddedFromReading) {
                    strbuildBacklog.append(strBufData);
                    strBufData = strbuildBacklog.toString();
                    // Once the joined text holds a '>', the split opening tag is complete and the
                    // backlog is cleared.
                    if (strBufData.contains(">")) {
                        strbuildBacklog.setLength(0);
                        binaryItemTagBacklogAddedFromReading = false;
                    }
                }
                int tagStart = strBufData.indexOf("<description");
                // No "<description" yet, but the chunk ends with one of its prefixes, so it is
                // kept to be joined with the next chunk.
                if (tagStart == -1 &&
                        (strBufData.endsWith("<descriptio") || strBufData.endsWith("<descripti") || strBufData.endsWith("<descript") || strBufData.endsWith("<descrip") ||
                                strBufData.endsWith("<descri") || strBufData.endsWith("<descr") || strBufData.endsWith("<desc") || strBufData.endsWith("<des") || strBufData.endsWith("<de") || strBufData.endsWith("<d") || strBufData.endsWith("<") ) &&
                        !binaryItemTagBacklogAddedFromReading) {
                    strbuildBacklog.append(strBufData);
                    binaryItemTagBacklogAddedFromReading = true;
                }
                if (tagStart > -1) {
                    // The opening tag counts as found only when its '>' is in the same text;
                    // otherwise the chunk goes to the backlog.
                    if (strBufData.indexOf(">", tagStart + 1) > -1) {
                        binaryItemTagFound = true;
                        strBufData = strBufData.substring(tagStart);
                    } else {
                        if (!binaryItemTagBacklogAddedFromReading) {
                            strbuildBacklog.append(strBufData);
                            binaryItemTagBacklogAddedFromReading = true;
                        }
                    }
                }
                if (binaryItemTagFound) {
                    int tagEnd2 = strBufData.indexOf("</description>");
                    if (tagEnd2 > -1) {
                        strBufData = strBufData.substring(0, tagEnd2 + "</description>".length());
                        strbuildDescription.append(strBufData);
                        break;
                    } else {
                        // The chunk may end partway through "</description>", so text up to the
                        // last '<' is kept and the rest carried on: a chunk ending in "x</desc"
                        // appends "x" and carries "</desc".
                        if (strBufData.endsWith("</descriptio") || strBufData.endsWith("</descripti") || strBufData.endsWith("</descript") || strBufData.endsWith("</descrip") ||
                                strBufData.endsWith("</descri") || strBufData.endsWith("</descr") || strBufData.endsWith("</desc") || strBufData.endsWith("</des") || strBufData.endsWith("</de") || strBufData.endsWith("</d") || strBufData.endsWith("</") || strBufData.endsWith("<")) {
                            int idx = strBufData.lastIndexOf("<");
                            String part1 = strBufData.substring(0, idx);
                            strbuildDescription.append(part1);
                            String part2 = strBufData.substring(idx);
                            strbuildBacklog2.append(part2);
                            binaryItemTagEndFound = true;
                        } else {
                            strbuildDescription.append(strBufData);
                        }
                    }
                }
            } else {
                int tagEnd2 = strBufData.indexOf("</description>");
                if (tagEnd2 > -1) {
                    strBufData = strBufData.substring(0, tagEnd2 + "</description>".length());
                    strbuildDescription.append(strBufData);
                    break;
                } else {
                    if (strBufData.endsWith("</descriptio") || strBufData.endsWith("</descripti") || strBufData.endsWith("</descript") || strBufData.endsWith("</descrip") ||
                            strBufData.endsWith("</descri") || strBufData.endsWith("</descr") || strBufData.endsWith("</desc") || strBufData.endsWith("</des") || strBufData.endsWith("</de") || strBufData.endsWith("</d") || strBufData.endsWith("</") || strBufData.endsWith("<")) {
                        int idx = strBufData.lastIndexOf("<");
                        String part1 = strBufData.substring(0, idx);
                        strbuildDescription.append(part1);
                        String part2 = strBufData.substring(idx);
                        strbuildBacklog2.append(part2);
                        binaryItemTagEndFound = true;
                    } else {
                        strbuildDescription.append(strBufData);
                    }
                }
            }
        }

        description = strbuildDescription.toString();
        return description;
    }

    @Override
    public List<Object> getMetadata() {
        return metadata;
    }

    @Override
    public Bitmap getCoverImage() {
        return coverImage;
    }

    /**
     * Runs the passes in order: XML check, encoding, description, metadata, then the cover only
     * when the description names one, rewinding to the mark before each pass.
     */
    @Override
    public void process() throws Exception {
        if (App.DEBUG) LOG.notice("process GO");

        if (!input.markSupported()) {
            throw new IOException("inputStream needs to be BufferedInputStream");
        }
        // Under the InputStream contract, reset is only promised while at most 1 MiB has been read
        // since this mark.
        input.mark(1024 * 1024);

        boolean fb2 = isXml(input);
        if (!fb2) throw new Exception("Input stream is not XML");
        input.reset();

        String encoding = readEncoding(input);
        input.reset();

        String description = readDescriptionData(input, encoding);
        input.reset();

        if (App.DEBUG) LOG.notice("convertStringToXMLDocument");
        Document descriptionXml = DocParser.convertStringToXMLDocument(description);
        if (descriptionXml == null) throw new Exception("document is malformed");

        metadata = extractMetadata(descriptionXml);

        final String pageNode = extractCoverPageId(descriptionXml);
        // Without a coverpage, processing ends normally with metadata set and coverImage null.
        if (pageNode.isEmpty()) {
            LOG.notice("no coverpage");
            return;
        }
        String coverEncoded = readCoverImageEncoded(input, pageNode);
        // A missing cover body throws, though metadata is already stored and stays readable
        // through getMetadata.
        if (coverEncoded == null || coverEncoded.isEmpty()) {
            throw new Exception("failed extracting coverpage bin for id = " + pageNode);
        }
        // decodeImage may still leave coverImage null when the bytes are not an image.
        coverImage = decodeImage(coverEncoded);
        if (App.DEBUG) LOG.notice("process OK");
    }

}
