/*
 * A Navigator over a document's speech positions ("utters"), each keyed by its xpath, with a
 * cursor that next and previous move and that current turns into a Step. The constructor parses
 * JSON strings into positions, drops entries that fail to parse and duplicate xpaths, and places
 * the cursor on the given position. update splices a batch of newly loaded positions after or
 * before an anchor, or replaces the whole list. It then recomputes lastIndex and moves the cursor
 * to the old current position in the new list. The list and cursor are shared state, and next and
 * previous are synchronized.
 */
package org.velnerix;

import android.graphics.Bitmap;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.velnerix.book.Book;
import org.velnerix.codec.position.SpeechPosition;
import org.velnerix.event.UtterUpdate;

import cyrenor.android.utils.L;

class DocUtterRepository extends Navigator {
    private final long docId;
    private final int startIndex;
    private final Bitmap cover;
    /**
     * lastIndex is always utters.size() - 1 and is recomputed every time the list is replaced.
     */
    private int lastIndex;
    /**
     * The cursor is found with List.indexOf, so it depends on SpeechPosition's equality and is -1
     * when the position is not in the list.
     */
    private int currentIndex;
    private List<SpeechPosition> utters;
    private String docTitle;
    private String docSubtitle;

    public DocUtterRepository(final Book doc, final Bitmap cover,
                              final String[] uttersJSON, final String posJSON,
                              final int startIndex) {
        this.docId = doc.getId();
        this.startIndex = startIndex;
        this.cover = cover;
        utters = parseUtters(uttersJSON);
        lastIndex = utters.size() - 1;
        currentIndex = utters.indexOf(parseUtter(posJSON));
        setDocInfo(doc.getShortTitle(), doc.getSourceUrl());
    }

    /**
     * Keeps the first position for each xpath and skips any xpath already in used. The set is
     * modified, so callers can pre-seed it. For example, xpaths [a, b, a, c] with used = {b} give
     * [a, c].
     */
    private static List<SpeechPosition> dedupeUtters(final List<SpeechPosition> list,
                                                     final Set<String> used) {
        List<SpeechPosition> res = new ArrayList<>();
        for (SpeechPosition pos : list) {
            final String xpath = pos.getXpath();
            if (used.contains(xpath)) {
                if (App.debugLogging) {
                    L.debugf("DocUttersRepository createList skip:%s", pos);
                }
                continue;
            }
            used.add(xpath);
            res.add(pos);
        }
        return res;
    }

    /**
     * Uses the same first-wins dedupe as dedupeUtters, and also drops strings that failed to
     * parse.
     */
    private List<SpeechPosition> parseUtters(final String[] uttersJSON) {
        List<SpeechPosition> list = new ArrayList<>();
        Set<String> used = new HashSet<>();
        for (String json : uttersJSON) {
            final SpeechPosition pos = parseUtter(json);
            if (pos != null) {
                final String xpath = pos.getXpath();
                if (!used.contains(xpath)) {
                    used.add(xpath);
                    list.add(pos);
                }
            }
        }

        return list;
    }

    /**
     * Errors are printed rather than thrown. If the string does not parse, json stays null and is
     * still passed to SpeechPosition; a JSONException there makes the result null.
     */
    private SpeechPosition parseUtter(final String uttersJSON) {
        JSONObject json = null;
        try {
            json = new JSONObject(uttersJSON);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SpeechPosition pos = null;
        try {
            pos = new SpeechPosition(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return pos;
    }

    /**
     * Returns null at the last position, so a Step built there has no next neighbour.
     */
    private SpeechPosition getNextUtter() {
        if (currentIndex == lastIndex) {
            return null;
        }
        return utters.get(currentIndex + 1);
    }

    private SpeechPosition getPrevUtter() {
        if (currentIndex == 0) {
            return null;
        }
        return utters.get(currentIndex - 1);
    }

    /**
     * Keeps the list up to and including the anchor, drops everything after it, and appends the
     * new batch with duplicates and the anchor's xpath removed. For example, [a, b, c, d] with
     * anchor b and batch [b, x, y] gives [a, b, x, y]. If the anchor is not found, the old list is
     * returned unchanged.
     */
    private static List<SpeechPosition> insertAfter(final List<SpeechPosition> list,
                                                    final SpeechPosition pos,
                                                    final List<SpeechPosition> utters) {
        final int index = list.indexOf(pos);
        if (index == -1) {
            if (App.debugLogging) {
                L.warn("DocUttersRepository insertAfterPosition pos not found");
            }
            return list;
        }

        final Set<String> used = new HashSet<>();
        used.add(pos.getXpath());
        List<SpeechPosition> res = new ArrayList<>();

        // subList is only a view of the old list, but addAll below copies its elements into the
        // new res list.
        final List<SpeechPosition> list1 = list.subList(0, index + 1);

        final List<SpeechPosition> list2 = dedupeUtters(utters, used);

        res.addAll(list1);
        res.addAll(list2);

        if (App.debugLogging) {
            L.infof("DocUttersRepository added after index:%d, list:%d, utters:%d, " +
                            "list1:%d, list2:%d, res:%d",
                    index, list.size(), utters.size(), list1.size(), list2.size(), res.size());
        }

        return res;
    }

    /**
     * This is the mirror of insertAfter: the deduped batch comes first, then the list from the
     * anchor to the end. Items before the anchor are dropped. For example, [a, b, c, d] with
     * anchor c and batch [x, y, c] gives [x, y, c, d].
     */
    private static List<SpeechPosition> insertBefore(final List<SpeechPosition> list,
                                                     final SpeechPosition pos,
                                                     final List<SpeechPosition> utters) {
        final int index = list.indexOf(pos);
        if (index == -1) {
            if (App.debugLogging) {
                L.warn("DocUttersRepository insertBeforePosition pos not found");
            }
            return list;
        }

        final Set<String> used = new HashSet<>();
        used.add(pos.getXpath());
        List<SpeechPosition> res = new ArrayList<>();

        final List<SpeechPosition> list2 = dedupeUtters(utters, used);
        final List<SpeechPosition> list1 = list.subList(index, list.size());

        res.addAll(list2);
        res.addAll(list1);

        if (App.debugLogging) {
            L.infof("DocUttersRepository added before index:%d, list:%d, utters:%d, " +
                            "list1:%d, list2:%d, res:%d",
                    index, list.size(), utters.size(), list2.size(), list1.size(), res.size());
        }

        return res;
    }

    /**
     * The anchor is looked up in the new batch, not in the old list. If it is present, the deduped
     * batch replaces the list entirely: current c with batch [p, c, q] gives [p, c, q]. Otherwise
     * the old list is kept.
     */
    private List<SpeechPosition> truncateUtters(final List<SpeechPosition> list,
                                                final SpeechPosition pos,
                                                final List<SpeechPosition> utters) {
        final int index = utters.indexOf(pos);
        if (index == -1) {
            if (App.debugLogging) {
                L.warn("DocUttersRepository truncateList pos not found");
            }
            return list;
        }

        final Set<String> used = new HashSet<>();
        final List<SpeechPosition> res = dedupeUtters(utters, used);

        if (App.debugLogging) {
            L.infof("DocUttersRepository trancate index:%d, list:%d, utters:%d, res:%d",
                    index, list.size(), utters.size(), res.size());
        }

        return res;
    }

    /**
     * Builds a URI with the scheme "xpath", the xpath string as its scheme-specific part, and no
     * fragment.
     */
    public static Uri buildXpathUri(final String xpath) {
        return Uri.fromParts("xpath", xpath, null);
    }

    @Override
    public Step current() {
        final SpeechPosition pos = utters.get(currentIndex);
        // The Step carries both neighbours of the current position, and either can be null at the
        // ends of the list.
        return new Step(docTitle, docSubtitle, cover, buildXpathUri(pos.getXpath()),
                -1, docId, pos,
                getPrevUtter(),
                getNextUtter(),
                this.startIndex);
    }

    @Override
    synchronized public Step next() {
        // At the end this returns null and leaves the cursor where it is.
        if (currentIndex != lastIndex) {
            currentIndex += 1;
            return current();
        }
        return null;
    }

    @Override
    synchronized public Step previous() {
        if (currentIndex != 0) {
            currentIndex -= 1;
            return current();
        }
        return null;
    }

    @Override
    public void update(final Object data) {
        // Any payload other than an UtterUpdate is rejected.
        if (!(data instanceof UtterUpdate)) {
            throw new IllegalStateException();
        }

        UtterUpdate e = (UtterUpdate) data;
        // These values are captured before the list is replaced. The current position is what lets
        // the cursor be found again afterwards.
        final SpeechPosition currentPosition = utters.get(currentIndex);
        final SpeechPosition firstPosition = utters.get(0);
        final SpeechPosition lastPosition = utters.get(lastIndex);

        if (App.debugLogging) {
            L.tracef("DocUttersRepository info \n" +
                            "first:%s, \n" +
                            "curr:%s, \n" +
                            "last:%s, \n" +
                            "size:%d",
                    firstPosition, currentPosition,
                    lastPosition,
                    utters.size()
            );
            L.tracef("DocUttersRepository update \n" +
                            "prev:%s, \n" +
                            "next:%s, \n" +
                            "size:%d",
                    e.prev, e.next,
                    e.utters.size());
        }

        // A prev anchor takes priority over a next anchor when both are set.
        if (e.prev != null) {
            utters = insertAfter(utters, e.prev, e.utters);
        } else if (e.next != null) {
            utters = insertBefore(utters, e.next, e.utters);
        } else {
            if (App.debugLogging) {
                L.warn("DocUttersRepository update e.prev == null && e.next == null");
            }
            utters = truncateUtters(utters, currentPosition, e.utters);
        }

        lastIndex = utters.size() - 1;
        // If the old current position is absent from the new list, the cursor becomes -1.
        currentIndex = utters.indexOf(currentPosition);
    }

    /**
     * current() puts these values into every Step. The constructor passes the book's short title
     * and its source URL.
     */
    public void setDocInfo(final String docTitle, final String docSubtitle) {
        this.docTitle = docTitle;
        this.docSubtitle = docSubtitle;
    }
}
