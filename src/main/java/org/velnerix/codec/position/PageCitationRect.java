/*
 * Adds the owning citation's id to a page rectangle, so a drawn highlight can be traced back to
 * its citation.
 */
package org.velnerix.codec.position;

/**
 * Rectangle of a citation's text on a page; citationId is the citation it belongs to.
 */
public class PageCitationRect extends PagePositionRect {
    public final int citationId;

    public PageCitationRect(float left, float top, float right, float bottom, String value,
                            int citationId) {
        super(left, top, right, bottom, value);
        this.citationId = citationId;
    }
}
