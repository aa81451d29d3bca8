/*
 * Shows one library location (folders plus Book documents) in a RecyclerView grid and keeps that
 * list in step with background changes. applyDoc sets currentDoc, docMode and listMode, swaps in a
 * new adapter when the location changes, and loads sort order and filters. reloadList then asks
 * DocsLoader for a load and keeps its request id in pendingLoadId. Results come back on the
 * EventBus as DocsLoadedEvent: the pending id fills or extends docs and folders, page by page. Ids
 * held in pendingIds are partial reloads merged in place, and ids in ignoredIds mark edits made
 * here whose change events must be skipped once. Selection, swipe-to-remove with undo snackbars
 * and the menu actions all work on this shared state.
 */
package org.velnerix.library;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import e.a.a.a;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.velnerix.App;
import org.velnerix.BaseFragment;
import org.velnerix.BaseSnackbarManager;
import org.velnerix.ExposedActivity;
import org.velnerix.FilepickerActivity;
import org.velnerix.MainActivity;
import org.velnerix.Premium;
import org.velnerix.R;
import org.velnerix.SimpleDocsListActivity;
import org.velnerix.UnlockActivity;
import org.velnerix.book.Book;
import org.velnerix.book.LangInfo;
import org.velnerix.core.DocsCache;
import org.velnerix.core.DocsIndex;
import org.velnerix.db.DbUpgrade;
import org.velnerix.event.AccessChangedEvent;
import org.velnerix.event.DocCollectionEvent;
import org.velnerix.event.DocMarkedEvent;
import org.velnerix.event.DocOpenedEvent;
import org.velnerix.event.DocProcessedEvent;
import org.velnerix.event.DocStateEvent;
import org.velnerix.event.DocUpdatedEvent;
import org.velnerix.event.DocsChangedEvent;
import org.velnerix.event.DocsDeletedEvent;
import org.velnerix.event.DocsLoadedEvent;
import org.velnerix.event.DocsMovedEvent;
import org.velnerix.event.DocsRedrawEvent;
import org.velnerix.event.FiltersChangedEvent;
import org.velnerix.event.LibraryChangedEvent;
import org.velnerix.event.LocationAddedEvent;
import org.velnerix.event.LocationDeletedEvent;
import org.velnerix.event.LocationRenamedEvent;
import org.velnerix.event.ScanStateEvent;
import org.velnerix.event.SelectionChangedEvent;
import org.velnerix.event.SelectionClosedEvent;
import org.velnerix.event.ThumbsChangedEvent;
import org.velnerix.event.TrashChangedEvent;
import org.velnerix.exception.DirAccessDenied;
import org.velnerix.exception.ZipAccessDenied;
import org.velnerix.exception.ZipFileIsDirectory;
import org.velnerix.library.cards.DocCardHolder;
import org.velnerix.library.cards.RuriHomeHolder;
import org.velnerix.nav.StorageAccess;
import org.velnerix.pref.Prefs;
import org.velnerix.pref.PrefsActivity;
import org.velnerix.pref.PrefsChangedEvent;
import org.velnerix.saf.SafTree;
import org.velnerix.saf.SafTrees;
import org.velnerix.search.AuthorDialog;
import org.velnerix.search.CollectionDialog;
import org.velnerix.search.DocumentOpener;
import org.velnerix.search.HelpDialog;
import org.velnerix.search.InfoDialog;
import org.velnerix.search.ScanDialog;
import org.velnerix.search.SelectDialog;
import org.velnerix.search.SubjectDialog;
import org.velnerix.search.SupportDialog;
import org.velnerix.service.Bookmark;
import org.velnerix.service.DocHashInfo;
import org.velnerix.service.DocsLoader;
import org.velnerix.service.DocsService;
import org.velnerix.service.LibraryPaths;
import org.velnerix.service.Scanner;
import org.velnerix.service.SyncManager;
import org.velnerix.service.TrashCleaner;
import org.velnerix.util.AppUpdateChecker;
import org.velnerix.util.RateDialog;
import org.velnerix.widget.DataLayoutHelper;

import cyrenor.android.utils.L;
import cyrenor.android.utils.SnackbarManager;
import cyrenor.android.utils.UiHandler;
import cyrenor.android.utils.CyrenorUtils;
import cyrenor.android.utils.widget.ZenDialogs;

/**
 * Most state here is read by several event handlers. Any path that changes currentDoc should go
 * through applyDoc so that docMode, listMode, the adapter, filters and the pending load ids stay
 * consistent. onCreate registers with the EventBus and onDestroy unregisters, so events reach an
 * instance only between those two calls.
 */
public class RuriFragment extends BaseFragment {
    private static final String KEY_1 = a.a(5273235710118407592L);
    private static final String KEY_2 = a.a(5273235637103963560L);
    private static final String KEY_3 = a.a(5273235499665010088L);
    private static final String KEY_4 = a.a(5273235379405925800L);
    private static final String KEY_5 = a.a(5273235306391481768L);
    private static final String KEY_6 = a.a(5273235181837430184L);
    private static final String KEY_7 = a.a(5273235070168280488L);
    private static final String KEY_8 = a.a(5273234937024294312L);
    private static final String KEY_9 = a.a(5273234790995406248L);
    private static final String KEY_10 = a.a(5273234649261485480L);
    private static final String KEY_11 = a.a(5273234507527564712L);

    /**
     * Static, so it is shared by every instance. While it is false, the endAnimations call and its
     * posted repeat run after an adapter swap and after the first fill of a new adapter.
     */
    private static boolean skipAnimations = false;

    /**
     * The filters in force for the current docMode. An empty array means no filtering. When it is
     * non-empty, an empty list shows the filter prompt instead of the empty message, and opening
     * or collection events schedule delayed checks to see whether a document still passes.
     */
    private DocFilter[] filters = new DocFilter[0];

    public DataLayoutHelper statusView;
    public RuriRecycler recycler;

    /**
     * docMode is the mode of currentDoc itself, while listMode is the mode of its root. applyDoc
     * sets both together, and a debug build checks that listMode is a root mode.
     */
    public LangInfo.Mode docMode;
    public LangInfo.Mode listMode;
    private LangInfo rootDoc;
    private LangInfo currentDoc;
    private SharedPreferences prefs;

    /**
     * Set by applyDoc from its selectedDoc argument and used once by the next matching
     * DocsLoadedEvent, which selects the document, scrolls to it and then clears the field.
     */
    private LangInfo scrollToDoc;
    private boolean rememberLastDoc;
    private boolean allowHidden;
    /**
     * One-shot flag set by applyDoc on orientation change. The next successful load scrolls to the
     * position and offset stored in currentDoc, then sets it back to false.
     */
    private boolean restoreScroll;
    /**
     * Pixel size of a dimension resource, read in onCreate. onSaveInstanceState subtracts it from
     * a negative child top to get the saved scroll offset.
     */
    private int topOffsetPx;

    private SortOrder sortOrder;
    /**
     * Sort order read from saved state in onActivityCreated. applyDoc passes it to SortOrder.load
     * only on an orientation change, then clears it so it is used at most once.
     */
    private SortOrder restoredState;
    private boolean favoritesOnly;
    /**
     * The selected location kept across a configuration change. After each load it is reselected
     * when no scrollToDoc is waiting. A normal applyDoc clears it.
     */
    private LangInfo restoredDoc;
    /**
     * Id of a document whose card the adapter marks as pending after each load. Zero means none,
     * and resetSelection sets it back to zero.
     */
    private long pendingId;

    private RuriHomeHolder cardsHolder;

    private SwipeRefreshLayout swipeRefresh;
    private GridLayoutManager layoutManager;


    private View emptyView;
    private FloatingActionButton fab;
    /**
     * Whether the FAB is meant to be visible. The scroll listener hides and shows the button only
     * while this is true, so a hidden FAB is not brought back by scrolling up.
     */
    private boolean fabShown;
    /**
     * True while the storage-access prompt is up for the current location. reloadList,
     * handleSyncChange and handleCollectionChange return without loading while it is set.
     */
    private boolean showingPrompt;
    /**
     * Storage access as it stood at onStop. onActivityCreated compares it with the current access
     * to decide whether to refresh the adapter.
     */
    private boolean lastAccess;
    private boolean selectionMode;
    private SelectionHost selectionHost;
    /**
     * Selected document ids and folder paths. setSelectionMode(false) replaces both with new sets
     * instead of clearing them, so a set already posted in a SelectionChangedEvent keeps its
     * contents.
     */
    private Set<Long> selectedIds = new HashSet<>();
    private Set<String> selectedPaths = new HashSet<>();
    /**
     * Null until a first page arrives, and set to null again by every reloadList. Partial-update
     * paths check for null and fall back to a full reload.
     */
    private List<Book> docs = null;
    private List<LangInfo> folders = null;
    public androidx.collection.LruCache<Long, Bitmap> thumbCache;
    /**
     * Request ids of partial reloads (single documents or subsets) started here. reloadList and
     * each first page clear it, so a partial result that arrives after a full reload is dropped as
     * stale.
     */
    public Set<Integer> pendingIds = new HashSet<>();
    /**
     * Request ids of edits made by this fragment, such as annotation changes from a swipe or its
     * undo. The matching DocsChangedEvent or DocsDeletedEvent removes its id and is otherwise
     * ignored, which avoids a reload for a change already shown locally.
     */
    public Set<Integer> ignoredIds = new HashSet<>();
    public RuriAdapter adapter;
    private boolean listLoaded;
    /**
     * Id of the outstanding full or page load, matched against DocsLoadedEvent.requestId. It is 0
     * when nothing is pending and -1 while the trash cleaner blocks loading, and isLoading treats
     * any non-zero value as loading.
     */
    private int pendingLoadId;
    /**
     * Set by loadMore and cleared only when a successful result arrives. The scroll listener does
     * not ask for another page while it is set.
     */
    private boolean loadingMore = false;
    private boolean hasMorePages;
    /**
     * loadedCount is how many documents are held, and totalCount is the total the last load
     * reported. hasMorePages is true while the two differ.
     */
    private int loadedCount;
    private int totalCount;

    /**
     * At most one delayed filter check per document id. Putting a new runnable replaces the old
     * entry, and the old runnable then finds it no longer matches the map and exits without
     * acting.
     */
    private Map<Long, Runnable> delayedTasks = new HashMap<>();
    private DocChangeListener docChangeListener;
    private LibrarySnackbarManager snackbarManager;

    /**
     * Built with no drag flags and no default swipe flags. getSwipeDirs decides left and right
     * swipes for each holder, and isItemViewSwipeEnabled decides whether swiping is on at all for
     * the current list.
     */
    private ItemTouchHelper.SimpleCallback swipeCallback = new ItemTouchHelper.SimpleCallback(0, 0) {
        // left and right swipe
        private int swipeDirs = ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;

        // Turns pull-to-refresh off for the length of a swipe and back on when the item goes idle.
        // Without this, a swipe that drifts downward could also start a refresh.
        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int state) {
            super.onSelectedChanged(viewHolder, state);
            // disable swipe refresh
            if (swipeRefresh == null) return;

            if (state == ItemTouchHelper.ACTION_STATE_SWIPE) {
                swipeRefresh.setEnabled(false);
            } else if (state == ItemTouchHelper.ACTION_STATE_IDLE) {
                swipeRefresh.setEnabled(true);
            }
        }

        // The checks run in order and the first match decides. No list mode means no swipe, and
        // search results are never swipeable. Documents inside a COLLECTION can be swiped out of
        // it, and otherwise only the bookmark, citation, note and review lists allow swiping.
        @Override
        public boolean isItemViewSwipeEnabled() {
            if (listMode == null) return false;

            if (docMode == LangInfo.Mode.SEARCH) {
                return false;
            }

            if(docMode == LangInfo.Mode.COLLECTION) {
                return true;
            }

            return listMode.isAny(LangInfo.Mode.BOOKMARKS, LangInfo.Mode.CITATIONS,
                    LangInfo.Mode.NOTES, LangInfo.Mode.REVIEWS);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {

            return false;
        }

        // A second gate for each item: none in selection mode or simple mode, and only document
        // cards can move. Other holders return 0, so they stay in place even when swiping is
        // enabled.
        @Override
        public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            if (isSelectionMode()) {
                return 0;
            }

            final Prefs prefs = Prefs.get();

            if (prefs.simpleMode) {
                return 0;
            }

            if (!(viewHolder instanceof DocCardHolder)) {
                return 0;
            }

            return swipeDirs;
        }

        // A swipe takes one of two paths. In a COLLECTION the document is taken out of the current
        // collection, and the undo puts it back. In an annotation list the matching annotation is
        // cleared, and the undo writes the old annotation id back.
        @Override
        public void onSwiped(final RecyclerView.ViewHolder viewHolder, int direction) {
            if (!(viewHolder instanceof DocCardHolder)) {
                return;
            }

            final Book doc = ((DocCardHolder) viewHolder).getDoc();
            if (doc == null) {
                return;
            }

            L.action(a.a(5273248887078071720L));

            if (docMode == LangInfo.Mode.COLLECTION) {
                if (snackbarManager != null) {
                    // currentDoc is captured now because the undo can run after the user has moved
                    // to another location, and it must restore into the collection the swipe came
                    // from.
                    final LangInfo parentDoc = currentDoc;
                    Bookmark.removeDoc(parentDoc, doc.getId());

                    Snackbar snackbar = Snackbar.make(recycler,
                            R.string.lt, 6000);
                    snackbar.setAction(android.R.string.cancel, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            restoreDoc(parentDoc, doc, view);
                        }
                    });

                    snackbarManager.show(snackbar);
                }
                return;
            }

            // The list mode and annotation id are captured for the undo closure. Setting the
            // annotation to 0 clears it, and the returned request id goes into ignoredIds so that
            // the change event this write causes does not reload the list.
            final LangInfo.Mode type = listMode;
            long id = 0;
            if (type == LangInfo.Mode.BOOKMARKS) {
                id = doc.getBookmarkId();
                ignoredIds.add(DocsService.updateBookmarks(doc, 0));
            } else if (type == LangInfo.Mode.CITATIONS) {
                id = doc.getCitationId();
                ignoredIds.add(DocsService.updateCitations(doc, 0));
            } else if (type == LangInfo.Mode.NOTES) {
                id = doc.getNoteId();
                ignoredIds.add(DocsService.updateNotes(doc, 0));
            } else if (type == LangInfo.Mode.REVIEWS) {
                id = doc.getReviewId();
                ignoredIds.add(DocsService.updateReviews(doc, 0));
            }
            final long annId = id;

            Snackbar snackbar = Snackbar.make(recycler,
                    R.string.aa9, 6000);
            snackbar.setAction(android.R.string.cancel, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    restoreItem(type, doc, annId, view);
                }
            });

            if (snackbarManager != null) {
                snackbarManager.show(snackbar);
            }

            // The card is removed locally at once with no folder entries. The annotation writes
            // above do not trigger a reload, because their request ids are in ignoredIds.
            removeDocs(Collections.<LangInfo> emptyList(), Collections.singleton(doc.getId()));
        }

        // Adds the document back to the collection with the BATCH_EDIT origin, then reloads
        // without animation so the card comes back.
        private void restoreDoc(LangInfo parent, Book doc, View view) {
            Bookmark.addDoc(parent, doc.getId(), DocCollectionEvent.Origin.BATCH_EDIT);
            reloadList(false);
        }

        // Writes the saved annotation id back through the same DocsService call used for the
        // removal. The new request id is also ignored, and the animated reload brings the card
        // back into the list.
        private void restoreItem(LangInfo.Mode type, Book doc, long id, View view) {
            if (type == LangInfo.Mode.BOOKMARKS) {
                ignoredIds.add(DocsService.updateBookmarks(doc, id));
            } else if (type == LangInfo.Mode.CITATIONS) {
                ignoredIds.add(DocsService.updateCitations(doc, id));
            } else if (type == LangInfo.Mode.NOTES) {
                ignoredIds.add(DocsService.updateNotes(doc, id));
            } else if (type == LangInfo.Mode.REVIEWS) {
                ignoredIds.add(DocsService.updateReviews(doc, id));
            }

            reloadList(true);
        }
    };

    private void stopRefresh() {
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Merges changes from background sources without a full reload. It throws if no location is
     * open. With a null id set, or lists that are not yet loaded, it reloads everything. One id
     * reloads that document through DocsService. Several ids go to DocsLoader.reloadDocs along
     * with the current docs. Either result comes back as a DocsLoadedEvent whose id is in
     * pendingIds.
     */
    private void handleSyncChange(Set<Long> ids) {
        if (currentDoc == null) throw new IllegalStateException(a.a(5273244072419732904L));

        if (ids == null || docs == null || folders == null) {
            reloadList(false);
            return;
        }

        if (showingPrompt) {
            return;
        }

        if (App.DEBUG) {
            L.warn(a.a(5273243960750583208L));
        }

        if (ids.size() == 1) {
            final Long[] array = ids.toArray(new Long[0]);

            pendingIds.add(DocsService.reloadDoc(array[0], false));
        } else {
            pendingIds.add(DocsLoader.reloadDocs(currentDoc, sortOrder, ids, docs));
        }
    }

    /**
     * Only DOWNLOADS and DIR locations reload their list directly. Every mode then asks for a
     * rescan and a sync. The spinner is stopped after 2000 ms whether or not any of that work has
     * finished.
     */
    private void onSwipeRefresh() {
        if (currentDoc != null && currentDoc.getMode().isAny(LangInfo.Mode.DOWNLOADS, LangInfo.Mode.DIR)) {
            reloadList(true);
        }

        Scanner.rescan();
        SyncManager.requestSync();
        SyncManager.onResume();

        UiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopRefresh();
            }
        }, 2000);
    }

    /**
     * Returning true stops the pull gesture from starting a refresh. That happens in simple mode
     * and selection mode, and while the list can still scroll up.
     */
    private boolean canChildScrollUp(SwipeRefreshLayout swipe, View child) {
        // Returning true blocks the pull gesture in simple mode and in selection mode, and also
        // while the list can still scroll up.
        if (Prefs.get().simpleMode) return true;

        if (selectionMode) return true;

        return recycler.canScrollVertically(-1);
    }

    /**
     * Does nothing unless the adapter exists, a mode is set and the adapter is empty. The message
     * depends first on the list mode and then on the document mode. In search it depends on what
     * was searched. For DOCS it depends on shelf, scanning, access and the scanAll preference. A
     * FOLDER names the current location, and every other mode uses its own emptyMessage.
     */
    private void updateEmptyState() {

        if (adapter == null || docMode == null) return;

        if (!adapter.isEmpty()) return;

        if (listMode == LangInfo.Mode.ALL) {
            statusView.showMessage(0);
            return;
        }

        if (docMode == LangInfo.Mode.SEARCH) {
            int messageResId = -1;
            if (listMode == LangInfo.Mode.AUTHORS) {
                messageResId = R.string.aaw;
            } else if (listMode == LangInfo.Mode.SUBJECTS) {
                messageResId = R.string.aay;
            } else {
                messageResId = R.string.aax;
            }
            statusView.showMessageWithTitleRes(messageResId, R.string.aaz);
        } else if (listMode == LangInfo.Mode.DOCS) {

            // Inside SimpleDocsListActivity an empty SUBFOLDER or SERIES list closes the activity
            // instead of showing a message.
            if (docMode.isAny(LangInfo.Mode.SUBFOLDER, LangInfo.Mode.SERIES)
                    && activity instanceof SimpleDocsListActivity) {
                activity.finish();
                return;
            }

            if (docMode == LangInfo.Mode.SHELF) {
                statusView.showMessage(docMode.emptyMessage);
            } else if (Scanner.isScanning()) {
                statusView.showMessage(R.string.a_7);
            } else if (!StorageAccess.hasAccess()) {
                statusView.showMessageWithTitleRes(R.string.a_7, R.string.ad0);
            } else {
                // With access granted and no scan running, the body text comes from a format
                // string filled with two resource strings. Which pair is used depends on whether
                // scanAll is on.
                final Prefs prefs = Prefs.get();
                if (prefs.scanAll) {
                    final String boundStr = getString(R.string.sm);
                    final String ok = getString(R.string.m2);
                    final String info = L.format(a.a(5273243608563264936L), boundStr, ok);
                    statusView.showMessageWithTitle(R.string.a_7, info);
                } else {
                    final String boundStr = getString(R.string.sl);
                    final String ok = getString(R.string.ad1);
                    final String info = L.format(a.a(5273243569908559272L), boundStr, ok);
                    statusView.showMessageWithTitle(R.string.a_7, info);
                }
            }
        } else if (docMode == LangInfo.Mode.FOLDER) {
            final String text = getString(R.string.o7, currentDoc.getName());
            statusView.showText(text, null);
        } else {
            statusView.showMessage(docMode.emptyMessage);
        }
    }

    /**
     * The FAB that opens the scan dialog appears only in DOCS, when no scan is running and simple
     * mode is off. It is shown when storage access is missing, when a loaded list is empty, when
     * the scan dialog was shown before, or when all three scan preferences are off. Example:
     * access granted, 20 documents loaded, scanAll on and the dialog never shown, so the FAB is
     * hidden. Documents that are not yet loaded (null) skip the empty check and fall through to
     * the later tests.
     */
    private void updateFabState() {
        if (docMode == LangInfo.Mode.DOCS && !Scanner.isScanning() && !Prefs.get().simpleMode) {
            if (!StorageAccess.hasAccess()) {
                showFab();
            } else if (docs != null && docs.isEmpty()) {
                showFab();
            } else if (ScanDialog.wasShown()) {
                showFab();
            } else {
                final Prefs prefs = Prefs.get();
                if (!prefs.scanAll && !prefs.scanDownloads && !prefs.scanFolders) {
                    showFab();
                } else {
                    hideFab();
                }
            }

        } else {
            hideFab();
        }

    }

    private void onFabClick(final View v) {
        ScanDialog.show(activity);
    }

    /**
     * Null lists become empty lists, so the adapter is always given two non-null lists. An empty
     * result then shows the card plus either the filter prompt or the empty message, and content
     * hides both.
     */
    private void refreshAdapter() {
        final List<LangInfo> f;
        final List<Book> d;
        if (folders == null) {
            f = new ArrayList<>();
        } else {
            f = folders;
        }

        if (docs == null) {
            d = new ArrayList<>();
        } else {
            d = docs;
        }

        adapter.setItems(f, d);

        if (adapter.isEmpty()) {
            cardsHolder.showCard();
            if (filters.length > 0) {
                showFilterPrompt(filters);
            } else {
                updateEmptyState();
            }
        } else {
            cardsHolder.hideCard();
            statusView.hideContent();
        }
    }

    /**
     * Finds the first held document with the same id and replaces it in both docs and the adapter.
     * A document that is not in the list, or lists that are not yet loaded, leave everything
     * unchanged.
     */
    private void replaceDoc(Book doc) {
        if(docs == null) return;

        for (int i = 0; i < docs.size(); i++) {
            final Book item = docs.get(i);
            if (item.getId() != doc.getId()) {
                continue;
            }

            L.info(a.a(5273246340162465192L));
            docs.set(i, doc);
            adapter.updateDoc(doc);
            break;
        }
    }

    /**
     * Restores each deleted id, then does a full animated reload so the restored cards reappear in
     * sorted order.
     */
    private void undoDelete(DocsDeletedEvent event, View view) {
        for (Long id : event.docIds) {
            DocsService.restoreDoc(id);
        }
        reloadList(true);
    }

    private void openUnlock(View view) {
        UnlockActivity.start(activity, a.a(5273235830377491880L), true);
    }

    private void finishAnimation() {
        recycler.getItemAnimator().endAnimations();
    }

    /**
     * Deletes every item of the current list mode that matches the current filters, then reopens
     * the current location to show the result.
     */
    private void confirmClear(DialogInterface dialog, int which) {
        L.action(a.a(5273235877622132136L));
        DocsLoader.deleteAll(listMode, filters);
        openDocDirect(currentDoc);
    }

    /**
     * Only MainActivity applies the globally active filters, narrowed to the current docMode. Any
     * other host activity lists without filters.
     */
    private DocFilter[] buildFilters() {
        if (activity instanceof MainActivity) {
            final DocFilter[] fs = DocFilter.getActive();
            return DocFilter.forMode(fs, docMode);
        } else {
            return new DocFilter[0];
        }
    }

    /**
     * Matching uses contains, so it relies on LangInfo equality. It changes only the folders
     * field; the adapter is updated separately.
     */
    private void removeFromFolders(final List<LangInfo> entries) {

        if (entries.isEmpty() || folders == null || folders.isEmpty()) {
            return;
        }

        for (Iterator<LangInfo> it = folders.iterator(); it.hasNext();) {
            final LangInfo d = it.next();
            if (entries.contains(d)) {
                it.remove();
            }
        }
    }

    /**
     * After release the cache field is null. This runs from onDestroy, and nothing here creates a
     * new cache afterwards.
     */
    private void releaseThumbs() {
        if (App.DEBUG) {
            L.info(a.a(5273236015061085608L));
        }

        Thumbs.release(thumbCache);
        thumbCache = null;
    }

    /**
     * Asks for more once the last visible row is within 10 items of the end. Example: first
     * visible 40 with 12 children gives 52, and 52 + 10 = 62 is at least 60 items, so loadMore
     * runs. loadMore itself does not check loadingMore; the scroll listener does.
     */
    private void loadNextPage() {
        final int visibleItemCount = layoutManager.getChildCount();
        final int totalItemCount = layoutManager.getItemCount();
        final int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

        if (App.DEBUG) {
            L.infoFormat(a.a(5273238690825711016L), firstVisibleItem + visibleItemCount, totalItemCount);
        }

        if ((firstVisibleItem + visibleItemCount + 10) >= totalItemCount) {
            loadMore();
        }
    }

    /**
     * Removes held documents by id. Empty input or an unloaded list does nothing, and the adapter
     * is updated separately.
     */
    private void removeFromDocs(final Set<Long> ids) {

        if (ids.isEmpty() || docs == null || docs.isEmpty()) {
            return;
        }

        for (Iterator<Book> it = docs.iterator(); it.hasNext();) {
            final Book d = it.next();
            if (ids.contains(d.getId())) {
                it.remove();
            }
        }
    }

    /**
     * Keeps the location as a URI string and the two flags in the arguments. onCreate reads the
     * flags and onActivityCreated rebuilds the location from the string. A null doc leaves the
     * string out, so no location is applied from the arguments.
     */
    public static RuriFragment newInstance(final LangInfo doc, final boolean allowHidden,
                                           final boolean rememberLastDoc) {

        final RuriFragment f = new RuriFragment();

        Bundle args = new Bundle();
        if (doc != null) {
            args.putString(a.a(5273247993724874152L), doc.toUri().toString());
        }
        args.putBoolean(a.a(5273247920710430120L), allowHidden);
        args.putBoolean(a.a(5273247783271476648L), rememberLastDoc);

        f.setArguments(args);

        return f;
    }

    /**
     * Clears the pending document, the remembered selection and the adapter's selection marker.
     */
    private void resetSelection() {
        pendingId = 0;
        restoredDoc = null;
        adapter.clearSelection();
    }

    /**
     * Builds a delayed re-test of one document against the current filters. It stops if a newer
     * runnable has replaced it in delayedTasks, if the document is no longer held, or if the
     * location has changed; that last test compares references. A document that no longer passes
     * is taken out of the adapter only, and the docs field is not changed. Errors are reported and
     * swallowed, so they do not escape into the handler.
     */
    private Runnable scheduleFilterCheck(final LangInfo parentDoc, final long docId) {
        Runnable r = new Runnable() {

            @Override
            public void run() {
                if (App.DEBUG) L.warn(e.a.a.a.a(5273248822653562280L));

                if (this != delayedTasks.get(docId)) {
                    if (App.DEBUG) L.info(e.a.a.a.a(5273248685214608808L));
                    return;
                }
                delayedTasks.remove(docId);

                try {

                    final Book doc = findDoc(docId);

                    if (doc == null || currentDoc != parentDoc) {
                        if (App.DEBUG) L.info(e.a.a.a.a(5273248526300818856L));
                        return;
                    }

                    final List<Book> toTest = new ArrayList<>();
                    toTest.add(doc);

                    final List<Book> test = DocFilter.filter(toTest, filters);
                    if (test.size() > 0) {
                        if (App.DEBUG) L.info(e.a.a.a.a(5273248345912192424L));
                        return;
                    }

                    if (App.DEBUG) {
                        L.warn(e.a.a.a.a(5273248204178271656L));
                    }

                    final Set<Long> ids = Collections.singleton(doc.getId());
                    final List<LangInfo> folders = new ArrayList<>();
                    adapter.removeItems(folders, ids);

                } catch (Throwable t) {
                    L.report(new IllegalStateException(t));
                }
            }

        };
        return r;
    }

    /**
     * Only instances that remember the last document store anything, and only for the four modes
     * that prefKeyFor maps to a key. The location is saved as a URI string, which applyDoc reads
     * back when restoreLastDoc is set.
     */
    private void saveLastDoc(final LangInfo doc, final LangInfo.Mode mode) {
        if (!rememberLastDoc) return;

        if (doc == null) {
            if (App.DEBUG) log.info(a.a(5273237582724148648L));
            return;
        }

        String key = prefKeyFor(mode);

        if (key == null) {
            return;
        }

        if (App.DEBUG) log.info(a.a(5273237423810358696L) + doc.getMode());
        CyrenorUtils.getPrefs().edit().putString(key, doc.toUri().toString()).apply();
    }

    /**
     * fabShown is cleared even when the button is missing, so the scroll listener never tries to
     * show it.
     */
    private void hideFab() {
        fabShown = false;
        if (fab == null) return;

        if (fab.isShown()) {
            fab.hide();
        }
    }

    /**
     * A missing button is reported, not thrown, and fabShown stays unchanged in that case.
     */
    private void showFab() {
        if (fab == null) {
            L.report(new IllegalStateException());
            return;
        }

        fabShown = true;
        fab.show();
    }

    /**
     * Linear search by id. Returns null for unloaded or empty lists and for ids that are not held.
     */
    private Book findDoc(long docId) {
        if (docs == null || docs.isEmpty()) return null;

        Book found = null;
        for (Book d : docs) {
            if (d.getId() != docId) {
                continue;
            }

            found = d;
            break;
        }
        return found;
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        if (App.DEBUG) {
            L.infoFormat(a.a(5273236191154744744L), isInMultiWindowMode);
        }
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        // Grouping.multiWindow is static, so this affects every list that reads it, not only this
        // fragment.
        Grouping.multiWindow = isInMultiWindowMode;
    }

    /**
     * Posts the current selection with the lists and whether the empty view is visible. This
     * fragment's own SelectionChangedEvent handler skips the event when it carries the same set
     * object it already holds.
     */
    private void updateSelectionState() {
        final boolean emptyVisible = (emptyView != null && emptyView.getVisibility() == View.VISIBLE);
        SelectionChangedEvent.post(selectedIds, selectedPaths, currentDoc, docs, folders, emptyVisible);
    }

    /**
     * Decides whether a storage-access prompt is needed. It applies only when the root list is
     * RECENT, ALL or DOWNLOADS, the target is not itself RECENT or ALL, and general storage access
     * is missing. An ARCHIVE whose parent is that same root object never prompts. Otherwise it
     * prompts only when no SAF tree covers the target path. Example: from DOWNLOADS, opening a DIR
     * whose path matches no tree while access is missing gives true.
     */
    public static boolean shouldShowPrompt(LangInfo parent, LangInfo.Mode parentMode, LangInfo current,
                                           LangInfo.Mode mode) {
        if (mode == LangInfo.Mode.RECENT || mode == LangInfo.Mode.ALL) {
            return false;
        }

        if (mode == LangInfo.Mode.ARCHIVE && current.getParent() == parent) {
            return false;
        }

        if (!(parentMode == LangInfo.Mode.RECENT || parentMode == LangInfo.Mode.ALL
                || parentMode == LangInfo.Mode.DOWNLOADS)) {
            return false;
        }

        if (StorageAccess.hasAccess()) {
            return false;
        }

        final String path = current.getPath();
        final SafTree locationToShow = SafTrees.get().find(path);

        if (App.DEBUG) {
            L.infoFormat(a.a(5273247096076709288L), locationToShow);
        }
        return (locationToShow == null);
    }

    /**
     * Only AUTHORS, SUBJECTS, COLLECTIONS and RECENT remember their last location. Any other mode
     * returns null, and saveLastDoc and applyDoc then skip the preference.
     */
    private static String prefKeyFor(final LangInfo.Mode mode) {
        if (mode == LangInfo.Mode.AUTHORS) {
            return a.a(5273247663012392360L);
        } else if (mode == LangInfo.Mode.SUBJECTS) {
            return a.a(5273247516983504296L);
        } else if (mode == LangInfo.Mode.COLLECTIONS) {
            return a.a(5273247375249583528L);
        } else if (mode == LangInfo.Mode.RECENT) {
            return a.a(5273247233515662760L);
        } else {
            return null;
        }
    }

    /**
     * Keeps the selection in restoredDoc so it survives saved state and is reapplied after loads.
     */
    private void setSelectedDoc(LangInfo doc) {
        restoredDoc = doc;
        adapter.setSelected(doc);
    }

    /**
     * Does nothing when the mode is unchanged. The field is set before SelectionClosedEvent is
     * posted, so this fragment's own handler for that event reenters, finds no change and returns.
     * Entering the mode locks orientation on API 18 and up, and leaving it unlocks orientation.
     * Every item is rebound with a TRUE payload.
     */
    private void setSelectionMode(boolean selectionMode) {
        if (this.selectionMode == selectionMode) return;
        if (App.DEBUG) L.infoFormat(a.a(5273246937162919336L), selectionMode);

        this.selectionMode = selectionMode;

        if (selectionMode) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            }
        } else {
            SelectionClosedEvent.post();
            selectedIds = new HashSet<>();
            selectedPaths = new HashSet<>();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
            resetSelection();
        }

        adapter.notifyItemRangeChanged(0, adapter.getItemCount(), Boolean.TRUE);
    }

    /**
     * Picks one of three prompts for an empty filtered list. While premium is locked, the action
     * opens the unlock screen. For a single filter in group 0, the action turns off just that
     * filter. Otherwise the action clears all filters.
     */
    private void showFilterPrompt(DocFilter[] activeFilters) {
        final View.OnClickListener onAction;
        final String title;
        final String actionText;
        if (Premium.isLocked()) {
            onAction = new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    openUnlock(view);
                }
            };

            title = activity.getString(R.string.pd);
            actionText = activity.getString(R.string.u8);
        } else if (activeFilters.length == 1 && activeFilters[0].group == 0) {

            final String filterName = activeFilters[0].name();
            title = activity.getString(R.string.nt, filterName);
            actionText = activity.getString(R.string.ns, filterName);

            onAction = new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    DocFilter.disable(activeFilters[0]);
                }
            };
        } else {
            title = activity.getString(R.string.nu);
            actionText = activity.getString(R.string.nr);

            onAction = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DocFilter.clearAll();
                }
            };
        }
        statusView.showAction(title, actionText, onAction);
    }

    /**
     * The SwipeRefreshLayout is looked up in the activity's layout, not the fragment's view, so
     * onActivityCreated must call this after the activity's views exist.
     */
    private void setupSwipeRefresh() {
        swipeRefresh = activity.findViewById(R.id.ahd);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                onSwipeRefresh();
            }
        });
        swipeRefresh.setOnChildScrollUpCallback(new SwipeRefreshLayout.OnChildScrollUpCallback() {
            @Override
            public boolean canChildScrollUp(SwipeRefreshLayout parent, View child) {
                return RuriFragment.this.canChildScrollUp(parent, child);
            }
        });
    }

    /**
     * Throws unless the current location is DOCS. Unloaded lists or a null id set cause a full
     * reload. Otherwise the changed ids are reloaded through the current filters and sort, and the
     * result is merged when it comes back with its id in pendingIds.
     */
    private void handleCollectionChange(Set<Long> ids) {
        if (currentDoc == null || currentDoc.getMode() != LangInfo.Mode.DOCS) {
            throw new IllegalStateException(a.a(5273243844786466216L));
        }

        if (ids == null || docs == null || folders == null) {
            reloadList(false);
            return;
        }

        // Only fully loaded non-empty lists are updated in place
        if (hasMorePages || loadedCount == 0) {
            reloadList(false);
            return;
        }

        if (showingPrompt) {
            return;
        }

        if (App.DEBUG) {
            L.warn(a.a(5273243728822349224L));
        }

        pendingIds.add(DocsLoader.reloadDocsFiltered(currentDoc, sortOrder,
                filters, ids, docs));
    }

    /**
     * Returns false for a null mode and in simple mode. The same test decides whether the scanner
     * is started when a location opens or auto-scan turns on.
     */
    public static boolean isSortable(LangInfo.Mode type) {
        if (type == null || Prefs.get().simpleMode) return false;

        return type.isAny(LangInfo.Mode.DOCS, LangInfo.Mode.AUTHORS, LangInfo.Mode.SUBJECTS,
                LangInfo.Mode.FOLDERS, LangInfo.Mode.FOLDER);
    }

    /**
     * Debug logging aside, a list with nothing loaded falls back to a full reload. Otherwise
     * loadingMore is set until a successful result arrives. totalCount is passed as the limit to
     * the page load.
     */
    private void loadMore() {
        if (App.DEBUG)
            log.infoFormat(a.a(5273238497552182696L), loadedCount, totalCount);

        if (loadedCount == 0) {
            if (App.DEBUG)
                log.warn(a.a(5273238291393752488L));
            reloadList(false);
            return;
        }

        loadingMore = true;
        final int tc;
        final int limit = totalCount;
        // While scanning or rebuilding the index, the list is loaded again from the start with 100
        // more items. With 200 held, 300 are requested. Otherwise one page from offset loadedCount
        // is loaded.
        if (Scanner.isScanning() || DocsIndex.isRebuilding()) {
            tc = loadedCount + 100;
            pendingLoadId = DocsLoader.load(currentDoc, sortOrder, filters, tc);
        } else {
            tc = loadedCount;
            pendingLoadId = DocsLoader.loadPage(currentDoc, sortOrder, filters, tc, limit);
        }
    }

    /**
     * Removes the id and posts the selection. Selection mode stays on even when this removes the
     * last item.
     */
    public void onItemDeselected(Book doc) {
        if (App.DEBUG) L.infoFormat(a.a(5273246688054816168L), doc.getId());
        selectedIds.remove(doc.getId());
        updateSelectionState();
        setSelectionMode(true);
    }

    public boolean isHiddenAllowed() {
        return allowHidden;
    }

    public void onFolderDeselected(LangInfo folder) {
        if (App.DEBUG) L.infoFormat(a.a(5273246460421549480L), folder.getPath());
        selectedPaths.remove(folder.getPath());
        updateSelectionState();
        setSelectionMode(true);
    }

    /**
     * Saves favoritesOnly and the remembered selection, then currentDoc encoded with its scroll
     * state. Example: first visible row 5 with its top at -30 and topOffsetPx 8 gives an offset of
     * -38. A top of 0 or more gives 0. Row 0 or no child saves position 0. Before any load
     * finishes, the position already stored in currentDoc is reused. The sort order is saved last.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(a.a(5273237329321078184L), favoritesOnly);
        if (restoredDoc != null) {
            Uri u = restoredDoc.toUri();
            outState.putString(a.a(5273237217651928488L), u.toString());
        }

        if (listLoaded) {
            if (currentDoc == null) throw new IllegalStateException();
            int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
            int offset = 0;
            View view = layoutManager.getChildAt(0);
            if (view != null && firstVisiblePosition > 0) {
                final int top = view.getTop();
                if (top < 0) {
                    offset = top - topOffsetPx;
                } else {
                    offset = 0;
                }

                if (App.DEBUG) {
                    log.infoFormat(a.a(5273237093097876904L), currentDoc.getMode(), firstVisiblePosition, offset);
                }
            } else {
                if (App.DEBUG) {
                    log.infoFormat(a.a(5273236856874675624L), currentDoc.getMode(), view != null,
                            firstVisiblePosition);
                }

                firstVisiblePosition = 0;
            }

            Uri u = currentDoc.toUri(firstVisiblePosition, offset);
            outState.putString(a.a(5273236629241408936L), u.toString());
        } else if (currentDoc != null) {
            if (App.DEBUG) {
                log.debug(a.a(5273236556226964904L) + currentDoc.getMode());
            }
            Uri u = currentDoc.toUri(currentDoc.getPosition(), currentDoc.getOffset());
            outState.putString(a.a(5273236629241408936L), u.toString());
        } else {
            if (App.DEBUG) {
                log.debug(a.a(5273236350068534696L));
            }
        }

        SortOrder.saveState(outState, currentDoc, sortOrder);
    }

    public boolean isShowingPrompt() {
        return showingPrompt;
    }

    /**
     * Remembers the location for the current list mode and the storage access at this point;
     * onActivityCreated compares that access later. The selection host is hidden.
     */
    @Override
    public void onStop() {
        super.onStop();

        saveLastDoc(currentDoc, listMode);
        lastAccess = StorageAccess.hasAccess();
        selectionHost.hide();
    }

    /**
     * Rebinds every item without a payload, so each card is fully redrawn.
     */
    public void setFavoritesOnly(boolean on) {
        favoritesOnly = on;
        adapter.notifyItemRangeChanged(0, adapter.getItemCount());
    }

    public void setPendingId(long pendingId) {
        this.pendingId = pendingId;
    }

    /**
     * Rebinds every item with a TRUE payload. Does nothing before the adapter exists.
     */
    public void refreshList() {
        if (adapter == null) return;

        adapter.notifyItemRangeChanged(0, adapter.getItemCount(), Boolean.TRUE);
    }

    /**
     * Only MainActivity has a FAB, while both host activities have the empty view and
     * pull-to-refresh. Saved state takes priority over the arguments. When a location was saved,
     * it is reopened with isOrientationChanged set, and the method returns before the arguments
     * are read.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (activity instanceof MainActivity) {
            fab = activity.findViewById(R.id.a13);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    onFabClick(v);
                }
            });

            emptyView = activity.findViewById(R.id.gm);
            setupSwipeRefresh();
        } else if (activity instanceof SimpleDocsListActivity) {
            emptyView = activity.findViewById(R.id.gm);
            setupSwipeRefresh();
        }

        if (savedInstanceState != null) {
            favoritesOnly = savedInstanceState.getBoolean(a.a(5273237329321078184L));
            final String s = savedInstanceState.getString(a.a(5273237217651928488L));
            if (s != null) {
                Uri u = Uri.parse(s);
                restoredDoc = new LangInfo(u);
            }

            final String input = savedInstanceState.getString(a.a(5273236629241408936L));
            if (input != null) {
                final LangInfo doc = new LangInfo(Uri.parse(input));
                restoredState = SortOrder.restore(savedInstanceState, doc);

                // Lists that read device storage refresh the access state before the reload that
                // applyDoc starts.
                if (doc.getRoot().getMode().isAny(LangInfo.Mode.DOCS, LangInfo.Mode.RECENT,
                        LangInfo.Mode.DOWNLOADS)) {
                    StorageAccess.refresh();
                }

                applyDoc(doc, null, true, false);
                return;
            } else if (lastAccess != StorageAccess.hasAccess()) {
                L.info(a.a(5273237836127219112L));
                refreshAdapter();
            }
        }
        final Bundle arguments = getArguments();
        if (arguments != null) {
            final String doc = arguments.getString(a.a(5273247993724874152L));
            if (doc != null) {
                final LangInfo docInfo = new LangInfo(Uri.parse(doc));
                applyDoc(docInfo, null, false, false);
            }
        }
    }

    public SelectionHost getSelectionHost() {
        return selectionHost;
    }

    public void setSnackbarManager(LibrarySnackbarManager snackbarManager) {
        this.snackbarManager = snackbarManager;
    }

    /**
     * Handles two kinds of result. A result with the pending load id fills or extends the list and
     * then sets up scrolling, selection and the empty state. A result whose id is in pendingIds is
     * a partial reload merged into the held list. Any other id is a stale result and is ignored.
     */
    public void onEventMainThread(final DocsLoadedEvent event) {
        if (pendingLoadId == event.requestId) {

            if (App.DEBUG) {
                if (event.offset > 0) {
                    log.debugFormat(a.a(5273242848354053544L), event.folders.size(), event.docs.size(), event.offset,
                            event.total);
                } else {
                    log.debugFormat(a.a(5273242594950983080L), event.folders.size(), event.docs.size());
                }

                // Debug builds require a full result (document count equal to the total) in every
                // mode except DOCS, which alone is paged.
                if (event.docs.size() != event.total && docMode != LangInfo.Mode.DOCS) {
                    throw new IllegalStateException();
                }
            }

            listLoaded = true;
            pendingLoadId = 0;

            // A path that turns out to be a directory is reopened as a DIR under the same parent,
            // and no list is shown from this result.
            if (event.error instanceof ZipFileIsDirectory) {
                File zip = new File(currentDoc.getPath());
                LangInfo doc = new LangInfo(LangInfo.Mode.DIR, currentDoc.getParent(), zip);
                openDocDirect(doc);
                return;
            } else if (event.error instanceof DirAccessDenied) {
                cardsHolder.showCard();
                statusView.showMessage(R.string.a_h);
            } else if (event.error instanceof ZipAccessDenied) {
                cardsHolder.showCard();
                statusView.showMessage(R.string.aag);
            } else if (event.error != null) {
                cardsHolder.showCard();
                statusView.showMessage(R.string.a_s);
            } else {
                // The first page (offset 0) replaces both lists and drops any partial reloads
                // still in flight. Later pages append to the lists held from the first page.
                if (event.offset == 0) {
                    pendingIds.clear();

                    // Extra entries are added to the folder list. openDoc sends the R.string.j2
                    // entry to DocumentOpener and the R.string.fy entry to the file picker.
                    if (docMode == LangInfo.Mode.COLLECTIONS) {
                        final LangInfo b = new LangInfo(R.string.j2);
                        event.folders.add(b);
                    }

                    if (docMode == LangInfo.Mode.RECENT && activity instanceof MainActivity) {
                        final LangInfo b = new LangInfo(R.string.fy);
                        event.folders.add(b);
                    }

                    docs = event.docs;
                    folders = event.folders;
                    if (selectionMode) {
                        updateSelectionState();
                    }
                } else {
                    docs.addAll(event.docs);
                    folders.addAll(event.folders);
                }

                // totalCount is the total the loader reports and loadedCount is how many docs are
                // held so far. With total 250 and 100 loaded, hasMorePages is true and the next
                // page is asked for.
                totalCount = event.total;
                loadedCount = docs.size();

                if (App.DEBUG) {
                    L.infoFormat(a.a(5273242440332160424L), loadedCount);
                }

                hasMorePages = (loadedCount != totalCount);

                // On the first fill after a new adapter, endAnimations() is called now and
                // again in a posted Runnable. That is skipped when skipAnimations is set.
                if (adapter.isEmpty()) {
                    adapter.setItems(event.folders, docs);
                    if (!skipAnimations) {
                        recycler.getItemAnimator().endAnimations();
                        recycler.post(new Runnable() {
                            public void run() {
                                finishAnimation();
                            }
                        });
                    }
                } else {
                    adapter.setItems(folders, docs);
                }

                loadingMore = false;

                if (hasMorePages) {
                    if (App.DEBUG) {
                        L.info(a.a(5273242350137847208L));
                    }
                    loadNextPage();
                }

                // Content is shown unless the adapter is empty, or a filtered DOCS list has loaded
                // nothing. Those cases show the card plus either the filter prompt or the empty
                // message.
                if (!adapter.isEmpty() && !(filters.length > 0 && docMode == LangInfo.Mode.DOCS
                        && loadedCount == 0)) {

                    if (restoreScroll) {
                        restoreScroll = false;
                        final int pos = currentDoc.getPosition();
                        final int off = currentDoc.getOffset();
                        layoutManager.scrollToPositionWithOffset(pos, off);
                        if (App.DEBUG) {
                            log.debug(a.a(5273242109619678632L) + pos + a.a(5273242006540463528L) + off);
                        }
                    }

                    cardsHolder.hideCard();
                    statusView.hideContent();
                } else {
                    cardsHolder.showCard();
                    if (filters.length > 0) {
                        showFilterPrompt(filters);
                    } else {
                        if (docMode == LangInfo.Mode.DOCS) {
                            L.action(a.a(5273242195519024552L));
                        }
                        updateEmptyState();
                    }
                }
            }

            updateFabState();

            // With no target to scroll to, the remembered selection is reapplied. With a target
            // that the adapter does not contain, the method returns early, skipping the pending
            // marker and the selection update, and the target is kept for the next load.
            if (scrollToDoc == null) {
                if (restoredDoc != null) {
                    if (App.DEBUG) {
                        log.trace(a.a(5273241997950528936L) + restoredDoc);
                    }
                    setSelectedDoc(restoredDoc);
                }
            } else {
                final int index = adapter.indexOf(scrollToDoc);
                if (index == -1) {
                    return;
                }

                if (App.DEBUG) {
                    log.trace(a.a(5273241821856869800L) + scrollToDoc);
                }

                setSelectedDoc(scrollToDoc);

                // The target counts as the first document when its index is 2 with a parent and 1
                // without; the list then scrolls to the very top. Otherwise the row before it is
                // placed at the top with a 10 dp offset. Example: index 7 scrolls to position 6.
                final boolean top = (index == (hasParent() ? 2 : 1));
                if (top) {
                    layoutManager.scrollToPositionWithOffset(0, 0);
                } else {
                    layoutManager.scrollToPositionWithOffset(index - 1, CyrenorUtils.dp(10.0f));
                }

                scrollToDoc = null;
            }

            // Reapplied after every load because the adapter items are new. findDoc may return
            // null when that document is not held.
            if (pendingId > 0) {

                Book doc = findDoc(pendingId);
                adapter.setPending(doc);
            }

            if (selectionMode) {
                updateSelectionState();
            }
        } else {
            // remove returns true only for ids still pending, so a partial result can be applied
            // only once. A failed partial reload is logged in debug builds and dropped.
            if (pendingIds.remove(event.requestId)) {
                if (event.error != null) {
                    if (App.DEBUG) log.errorFormat(a.a(5273243531253853608L), event.error);
                    return;
                }

                if (event.docs.size() == 1) {
                    if (App.DEBUG) {
                        log.info(a.a(5273243389519932840L));
                    }
                    replaceDoc(event.getFirstDoc());
                } else {
                    // A loader result that is the same list object as docs carries nothing new.
                    // Otherwise the lists are swapped and redrawn. A total of -1 means no total
                    // was reported, and the paging counters are left as they were.
                    if (event.docs == docs) {
                        if (App.DEBUG) {
                            log.info(a.a(5273243273555815848L));
                        }
                    } else {
                        if (App.DEBUG) {
                            log.debugFormat(a.a(5273243123231960488L), event.docs.size());
                        }
                        docs = event.docs;
                        adapter.setItems(folders, docs);

                        final int total = event.total;
                        if (total > -1) {
                            totalCount = total;
                            loadedCount = event.docs.size();
                            hasMorePages = (loadedCount != totalCount);
                            if (hasMorePages) {
                                loadNextPage();
                            }
                        }
                        if (selectionMode) {
                            updateSelectionState();
                        }
                    }
                }

            } else {
                if (App.DEBUG) {
                    log.info(a.a(5273242990087974312L));
                }
            }
        }
    }

    public List<Book> getDocs() {
        return docs;
    }

    public List<LangInfo> getFolders() {
        return folders;
    }

    public LangInfo.Mode getListMode() {
        return listMode;
    }

    public LangInfo getCurrentDoc() {
        return currentDoc;
    }

    /** The number of documents in the current list, as the loader counted them. */
    public int getTotalCount() {
        return totalCount;
    }

    /**
     * Opens a location as a new navigation: no saved scroll is restored, and the last remembered
     * location of the new list is reopened when there is one.
     */
    public void openDocDirect(final LangInfo doc) {
        applyDoc(doc, null, false, true);
    }

    public SortOrder getSortOrder() {
        return sortOrder;
    }

    /**
     * Switches the fragment to newDoc. isOrientationChanged restores saved state and scroll.
     * restoreLastDoc reopens the doc last remembered for the new list. The two must not both be
     * true.
     */
    public void applyDoc(final LangInfo newDoc, final LangInfo selectedDoc,
                         final boolean isOrientationChanged,
                         final boolean restoreLastDoc) {

        if (App.DEBUG && isOrientationChanged && restoreLastDoc) {
            throw new IllegalStateException();
        }

        // The previous location and modes are captured first. Each later step compares against
        // them to decide whether the list, the mode or the location actually changed.
        final LangInfo fromDoc = currentDoc;
        final LangInfo.Mode prevDocMode = docMode;
        final LangInfo.Mode fromMode = listMode;

        currentDoc = newDoc;
        docMode = currentDoc.getMode();
        listMode = currentDoc.getRoot().getMode();

        rootDoc = currentDoc.getRoot();

        scrollToDoc = selectedDoc;

        // On a normal switch, favorites-only is turned off when the list changes and the
        // remembered selection is dropped. An orientation change keeps both.
        if (!isOrientationChanged) {
            if (listMode != fromMode) {
                favoritesOnly = false;
            }

            if (App.DEBUG) {
                log.trace(a.a(5273245992270114216L));
            }

            restoredDoc = null;
        }

        // When the list mode changes, the location just left is stored under its own mode's key.
        // With restoreLastDoc set, the new mode's stored location replaces newDoc.
        if (rememberLastDoc && (listMode != fromMode)) {
            saveLastDoc(fromDoc, fromMode);

            String key = prefKeyFor(listMode);

            if (restoreLastDoc && key != null) {
                final SharedPreferences shp = CyrenorUtils.getPrefs();
                final String docStr = shp.getString(key, null);
                if (docStr != null && LangInfo.parse(docStr) != null) {
                    currentDoc = LangInfo.parse(docStr);
                    docMode = currentDoc.getMode();
                    listMode = currentDoc.getRoot().getMode();

                    // A stored DIR or ARCHIVE whose file is missing or unreadable falls back to
                    // its root, so the list opens at the top level instead of at a location that
                    // cannot be read.
                    if (docMode == LangInfo.Mode.DIR || docMode == LangInfo.Mode.ARCHIVE) {
                        final File zip = new File(currentDoc.getPath());
                        if (!zip.exists() || !zip.canRead()) {
                            if (App.DEBUG) log.info(a.a(5273245846241226152L));
                            currentDoc = currentDoc.getRoot();
                            docMode = currentDoc.getMode();
                            listMode = currentDoc.getRoot().getMode();
                        }
                    } else {
                        if (App.DEBUG) {
                            log.info(a.a(5273245644377763240L) + currentDoc);
                        }
                    }
                } else {
                    if (App.DEBUG) {
                        log.info(a.a(5273245502643842472L));
                    }
                }
            }
        }

        // A DOWNLOADS location is always rebuilt from the default library directory with no
        // parent.
        if (docMode == LangInfo.Mode.DOWNLOADS) {
            currentDoc = new LangInfo(LangInfo.Mode.DOWNLOADS, null, LibraryPaths.getDefaultDir());
        }

        // The field is set from isOrientationChanged, not from restoreLastDoc. It is read once by
        // the next DocsLoadedEvent.
        this.restoreScroll = isOrientationChanged;

        // The adapter is replaced only when the location differs by equals. Reopening the same
        // location keeps the adapter and its items until the reload replaces them. totalCount
        // starts again at zero for a new adapter.
        if (currentDoc.equals(fromDoc) == false) {
            adapter = new RuriAdapter(this);
            recycler.swapAdapter(adapter, false);
            totalCount = 0;
            if (App.DEBUG) log.trace(a.a(5273245339435085224L));

            if (!skipAnimations) {
                recycler.getItemAnimator().endAnimations();
                recycler.post(new Runnable() {
                    public void run() {
                        finishAnimation();
                    }
                });
            }

        }

        if (App.DEBUG) {
            log.trace(a.a(5273245210586066344L) + isOrientationChanged + a.a(5273245137571622312L)
                    + listMode + a.a(5273245073147112872L) + fromMode + a.a(5273245013017570728L)
                    + docMode + a.a(5273244965772930472L) + prevDocMode + a.a(5273244922823257512L)
                    + currentDoc + a.a(5273244879873584552L) + fromDoc);

            if (listMode.root == false) {
                throw new IllegalStateException();
            }
        }

        if (listMode != fromMode) {
            hideFab();
        }

        // The sort order is reloaded when the list changes, and on every call in AUTHORS.
        // restoredState is used only on an orientation change and is always cleared.
        if (listMode != fromMode || listMode == LangInfo.Mode.AUTHORS) {
            sortOrder = SortOrder.load(prefs, currentDoc, isOrientationChanged ? restoredState : null);
            restoredState = null;
        }

        if (isSortable(docMode)) {
            Scanner.start();
        }

        // The snackbar manager is given newDoc as passed in, which can differ from currentDoc
        // after the last-location restore or the DOWNLOADS rebuild above.
        if (snackbarManager != null) {
            snackbarManager.onLocationChanged(newDoc);
        }

        // The prompt decision uses the final currentDoc. While it is shown, the reloadList call
        // below returns without loading.
        showingPrompt = shouldShowPrompt(rootDoc, listMode, currentDoc, docMode);
        if (showingPrompt) {
            StorageAccess.showPrompt(activity);
        } else {
            StorageAccess.hidePrompt(activity);
        }

        // Filters are rebuilt only on a change of document mode, since buildFilters narrows them
        // by docMode.
        if (docMode != prevDocMode) {
            if (App.DEBUG) {
                log.info(a.a(5273244836923911592L));
            }
            // Resetting loadedCount makes the new mode start from the loader's default size, not
            // the old list's count.
            loadedCount = 0;
            filters = buildFilters();
        }

        if (App.DEBUG) {

            if (docs == null) {
                log.debugFormat(a.a(5273244669420187048L), loadedCount);
            } else {
                log.debugFormat(a.a(5273244527686266280L), docs.size(), loadedCount);
            }
        }

        reloadList(true);

        // Listeners hear about the change after the reload has been requested, with the final
        // modes and location.
        if (docChangeListener != null) {
            docChangeListener.onDocChanged(listMode, docMode, currentDoc);
        }
    }

    public LangInfo.Mode getDocMode() {
        return docMode;
    }

    public void setDocChangeListener(DocChangeListener docChangeListener) {
        this.docChangeListener = docChangeListener;
    }

    /**
     * True for the three folder modes: the folder list, a folder and a subfolder.
     */
    public boolean isFolderMode() {
        return docMode == LangInfo.Mode.FOLDERS || docMode == LangInfo.Mode.FOLDER
                || docMode == LangInfo.Mode.SUBFOLDER;
    }

    /**
     * Without arguments both hidden items and remembering the last doc are allowed. Registers for
     * events, which onDestroy undoes.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
        if (args == null) {
            allowHidden = true;
            rememberLastDoc = true;
        } else {
            allowHidden = args.getBoolean(a.a(5273247920710430120L));
            rememberLastDoc = args.getBoolean(a.a(5273247783271476648L));
        }

        prefs = CyrenorUtils.getPrefs();
        topOffsetPx = getResources().getDimensionPixelSize(R.dimen.lw);
        filters = DocFilter.getActive();
        thumbCache = Thumbs.createCache();
        Grouping.tablet = CyrenorUtils.isTablet();

        de.greenrobot.event.EventBus.getDefault().register(this);
    }

    /**
     * In SimpleDocsListActivity only STORAGE, ARCHIVE and DIR locations count as having a parent.
     * In the main activity, search and simple mode never do. Otherwise any location with a parent
     * counts. goUp and the scroll-to-first check both depend on this answer.
     */
    public boolean hasParent() {
        if (docMode == null || currentDoc == null) return false;

        if (Prefs.get().simpleMode) return false;

        if (activity instanceof SimpleDocsListActivity) {
            if (docMode.isAny(LangInfo.Mode.STORAGE, LangInfo.Mode.ARCHIVE, LangInfo.Mode.DIR)) {
                return true;
            }

            return false;
        }

        if (docMode == LangInfo.Mode.SEARCH) {
            return false;
        }

        return (currentDoc.getParent() != null);
    }

    /**
     * After this, reloadList throws until applyDoc sets a location again, and onSaveInstanceState
     * saves no location.
     */
    public void clearCurrent() {
        listLoaded = false;
        currentDoc = null;
        statusView.hideLayouts();
    }


    /**
     * Back is used up by the first thing it can undo: favorites-only, then selection mode, then an
     * open selection host, then going up a level. SimpleDocsListActivity never goes up here and
     * returns false to let the activity handle back.
     */
    public boolean onBackPressed() {
        if (favoritesOnly) {
            setFavoritesOnly(false);
            return true;
        }

        if (selectionMode) {
            setSelectionMode(false);
            return true;
        }

        if (selectionHost.isShown()) {
            selectionHost.hide();
            return true;
        }

        if (activity instanceof SimpleDocsListActivity) {
        } else {
            return goUp();
        }

        return false;
    }

    /**
     * The current location is passed as selectedDoc, so once the parent list loads, the child just
     * left is selected and scrolled into view.
     */
    public boolean goUp() {
        if (selectionMode) {
            setSelectionMode(false);
        }

        if (hasParent()) {
            applyDoc(currentDoc.getParent(), currentDoc, false, true);
            return true;
        }

        return false;
    }


    public boolean isFavoritesOnly() {
        return favoritesOnly;
    }

    public void showLoading() {
        statusView.showProgressDefault(false);
    }

    /**
     * Also true while the trash cleaner blocks loading, because reloadList sets the id to -1 in
     * that case.
     */
    public boolean isLoading() {
        return pendingLoadId != 0;
    }

    /**
     * The scroll listener hides the FAB on a downward scroll of more than 10 px and shows it on
     * any upward scroll, but only while fabShown is set. Scrolling down also asks for the next
     * page while more remain and none is loading. The layout manager is cast to GridLayoutManager,
     * so the layout must supply one.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.gb, container, false);
        statusView = new DataLayoutHelper(view);
        recycler = view.findViewById(R.id.gz);
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (fabShown) {
                    if (dy > 10 && fab.isShown()) {
                        fab.hide();
                    } else if (dy < 0 && !fab.isShown()) {
                        fab.show();
                    }
                }
                if (hasMorePages && !loadingMore && dy > 0) {
                    loadNextPage();
                }
            }
        });
        selectionHost = new SelectionHost(activity);
        adapter = new RuriAdapter(this);
        recycler.setAdapter(adapter);
        layoutManager = (GridLayoutManager) recycler.getLayoutManager();
        new ItemTouchHelper(swipeCallback).attachToRecyclerView(recycler);
        cardsHolder = new RuriHomeHolder(this, view.findViewById(R.id.ae0));
        cardsHolder.hideCard();
        return view;
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * Throws if no location is open and does nothing while the access prompt is shown. While the
     * trash cleaner runs in TRASH, it shows progress, marks loading with -1 and starts no load. A
     * database upgrade shows progress but still loads. Otherwise progress appears only for an
     * empty adapter. Clearing docs and folders makes partial handlers fall back to full reloads
     * until the new result arrives. The animate argument is not read here.
     */
    public void reloadList(boolean animate) {
        if (App.DEBUG) {
            L.warn(a.a(5273244394542280104L));
        }

        if (currentDoc == null) {
            throw new IllegalStateException(a.a(5273244282873130408L));
        }

        if (showingPrompt) {
            return;
        }

        if (adapter.isEmpty()) {
            cardsHolder.showCard();
        } else {
            cardsHolder.hideCard();
        }

        if (docMode == LangInfo.Mode.TRASH && TrashCleaner.isRunning()) {
            cardsHolder.hideCard();
            statusView.showProgressWithTitle(R.string.aaa, true);
            pendingLoadId = -1;
            return;
        }

        if (DbUpgrade.isRunning()) {
            cardsHolder.hideCard();
            statusView.showProgressWithTitle(R.string.fe, true);
        } else if (adapter.isEmpty()) {
            cardsHolder.hideCard();
            statusView.showProgressDefault(false);
        }

        docs = null;
        folders = null;

        if (App.DEBUG) {
            log.debugFormat(a.a(5273244175498948008L), currentDoc, loadedCount);
        }

        pendingIds.clear();
        // Passing loadedCount asks for as many docs as were loaded before, so paged lists keep
        // their length across reloads.
        pendingLoadId = DocsLoader.load(currentDoc, sortOrder, filters, loadedCount);
    }

    /**
     * Unregisters from the bus and releases the thumbnail cache created in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        de.greenrobot.event.EventBus.getDefault().unregister(this);
        releaseThumbs();
    }

    /**
     * Leaves selection mode first. Search results and the folder list open each entry in
     * SimpleDocsListActivity and remember it as selected. Elsewhere, subfolders also open in that
     * activity. The two extra entries added after loading open the document opener or the file
     * picker, and everything else opens in place.
     */
    public void openDoc(final LangInfo doc) {
        if (selectionMode) {
            setSelectionMode(false);
        }

        if (docMode == LangInfo.Mode.SEARCH
                || docMode == LangInfo.Mode.FOLDERS) {
            if (App.DEBUG) log.trace(a.a(5273239983610867112L)
                    + doc);
            setSelectedDoc(doc);
            SimpleDocsListActivity.start(activity, doc);
        } else {
            if (doc.getMode() == LangInfo.Mode.SUBFOLDER) {
                SimpleDocsListActivity.start(activity, doc);
            } else if (doc.getTitleRes() == R.string.j2) {
                DocumentOpener.show(activity, 0L);
            } else if (doc.getTitleRes() == R.string.fy) {
                final Intent intent = new Intent(activity, FilepickerActivity.class);
                activity.startActivityForResult(intent, MainActivity.REQUEST_PICK_FILE);
            } else {
                openDocDirect(doc);
            }
        }
    }

    public boolean isSelected(long id) {
        return selectedIds.contains(id);
    }

    public boolean isSelectedPath(String path) {
        return selectedPaths.contains(path);
    }

    /**
     * Authors, subjects and collections open their dialogs. Entries of any other mode do nothing
     * here.
     */
    public void openItem(final LangInfo entry) {
        if (entry.getMode() == LangInfo.Mode.AUTHOR) {
            AuthorDialog.show(activity, entry);
        } else if (entry.getMode() == LangInfo.Mode.SUBJECT) {
            SubjectDialog.show(activity, entry);
        } else if (entry.getMode() == LangInfo.Mode.COLLECTION) {
            CollectionDialog.show(activity, entry);
        }

        if (App.DEBUG) {
            log.trace(a.a(5273239833287011752L) + entry);
        }
    }

    /**
     * Sort and grouping items are matched before the switch. Choosing an unchecked sort saves it
     * for the location and reopens it. Choosing an unchecked grouping saves it and reloads. An
     * item already checked is still reported as handled. The switch returns true for every id it
     * knows and false for anything else.
     */
    public boolean onMenuAction(final MenuItem item) {
        final int id = item.getItemId();
        final SortOrder sort = SortOrder.fromMenuId(id);
        if (sort != null) {
            if (!item.isChecked()) {
                item.setChecked(true);
                sortOrder = sort;

                SortOrder.save(prefs, currentDoc, sortOrder);

                openDocDirect(currentDoc);
            }

            return true;
        }

        final Grouping grouping = Grouping.fromMenuId(id);
        if (grouping != null) {
            if (!item.isChecked()) {
                item.setChecked(true);
                Grouping.save(prefs, grouping);
                reloadList(true);
            }

            return true;
        }

        switch (id) {
            case R.id.cx:
                SupportDialog.show(activity, a.a(5273238991473421736L));
                return true;
            case R.id.fy:
                RateDialog.show(activity);
                return true;
            case R.id.cy:
                SupportDialog.send(a.a(5273238969998585256L));
                return true;
            // Clearing all annotations is only offered in the four annotation lists, and any other
            // list mode throws. The chosen message names which kind will be deleted, and
            // confirmClear does the work.
            case R.id.d0: {
                final LangInfo.Mode mode = listMode;
                final int messageResId;
                if (mode == LangInfo.Mode.BOOKMARKS) {
                    messageResId = R.string.a_f;
                } else if (mode == LangInfo.Mode.CITATIONS) {
                    messageResId = R.string.a_d;
                } else if (mode == LangInfo.Mode.NOTES) {
                    messageResId = R.string.a_g;
                } else if (mode == LangInfo.Mode.REVIEWS) {
                    messageResId = R.string.a_e;
                } else {
                    throw new IllegalStateException();
                }
                final ZenDialogs.ZenAlertDialogBuilder builder = new ZenDialogs.ZenAlertDialogBuilder(activity, R.style.j2);
                builder.setMessage(messageResId);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        confirmClear(dialog, which);
                    }
                });
                builder.addCancelButton();
                builder.show();
                return true;
            }
            case R.id.d8:
                InfoDialog.show(activity, currentDoc);
                return true;
            // In the author, subject and collection lists this toggles favorites-only. Inside a
            // single author, subject or collection it opens that item's dialog.
            case R.id.dn:
                if (docMode == LangInfo.Mode.AUTHORS
                        || docMode == LangInfo.Mode.SUBJECTS
                        || docMode == LangInfo.Mode.COLLECTIONS) {
                    setFavoritesOnly(!this.isFavoritesOnly());
                } else if (docMode == LangInfo.Mode.AUTHOR) {
                    AuthorDialog.show(activity, currentDoc);
                } else if (docMode == LangInfo.Mode.SUBJECT) {
                    SubjectDialog.show(activity, currentDoc);
                } else if (docMode == LangInfo.Mode.COLLECTION) {
                    CollectionDialog.show(activity, currentDoc);
                }
                return true;
            case R.id.menu_select:
                if (adapter.isEmpty()) {
                    Toast.makeText(activity, R.string.a_t, Toast.LENGTH_LONG).show();
                } else {
                    SelectDialog.show(activity);
                }
                return true;
            case R.id.library_menu_search: {
                // The query opens a search over the current list: documents, authors or subjects.
                final EditText query = new EditText(activity);
                final ZenDialogs.ZenAlertDialogBuilder builder = new ZenDialogs.ZenAlertDialogBuilder(activity, R.style.j2);
                builder.setTitle(R.string.read_menu_search).setView(query);
                builder.addOkButton(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openDocDirect(new LangInfo(LangInfo.Mode.SEARCH, currentDoc.getRoot(),
                                query.getText().toString()));
                    }
                });
                builder.addCancelButton();
                builder.show();
                return true;
            }
            case R.id.library_menu_filters: {
                // The chosen filters apply while filtersEnabled is on; each change posts FiltersChangedEvent.
                final DocFilter[] all = DocFilter.values();
                final String[] names = new String[all.length];
                final boolean[] chosen = new boolean[all.length];
                for (int i = 0; i < all.length; i++) {
                    names[i] = all[i].name();
                    chosen[i] = DocFilter.isChosen(all[i]);
                }
                final ZenDialogs.ZenAlertDialogBuilder builder = new ZenDialogs.ZenAlertDialogBuilder(activity, R.style.j2);
                builder.setTitle(R.string.library_help_fq);
                builder.setMultiChoiceItems(names, chosen, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        DocFilter.set(all[which], isChecked);
                    }
                });
                builder.addOkButton(null);
                builder.show();
                return true;
            }
            case R.id.dr:
                ExposedActivity.start(activity);
                return true;
            case R.id.ds:
                ListInfoDialog.show(activity, currentDoc);
                return true;
            case R.id.dv:
                L.action(a.a(5273239687258123688L));
                openDocDirect(currentDoc.getRoot());
                return true;
            case R.id.e0:
                L.action(a.a(5273239566999039400L));
                DocsCache.clear();
                DocsIndex.rebuild(true);
                return true;
            case R.id.e8:
                L.action(a.a(5273239412380216744L));
                UnlockActivity.start(activity, a.a(5273239330775838120L), false);
                return true;
            case R.id.en:
                L.action(a.a(5273239644308450728L));
                Scanner.rescan();
                return true;
            case R.id.eu:
                PrefsActivity.start(activity, a.a(5273239214811721128L),
                        false);
                return true;
            case R.id.ew:
                L.action(a.a(5273239107437538728L));
                ExposedActivity.startInfo(activity);
                return true;
            case R.id.ct:
                AppUpdateChecker.checkUpdate(activity);
                return true;
            case R.id.cu:
                L.action(a.a(5273239489689628072L));
                Premium.reset();
                return true;
            case R.id.db:
            case R.id.ec:
            case R.id.ed:
            case R.id.ee:
            case R.id.fq:
            case R.id.fx:
                HelpDialog.show(activity, id, a.a(5273239012948258216L));
                return true;
            case R.id.afw:
                Prefs.setGroupRecent(!Prefs.get().groupRecent);
                return true;
            default:
                return false;
        }
    }

    /**
     * False while a page load is in flight; true again after a successful result.
     */
    public boolean canLoadMore() {
        return !loadingMore;
    }

    /**
     * In RECENT, removing a DIR also drops its path from the hidden recent directories, and the
     * preference is written only if the path was there. The folder entry is then removed from both
     * the list and the adapter, with no document ids.
     */
    public void removeDoc(final LangInfo doc) {
        if (doc.getMode() == LangInfo.Mode.DIR
                && docMode == LangInfo.Mode.RECENT) {
            final Set<String> hrecent = new HashSet<>(Prefs.get().hiddenRecentDirs);
            if (hrecent.remove(doc.getPath())) {
                Prefs.setHiddenRecentDirs(hrecent);
            }
        }

        final List<LangInfo> list = new ArrayList<>();
        final HashSet<Long> noIds = new HashSet<>();

        list.add(doc);

        removeFromFolders(list);
        adapter.removeItems(list, noIds);
    }

    /**
     * Keeps the held lists and the adapter in step by removing the same entries and ids from all
     * three.
     */
    public void removeDocs(final List<LangInfo> entries, final Set<Long> ids) {
        removeFromFolders(entries);
        removeFromDocs(ids);
        adapter.removeItems(entries, ids);
    }

    /**
     * Adds the id, posts the selection and turns selection mode on; nothing happens if it is
     * already on.
     */
    public void onItemSelected(Book doc) {
        if (App.DEBUG) L.infoFormat(a.a(5273246799723965864L), doc.getId());
        selectedIds.add(doc.getId());
        updateSelectionState();
        setSelectionMode(true);
    }

    public void onFolderSelected(LangInfo folder) {
        if (App.DEBUG)
            L.infoFormat(a.a(5273246572090699176L), folder.getPath());
        selectedPaths.add(folder.getPath());
        updateSelectionState();
        setSelectionMode(true);
    }

    /**
     * In DOCS the changed ids are merged when possible. The author, subject and folder modes
     * reload, animated only for an UNSPECIFIED source. Other modes ignore the event.
     */
    public void onEventMainThread(LibraryChangedEvent event) {
        final LangInfo.Mode mode = docMode;
        if (mode == LangInfo.Mode.DOCS) {
            handleCollectionChange(event.docIds);
        } else if (mode == LangInfo.Mode.AUTHORS || mode == LangInfo.Mode.SUBJECTS
                || mode == LangInfo.Mode.FOLDERS || mode == LangInfo.Mode.FOLDER
                || mode == LangInfo.Mode.AUTHOR || mode == LangInfo.Mode.SUBJECT) {
            reloadList(event.source == DocHashInfo.Source.UNSPECIFIED);
        }
    }

    /**
     * A change caused here is consumed through its request id. When more pages remain, a
     * lazy-parser change under name, format or read-time sort reloads the whole list instead of
     * merging. Changes from the parser, file scan, hash worker or downloader are merged through
     * handleSyncChange. Any other source reloads, animated for UNSPECIFIED or READING.
     */
    public void onEventMainThread(DocsChangedEvent event) {
        if (App.DEBUG) {
            L.info(a.a(5273241645763210664L) + event.source);
        }
        if (ignoredIds.remove(event.requestId)) {
            return;
        }
        if (currentDoc == null) {
            return;
        }

        if (hasMorePages && event.source == DocHashInfo.Source.LAZY_PARSER) {
            if (sortOrder != null && sortOrder.isAny(SortOrder.NAME, SortOrder.FORMAT, SortOrder.READ_TIME)) {
                reloadList(false);
                return;
            }
        }

        final DocHashInfo.Source source = event.source;
        if (source != DocHashInfo.Source.LAZY_PARSER && source != DocHashInfo.Source.FILES_SCAN
                && source != DocHashInfo.Source.HASH_WORKER && source != DocHashInfo.Source.DOWNLOADER) {
            reloadList(source == DocHashInfo.Source.UNSPECIFIED || source == DocHashInfo.Source.READING);
        } else {
            handleSyncChange(event.docIds);
        }
    }

    /**
     * In TRASH, and in grouped RECENT or DOWNLOADS, the list is reloaded. Elsewhere the cards are
     * removed in place. Undo is offered only for a single document deleted from an UNSPECIFIED
     * source.
     */
    public void onEventMainThread(final DocsDeletedEvent event) {
        if (ignoredIds.remove(event.requestId)) {
            return;
        }
        if (currentDoc == null) {
            return;
        }

        final LangInfo.Mode mode = listMode;
        if (mode == LangInfo.Mode.TRASH) {
            reloadList(event.source == DocHashInfo.Source.UNSPECIFIED);
            return;
        }

        if ((mode == LangInfo.Mode.RECENT || mode == LangInfo.Mode.DOWNLOADS) && Prefs.get().groupRecent) {
            reloadList(event.source == DocHashInfo.Source.UNSPECIFIED);
        } else {
            removeDocs(Collections.<LangInfo> emptyList(), event.docIds);
        }

        if (adapter.isEmpty()) {
            cardsHolder.showCard();
            updateEmptyState();
        }

        if (event.docIds.size() == 1 && event.source == DocHashInfo.Source.UNSPECIFIED) {
            Snackbar snackbar = Snackbar.make(recycler, R.string.aac, 6000);
            snackbar.setAction(android.R.string.cancel, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    undoDelete(event, view);
                }
            });
            final SnackbarManager manager = snackbarManager;
            if (manager != null) {
                manager.show(snackbar);
            }
        }
    }

    /**
     * If the open location was deleted, the parent is opened. docMode is read afterwards, so the
     * checks below see the mode of that new location. A deleted collection seen from the
     * collections list reopens the list and offers a restore of its documents and children.
     */
    public void onEventMainThread(final LocationDeletedEvent event) {
        final LangInfo doc = currentDoc;
        if (doc == null || docMode == null) {
            return;
        }

        if (doc.equals(event.location)) {
            openDocDirect(currentDoc.getParent());
        }

        final LangInfo.Mode mode = docMode;
        if (mode == LangInfo.Mode.COLLECTIONS) {
            if (event.location.getMode() == LangInfo.Mode.COLLECTION) {
                openDocDirect(currentDoc);
                final String text = getString(R.string.in, event.location.getName());
                Snackbar snackbar = Snackbar.make(recycler, text, 6000);
                snackbar.setAction(R.string.hr, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Bookmark.restore(event.location, event.docs, event.children);
                    }
                });
                final SnackbarManager manager = snackbarManager;
                if (manager != null) {
                    manager.show(snackbar);
                }
            }
        } else if (mode.isAny(LangInfo.Mode.STORAGE, LangInfo.Mode.DIR)
                && event.location.getMode().isAny(LangInfo.Mode.DIR, LangInfo.Mode.ARCHIVE)) {
            reloadList(false);
        }
    }

    /**
     * The message count is documents plus folders. The undo hands the whole event back to
     * DocsLoader.
     */
    public void onEventMainThread(final DocsMovedEvent event) {
        final String text = getString(R.string.mt, event.docs.size() + event.folders.size());
        Snackbar snackbar = Snackbar.make(recycler, text, 6000);
        snackbar.setAction(R.string.hr, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DocsLoader.undoMove(event);
            }
        });
        final SnackbarManager manager = snackbarManager;
        if (manager != null) {
            manager.show(snackbar);
        }
    }

    /**
     * A new collection in the collections list is selected and the list reopened. A new directory
     * in a STORAGE or DIR list is selected and the list reloaded.
     */
    public void onEventMainThread(LocationAddedEvent event) {
        if (docMode == LangInfo.Mode.COLLECTIONS && event.location.getMode() == LangInfo.Mode.COLLECTION) {
            setSelectedDoc(event.location);
            openDocDirect(currentDoc);
        } else if (docMode != null && docMode.isAny(LangInfo.Mode.STORAGE, LangInfo.Mode.DIR)
                && event.location.getMode() == LangInfo.Mode.DIR) {
            setSelectedDoc(event.location);
            reloadList(false);
        }
    }

    /**
     * In the author, subject and collection lists the renamed item is reselected, and a renamed
     * collection with no documents also reloads. In storage listings a renamed directory or
     * archive is reselected and the list reloaded. When the open location itself was renamed, it
     * is either swapped in place with listeners notified, or, inside an author or subject,
     * reopened under the new name.
     */
    public void onEventMainThread(LocationRenamedEvent event) {
        if (App.DEBUG) {
            L.infoFormat(a.a(5273241512619224488L), event.oldLocation, event.newLocation);
        }
        final LangInfo doc = currentDoc;
        if (doc == null) {
            return;
        }
        final LangInfo.Mode mode = docMode;
        if (mode == null) {
            return;
        }

        if (mode == LangInfo.Mode.AUTHORS) {
            if (event.newLocation.getMode() == LangInfo.Mode.AUTHOR) {
                setSelectedDoc(event.newLocation);
            }
        } else if (mode == LangInfo.Mode.SUBJECTS) {
            if (event.newLocation.getMode() == LangInfo.Mode.SUBJECT) {
                setSelectedDoc(event.newLocation);
            }
        } else if (mode == LangInfo.Mode.COLLECTIONS) {
            if (event.newLocation.getMode() == LangInfo.Mode.COLLECTION) {
                setSelectedDoc(event.newLocation);
                if (event.newLocation.getDocsCount() == 0) {
                    reloadList(false);
                }
            }
        } else if (mode != LangInfo.Mode.AUTHOR && mode != LangInfo.Mode.SUBJECT) {
            if (mode.isAny(LangInfo.Mode.STORAGE, LangInfo.Mode.DIR)) {
                if (event.newLocation.getMode().isAny(LangInfo.Mode.DIR, LangInfo.Mode.ARCHIVE)) {
                    setSelectedDoc(event.newLocation);
                    reloadList(false);
                }
            } else if (currentDoc.equals(event.oldLocation)) {
                currentDoc = event.newLocation;
                if (docChangeListener != null) {
                    docChangeListener.onDocChanged(listMode, docMode, currentDoc);
                }
            }
        } else if (doc.equals(event.oldLocation)) {
            openDocDirect(event.newLocation);
        }
    }

    public void onEventMainThread(AccessChangedEvent event) {
        if (event.changed) {
            updateEmptyState();
            updateFabState();
        }
    }

    /**
     * The empty message and FAB are redrawn on every scan event, but the list is reloaded only
     * when the event reports a change.
     */
    public void onEventMainThread(ScanStateEvent event) {
        if (App.DEBUG) {
            L.info(a.a(5273241345115499944L));
        }
        updateEmptyState();
        updateFabState();
        if (event.changed && currentDoc != null) {
            reloadList(false);
        }
    }

    /**
     * Compares old and new preferences field by field. A change to auto-scan starts or stops the
     * scanner. A change of view reopens the location, for recents only in RECENT and ALL. A
     * grouping change reloads. A scanAll change redraws the empty state. A change to
     * filtersEnabled or simpleMode rebuilds the filters and reloads.
     */
    public void onEventMainThread(PrefsChangedEvent event) {
        if (currentDoc == null) {
            return;
        }

        final boolean wasScanning = event.oldPrefs.scanAuto;
        final boolean scanning = event.newPrefs.scanAuto;
        if (wasScanning != scanning) {
            if (scanning) {
                if (isSortable(docMode)) {
                    Scanner.start();
                }
            } else {
                Scanner.stop();
            }
        }

        final Prefs oldPrefs = event.oldPrefs;
        final Prefs newPrefs = event.newPrefs;
        if (oldPrefs.docsView != newPrefs.docsView) {
            openDocDirect(currentDoc);
        } else if (oldPrefs.recentsView != newPrefs.recentsView) {
            if (listMode == LangInfo.Mode.RECENT || listMode == LangInfo.Mode.ALL) {
                openDocDirect(currentDoc);
            }
        }

        if (event.oldPrefs.groupRecent != event.newPrefs.groupRecent) {
            reloadList(true);
        }

        if (event.oldPrefs.scanAll != event.newPrefs.scanAll) {
            updateEmptyState();
            updateFabState();
        }

        if (event.oldPrefs.filtersEnabled != event.newPrefs.filtersEnabled
                || event.oldPrefs.simpleMode != event.newPrefs.simpleMode) {
            filters = buildFilters();
            reloadList(true);
        }
    }

    public void onEventMainThread(TrashChangedEvent event) {
        if (docMode == LangInfo.Mode.TRASH) {
            reloadList(true);
        }
    }

    /**
     * Reloads the affected document. When the NO_COLLECTION filter is active, the document is
     * re-tested after 6000 ms and dropped from view if it no longer passes.
     */
    public void onEventMainThread(DocCollectionEvent event) {
        L.info(a.a(5273241229151382952L));
        final BaseSnackbarManager manager = snackbarManager;
        if (manager != null) {
            manager.showCollection(activity, recycler, event);
        }

        pendingIds.add(DocsService.reloadDoc(event.docId, false));

        if (filters.length > 0 && DocFilter.contains(filters, DocFilter.NO_COLLECTION)) {
            final Runnable runnable = scheduleFilterCheck(currentDoc, event.docId);
            delayedTasks.put(event.docId, runnable);
            UiHandler.postDelayed(runnable, 6000L);
        }
    }

    /**
     * Inside a collection the whole list is reloaded. Elsewhere only the changed document is
     * reloaded and merged.
     */
    public void onEventMainThread(DocUpdatedEvent event) {
        if (App.DEBUG) {
            L.info(a.a(5273241087417462184L));
        }
        if (docMode == LangInfo.Mode.COLLECTION) {
            reloadList(false);
            return;
        }
        pendingIds.add(DocsService.reloadDoc(event.docId, false));
    }

    public void onEventMainThread(FiltersChangedEvent event) {
        if (currentDoc == null) {
            return;
        }
        filters = DocFilter.forMode(event.filters, docMode);
        reloadList(false);
    }

    /**
     * Outside the bookmark, review and note lists, an active UNREAD filter re-tests the opened
     * document after 3000 ms so it can leave the list.
     */
    public void onEventMainThread(DocOpenedEvent event) {
        if (App.DEBUG) {
            L.info(a.a(5273240928503672232L));
        }
        final BaseSnackbarManager manager = snackbarManager;
        if (manager != null) {
            manager.showOpened(activity, recycler, event);
        }

        final LangInfo.Mode mode = docMode;
        if (mode != LangInfo.Mode.BOOKMARKS && mode != LangInfo.Mode.REVIEWS && mode != LangInfo.Mode.NOTES) {
            if (filters.length > 0 && DocFilter.contains(filters, DocFilter.UNREAD)) {
                final Runnable runnable = scheduleFilterCheck(currentDoc, event.doc.getId());
                delayedTasks.put(event.doc.getId(), runnable);
                UiHandler.postDelayed(runnable, 3000L);
            }
        }
    }

    public void onEventMainThread(DocStateEvent event) {
        if (App.DEBUG) {
            L.info(a.a(5273240773884849576L));
        }
        final BaseSnackbarManager manager = snackbarManager;
        if (manager != null) {
            manager.showState(activity, recycler, event);
        }
    }

    public void onEventMainThread(DocMarkedEvent event) {
        if (App.DEBUG) {
            L.info(a.a(5273240627855961512L));
        }
        final BaseSnackbarManager manager = snackbarManager;
        if (manager != null) {
            manager.showMarked(activity, recycler, event);
        }
    }

    public void onEventMainThread(SelectionClosedEvent event) {
        if (App.DEBUG) {
            L.info(a.a(5273240468942171560L));
        }
        setSelectionMode(false);
    }

    /**
     * The identity check skips the event this fragment posted itself with its own sets. A
     * selection from elsewhere is adopted by reference and the list redrawn.
     */
    public void onEventMainThread(SelectionChangedEvent event) {
        if (selectedIds == event.docIds) {
            return;
        }
        if (App.DEBUG) {
            L.info(a.a(5273240322913283496L));
        }
        selectedIds = event.docIds;
        selectedPaths = event.paths;
        refreshList();
    }

    public void onEventMainThread(ThumbsChangedEvent event) {
        refreshList();
    }

    /**
     * A successful processing reloads that document. A failure only redraws the current items.
     */
    public void onEventMainThread(DocProcessedEvent event) {
        if (App.DEBUG) {
            L.warnFormat(a.a(5273240172589428136L), event.success, event.error);
        }
        if (event.success && event.error == null) {
            pendingIds.add(DocsService.reloadDoc(event.docId, false));
        } else {
            refreshList();
        }
    }

    public void onEventMainThread(DocsRedrawEvent event) {
        refreshList();
    }

    /**
     * Told after each applyDoc, and when a rename swaps the open location in place, with the list
     * mode, document mode and current location.
     */
    public interface DocChangeListener {

        void onDocChanged(LangInfo.Mode listMode, LangInfo.Mode docMode, LangInfo doc);
    }

}
