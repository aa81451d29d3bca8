/*
 * Immutable word record; text is a public field, while xPath and the hidden flag are read through
 * getters.
 */
package org.velnerix.book;

/**
 * One word of a text with its xpath; hidden words are not shown.
 */
public class Word {
    public final String text;
    private final String xPath;
    private final boolean hidden;

    public Word(String text, String xPath, boolean hidden) {
        this.text = text;
        this.xPath = xPath;
        this.hidden = hidden;
    }

    public String getXPath() {
        return xPath;
    }

    public boolean isHidden() {
        return hidden;
    }
}
