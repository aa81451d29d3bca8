/*
 * Defines three document filters and the static helpers that read, change and apply the stored
 * selection. getActive turns the stored name set into filters in enum order, and forMode narrows
 * them to the kind of list. filter then keeps the documents that every remaining filter accepts.
 * set and clearAll rewrite the stored set and post a FiltersChangedEvent with the recomputed
 * active filters.
 */
package org.velnerix.library;

import android.content.SharedPreferences;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.velnerix.book.Book;
import org.velnerix.book.LangInfo;
import org.velnerix.event.FiltersChangedEvent;
import org.velnerix.pref.Prefs;

import cyrenor.android.utils.CyrenorUtils;

/**
 * Filters that hide documents from the library lists. Filters of one group exclude each other
 * (a doc is either read or unread). The active set is stored in the preferences and applies only
 * while Prefs.filtersEnabled is on.
 */
public enum DocFilter {
    UNREAD(0),
    READ(0),
    NO_COLLECTION(1);

    private static final String KEY = "library_filters";

    /**
     * UNREAD and READ share group 0; NO_COLLECTION is alone in group 1.
     */
    public final int group;

    DocFilter(int group) {
        this.group = group;
    }

    private boolean accepts(Book doc) {
        switch (this) {
            case UNREAD:
                return !doc.isRead();
            case READ:
                return doc.isRead();
            default:
                // Reached only for NO_COLLECTION, which passes docs whose tag array is null or
                // empty.
                return doc.getTags() == null || doc.getTags().length == 0;
        }
    }

    public static DocFilter[] getActive() {
        // With the master switch off the result is always empty, whatever is stored.
        if (!Prefs.get().filtersEnabled) {
            return new DocFilter[0];
        }
        // The empty default covers a first run with no stored key.
        final Set<String> names = CyrenorUtils.getPrefs().getStringSet(KEY, new HashSet<String>());
        final List<DocFilter> active = new ArrayList<>();
        // Iterating values() rather than the stored names keeps enum order and ignores stored
        // names that match no constant.
        for (DocFilter f : values()) {
            if (names.contains(f.name())) {
                active.add(f);
            }
        }
        return active.toArray(new DocFilter[0]);
    }

    /**
     * The filters that apply to a list of the given mode: doc lists only, and NO_COLLECTION not
     * inside a collection.
     */
    public static DocFilter[] forMode(DocFilter[] filters, LangInfo.Mode mode) {
        // A null mode, or any kind outside these eight, gets no filters at all.
        if (mode == null || !mode.isAny(LangInfo.Mode.DOCS, LangInfo.Mode.RECENT, LangInfo.Mode.DOWNLOADS,
                LangInfo.Mode.AUTHOR, LangInfo.Mode.SUBJECT, LangInfo.Mode.SERIES, LangInfo.Mode.FOLDER,
                LangInfo.Mode.COLLECTION)) {
            return new DocFilter[0];
        }
        final List<DocFilter> result = new ArrayList<>();
        for (DocFilter f : filters) {
            // For example, {READ, NO_COLLECTION} in COLLECTION mode becomes {READ}.
            if (!(f == NO_COLLECTION && mode == LangInfo.Mode.COLLECTION)) {
                result.add(f);
            }
        }
        return result.toArray(new DocFilter[0]);
    }

    /**
     * The docs that pass every filter, in their order.
     */
    public static List<Book> filter(List<Book> docs, DocFilter[] filters) {
        final List<Book> result = new ArrayList<>();
        for (Book doc : docs) {
            boolean pass = true;
            for (DocFilter f : filters) {
                // An empty filter array lets every doc through. Once pass is false, && skips the
                // remaining accepts calls.
                pass = pass && f.accepts(doc);
            }
            if (pass) {
                result.add(doc);
            }
        }
        return result;
    }

    /**
     * Identity comparison is enough for enum constants.
     */
    public static boolean contains(DocFilter[] filters, DocFilter filter) {
        for (DocFilter f : filters) {
            if (f == filter) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same as set(filter, false), including the posted event.
     */
    public static void disable(DocFilter filter) {
        set(filter, false);
    }

    /** Whether the filter is in the stored set, applied or not. */
    public static boolean isChosen(DocFilter filter) {
        return CyrenorUtils.getPrefs().getStringSet(KEY, new HashSet<String>()).contains(filter.name());
    }

    /** Adds the filter to the stored set or removes it from it. */
    public static void set(DocFilter filter, boolean on) {
        final SharedPreferences prefs = CyrenorUtils.getPrefs();
        // Copied before editing, because the set that SharedPreferences returns must not be
        // modified in place.
        final Set<String> names = new HashSet<>(prefs.getStringSet(KEY, new HashSet<String>()));
        if (on) {
            names.add(filter.name());
        } else {
            names.remove(filter.name());
        }
        // apply saves asynchronously, but the in-memory preferences already hold the new set, so
        // getActive below sees the change.
        prefs.edit().putStringSet(KEY, names).apply();
        EventBus.getDefault().post(new FiltersChangedEvent(getActive()));
    }

    public static void clearAll() {
        // Removing the key makes later reads fall back to the empty default.
        CyrenorUtils.getPrefs().edit().remove(KEY).apply();
        EventBus.getDefault().post(new FiltersChangedEvent(getActive()));
    }
}
