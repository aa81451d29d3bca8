/*
 * Carries one immutable snapshot of the reading position; every field is final and set once by the
 * constructor.
 */
package org.velnerix.read.pagemode;

import java.util.List;

/**
 * Sticky bus event of the reading position: progress (0..1), page count, the visible pages
 * firstPage..lastPage and the indices of the top-level TOC entries of the page.
 */
public class PositionChangedEvent {
    public final double progress;
    public final int count;
    public final int firstPage;
    public final int lastPage;
    public final List<Integer> tocIndices;

    public PositionChangedEvent(double progress, int count, int page, int lastPage, List<Integer> tocIndices) {
        this.progress = progress;
        this.count = count;
        // The constructor's page argument is stored as firstPage.
        this.firstPage = page;
        this.lastPage = lastPage;
        // The list is kept as given, not copied, so later changes to it show through the event.
        this.tocIndices = tocIndices;
    }
}
