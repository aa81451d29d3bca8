/*
 * Parses the range string once, in the constructor, into start and end keys and their page
 * numbers, and keeps the original text for toKey. The group fields are stored as given and are not
 * used here.
 */
package org.velnerix.codec.position;

import org.velnerix.book.PositionGroup;

/**
 * A stretch of a document written as "start|end", where each key is "page" or "page:xpath". The
 * end is optional; without it endPage is -1.
 */
public class PositionRange {
    public final int groupId;
    public final int id;
    public final int groupSize;
    public final PositionGroup group;
    public final int startPage;
    public final int endPage;
    private final String range;
    private final String startKey;
    private final String endKey;

    public PositionRange(final int groupId, final String range, final int id, final int groupSize,
                         final PositionGroup group) {
        this.groupId = groupId;
        this.id = id;
        this.groupSize = groupSize;
        this.group = group;
        this.range = range;
        // Only the first bar splits: 12:/body/p[3]|14:/body/p[1] gives start page 12 and end page
        // 14, while 7 alone gives start page 7 and endPage -1. range must not be null.
        final int bar = range.indexOf('|');
        startKey = bar < 0 ? range : range.substring(0, bar);
        endKey = bar < 0 ? null : range.substring(bar + 1);
        startPage = pageOf(startKey);
        endPage = endKey == null ? -1 : pageOf(endKey);
    }

    /**
     * Takes the text before the first colon; a non-numeric page throws NumberFormatException out
     * of the constructor.
     */
    private static int pageOf(final String key) {
        final int colon = key.indexOf(':');
        return Integer.parseInt(colon < 0 ? key : key.substring(0, colon));
    }

    /**
     * Everything after the first colon is the xpath, so it may hold more colons; a null key or a
     * key without a colon gives null.
     */
    private static String xpathOf(final String key) {
        final int colon = key == null ? -1 : key.indexOf(':');
        return colon < 0 ? null : key.substring(colon + 1);
    }

    public String getStartKey() {
        return startKey;
    }

    public String getEndKey() {
        return endKey;
    }

    public String toKey() {
        return range;
    }

    /**
     * True when the xpath is the start or the end of this range.
     */
    public boolean containsXPath(final String xPath) {
        if (xPath == null) {
            return false;
        }
        // Only the two ends are checked, not xpaths lying between them.
        return xPath.equals(xpathOf(startKey)) || xPath.equals(xpathOf(endKey));
    }

    @Override
    public String toString() {
        return "PositionRange{" + range + '}';
    }
}
