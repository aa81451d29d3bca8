/*
 * Holds a pair of progress counts, e.g. firstCount 120 folders scanned and secondCount 2 matching
 * files.
 */
package org.velnerix.event;

/**
 * The two counts a running scan for a missing document shows: folders looked through so far, and
 * files found with the document's name.
 */
public class PageCounts {
    public final int firstCount;
    public final int secondCount;

    public PageCounts(int firstCount, int secondCount) {
        this.firstCount = firstCount;
        this.secondCount = secondCount;
    }
}
