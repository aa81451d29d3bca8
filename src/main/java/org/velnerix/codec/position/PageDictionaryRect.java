/*
 * Pairs a page rectangle with the words it covers, wrapped in a WordGroup.
 */
package org.velnerix.codec.position;

import org.velnerix.book.Word;

import java.util.List;

/**
 * Rectangle of a looked-up word group on a page; position lists the words it covers.
 */
public class PageDictionaryRect extends PagePositionRect {
    public final WordGroup position;

    public PageDictionaryRect(float left, float top, float right, float bottom, String value,
                              List<Word> words) {
        super(left, top, right, bottom, value);
        // WordGroup keeps the caller's list itself, not a copy, so later changes to that list show
        // through getWords.
        this.position = new WordGroup(words);
    }

    public static class WordGroup {
        private final List<Word> words;

        public WordGroup(final List<Word> words) {
            this.words = words;
        }

        public Iterable<Word> getWords() {
            return words;
        }
    }
}
