/*
 * Hit tests that the page modes call with tap coordinates as fractions of the page. Notes, note
 * words, search hits and speech rects are matched against the page's own lists, and controls are
 * passed to LinkTaps.
 */
package org.velnerix.read.pagemode;

import android.graphics.RectF;

import de.greenrobot.event.EventBus;

import java.util.List;

import org.velnerix.codec.position.NotePosition;
import org.velnerix.codec.position.PagePositionRect;
import org.velnerix.codec.position.PageSearchRect;
import org.velnerix.codec.position.PositionRange;
import org.velnerix.codec.position.SpeechPosition;
import org.velnerix.doc.DictionaryRects;
import org.velnerix.read.Document;
import org.velnerix.read.PageView;
import org.velnerix.read.ReadActivity;

/** Hit tests of a tap at x, y (page fractions) against what lies on a page. */
class HitTests {
    /** A control acts like a link to its target. */
    static boolean hitControl(ReadActivity activity, PagePositionRect control) {
        return LinkTaps.handle(activity, control);
    }

    /** The page's note when the tap is on its icon, drawn at the page's top right corner. */
    static NotePosition findNote(PageView page, Document pages, float x, float y, float zoom) {
        final List<NotePosition> notes = page.notes;
        // The icon area shrinks as zoom grows: at zoom 2 the tap must lie within 0.05 of the right
        // and top edges. Only the first note is ever returned.
        final float reach = 0.1f / zoom;
        return page.hasNoteIcon() && notes != null && !notes.isEmpty() && x > 1 - reach && y < reach
                ? notes.get(0) : null;
    }

    /** The note whose marked word is under the tap. */
    static NotePosition findNoteWord(PageView page, Document pages, float x, float y) {
        final List<DictionaryRects> words = page.getDictRects();
        final List<NotePosition> notes = page.notes;
        if (words == null || notes == null) {
            return null;
        }
        for (DictionaryRects word : words) {
            // Only dictionary marks that are notes count; a rect that contains the tap is tied to
            // its note by equal keys.
            if (!word.position.isNote()) {
                continue;
            }
            for (RectF r : word) {
                if (r.contains(x, y)) {
                    for (NotePosition note : notes) {
                        // A word with no note of the same key falls through to the words after it.
                        if (note.getKey().equals(word.position.toKey())) {
                            return note;
                        }
                    }
                }
            }
        }
        return null;
    }

    /** A tapped search hit becomes the current one. */
    static boolean hitSearch(ReadActivity activity, EventBus bus, PageView page, PageSearchRect rect, float x, float y) {
        if (rect == null) {
            return false;
        }
        // Posts the hit as a range whose text is "page:xPath", for example "3:" followed by the
        // rect's xPath on page 3; any non-null rect counts as a hit.
        bus.post(new PositionRange(0, page.number + ":" + rect.xPath, 0, 1, null));
        return true;
    }

    static boolean hitSpeech(PageView page, SpeechPosition position, float x, float y) {
        final List<PagePositionRect> rects = position.getRects(page);
        // A position with no rects on this page is never hit.
        for (int i = 0; rects != null && i < rects.size(); i++) {
            if (rects.get(i).contains(x, y)) {
                return true;
            }
        }
        return false;
    }
}
