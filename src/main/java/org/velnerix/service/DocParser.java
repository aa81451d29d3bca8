/*
 * Sets the contract of a document metadata parser: callers run process first, then read
 * getMetadata and getCoverImage. The static and protected helpers give subclasses XML parsing and
 * text cleanup for that work.
 */
package org.velnerix.service;

import android.graphics.Bitmap;

import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Base of the metadata parsers: process() reads the document, then getMetadata() gives the
 * positional list (see Fb2Parser) and getCoverImage() the cover, or null.
 */
public abstract class DocParser {

    public abstract List<Object> getMetadata();

    public abstract Bitmap getCoverImage();

    public abstract void process() throws Exception;

    /** Parses XML text into a DOM; null when the text is not well-formed. */
    public static Document convertStringToXMLDocument(String xml) {
        // Any failure, from building the parser to malformed input, ends in null, so callers check
        // for null rather than catch.
        try {
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Element names keep their prefixes as written, and no DTD validation is done.
            factory.setNamespaceAware(false);
            factory.setValidating(false);
            final DocumentBuilder builder = factory.newDocumentBuilder();
            return builder.parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            return null;
        }
    }

    /** Collapses runs of white space to one space and trims. */
    protected String normalize(String text) {
        if (text == null) {
            return "";
        }
        // Example: "  War \n and   Peace " becomes "War and Peace".
        return text.replaceAll("\\s+", " ").trim();
    }

    /** The text content of a node and its descendants, never null. */
    protected String getNodeText(Node node) {
        // getTextContent joins the text of all descendants, so nested markup such as emphasis
        // stays in the result without its tags.
        final String text = node.getTextContent();
        return text == null ? "" : text;
    }
}
