/*
 * Holds a pair of counts that a listener can show as done out of total, e.g. 3 of 8 links.
 */
package org.velnerix.event;

/**
 * How far the download of a document's linked copies has got: done of total links.
 */
public class DownloadProgress {
    public final int done;
    public final int total;

    public DownloadProgress(int done, int total) {
        this.done = done;
        this.total = total;
    }
}
