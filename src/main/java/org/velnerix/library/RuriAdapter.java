/*
 * Builds one flat list of mixed row objects and maps each to a view type by its identity or class:
 * the TOP and UP sentinels, LangInfo for folders, String for date labels and Book for docs.
 * setItems rebuilds the whole list and resets the grid's span count from the stored Grouping,
 * while updateDoc and removeItems patch rows in place with item-level notifications. The selected
 * folder and the pending doc are kept as fields and redrawn through a Boolean.TRUE payload, which
 * rebinds only the highlight. The owning RuriFragment supplies the recycler, list mode, parent and
 * selection state, and receives the clicks.
 */
package org.velnerix.library;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.futuremind.recyclerviewfastscroll.SectionTitleProvider;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.velnerix.R;
import org.velnerix.book.Book;
import org.velnerix.book.LangInfo;
import org.velnerix.library.cards.DateLabelCard;
import org.velnerix.library.cards.DocCardHolder;
import org.velnerix.library.cards.RuriHomeHolder;
import org.velnerix.pref.Prefs;

import cyrenor.android.utils.CyrenorUtils;

/**
 * The rows of a library list: a top spacer at 0, the "up" card at 1 when the location has a
 * parent, then the folder entries, then the document cards. Recent and download lists with
 * "group recent" on get a date label before each day's docs. Document cards share the grid's
 * columns (Grouping); every other row takes a whole line.
 */
public class RuriAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements SectionTitleProvider {
    /**
     * getItemViewType derives these codes from the row object itself, so rows need no wrapper.
     */
    private static final int TYPE_TOP = 0;
    private static final int TYPE_UP = 1;
    private static final int TYPE_FOLDER = 2;
    private static final int TYPE_DATE = 3;
    private static final int TYPE_DOC = 4;

    /**
     * Sentinels compared by identity; only these two instances produce the top and up types.
     */
    private static final Object TOP = new Object();
    private static final Object UP = new Object();

    private final RuriFragment fragment;
    /**
     * Always starts with TOP, so position 0 is always the spacer.
     */
    private final List<Object> rows = new ArrayList<>();
    /**
     * This folder entry is drawn with PENDING_COLOR unless it is also picked by path.
     */
    private LangInfo selected;
    /**
     * 0 stands for no pending doc.
     */
    private long pendingId;

    public RuriAdapter(RuriFragment fragment) {
        this.fragment = fragment;
        rows.add(TOP);
        // The recycler must already have a GridLayoutManager; otherwise the cast throws.
        final GridLayoutManager lm = (GridLayoutManager) fragment.recycler.getLayoutManager();
        lm.setSpanCount(Grouping.load(CyrenorUtils.getPrefs()).getSpanCount());
        lm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Doc cards take one column each, and every other row spans the full width, e.g. 4
                // on a 4-column grid. The count is read at lookup time, so later setSpanCount
                // calls take effect.
                return getItemViewType(position) == TYPE_DOC ? 1 : lm.getSpanCount();
            }
        });
    }

    public boolean isEmpty() {
        // Only folders and docs count, so a list holding just TOP, UP and date labels reports
        // empty.
        for (Object row : rows) {
            if (row instanceof LangInfo || row instanceof Book) {
                return false;
            }
        }
        return true;
    }

    public void setItems(List<LangInfo> folders, List<Book> docs) {
        rows.clear();
        rows.add(TOP);
        if (fragment.hasParent()) {
            rows.add(UP);
        }
        rows.addAll(folders);
        // Date grouping needs the preference on and a RECENT or DOWNLOADS list.
        final boolean byDate = Prefs.get().groupRecent && fragment.listMode != null
                && fragment.listMode.isAny(LangInfo.Mode.RECENT, LangInfo.Mode.DOWNLOADS);
        String lastDate = null;
        for (Book doc : docs) {
            // A doc never read (last read 0) gets no label and joins the group above it, or sits
            // before the first label.
            if (byDate && doc.getLastRead() != 0) {
                final String date = DateFormat.getDateInstance().format(new Date(doc.getLastRead()));
                // Only the previous label is compared. Docs read on days A, A, B give label A,
                // doc, doc, label B, doc, and a day that comes back later in the order gets a
                // second label.
                if (!date.equals(lastDate)) {
                    rows.add(date);
                    lastDate = date;
                }
            }
            rows.add(doc);
        }
        ((GridLayoutManager) fragment.recycler.getLayoutManager())
                .setSpanCount(Grouping.load(CyrenorUtils.getPrefs()).getSpanCount());
        // Every row is rebound. The span count set just before picks up a Grouping change made
        // since the last load.
        notifyDataSetChanged();
    }

    public void updateDoc(Book doc) {
        for (int i = 0; i < rows.size(); i++) {
            // Matches by id rather than identity and keeps looping, so every row with that id is
            // replaced.
            if (rows.get(i) instanceof Book && ((Book) rows.get(i)).getId() == doc.getId()) {
                rows.set(i, doc);
                notifyItemChanged(i);
            }
        }
    }

    /**
     * Drops the given folder entries and the docs with the given ids, then any date label left
     * without docs.
     */
    public void removeItems(List<LangInfo> folders, Set<Long> ids) {
        // Walks backwards, so removing a row does not shift indices still to be visited, and each
        // notifyItemRemoved gets the index valid at that moment.
        for (int i = rows.size() - 1; i >= 0; i--) {
            final Object row = rows.get(i);
            // Folders match by equals through List.contains, docs by their id.
            if ((row instanceof LangInfo && folders.contains(row))
                    || (row instanceof Book && ids.contains(((Book) row).getId()))) {
                rows.remove(i);
                notifyItemRemoved(i);
            }
        }
        for (int i = rows.size() - 1; i >= 0; i--) {
            // A label is orphaned when it is last or directly followed by another label. For
            // example, removing doc 1 from TOP, label A, doc 1, label B, doc 2 leaves label A
            // before label B, so label A goes.
            if (rows.get(i) instanceof String
                    && (i + 1 == rows.size() || rows.get(i + 1) instanceof String)) {
                rows.remove(i);
                notifyItemRemoved(i);
            }
        }
    }

    public int indexOf(LangInfo doc) {
        // Uses LangInfo.equals and gives -1 when the entry is absent.
        return rows.indexOf(doc);
    }

    /**
     * Marks the entry the user came from or picked (null for none).
     */
    public void setSelected(LangInfo doc) {
        selected = doc;
        // The TRUE payload makes onBindViewHolder redraw only the highlights, not whole rows.
        notifyItemRangeChanged(0, getItemCount(), Boolean.TRUE);
    }

    /**
     * Marks the doc the list was opened for (null for none).
     */
    public void setPending(Book doc) {
        // Only the id is kept, so a reloaded Book with the same id stays marked.
        pendingId = doc == null ? 0 : doc.getId();
        notifyItemRangeChanged(0, getItemCount(), Boolean.TRUE);
    }

    public void clearSelection() {
        selected = null;
        pendingId = 0;
        notifyItemRangeChanged(0, getItemCount(), Boolean.TRUE);
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public int getItemViewType(int position) {
        final Object row = rows.get(position);
        // Identity checks come first, because TOP and UP are plain Objects; any row not matched
        // here is treated as a Book.
        if (row == TOP) {
            return TYPE_TOP;
        } else if (row == UP) {
            return TYPE_UP;
        } else if (row instanceof LangInfo) {
            return TYPE_FOLDER;
        } else if (row instanceof String) {
            return TYPE_DATE;
        }
        return TYPE_DOC;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case TYPE_TOP:
                // The spacer is a bare View of small padding height, wrapped in an anonymous
                // holder because ViewHolder is abstract.
                final View space = new View(parent.getContext());
                space.setLayoutParams(new RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, CyrenorUtils.paddingSmall));
                return new RecyclerView.ViewHolder(space) {
                };
            case TYPE_UP:
                return new RuriHomeHolder(fragment, inflater.inflate(R.layout.library_up_card, parent, false));
            case TYPE_FOLDER:
                return new FolderHolder(inflater.inflate(R.layout.library_folder_item, parent, false));
            case TYPE_DATE:
                return new DateLabelCard(inflater.inflate(R.layout.library_date_label, parent, false));
            default:
                return new DocCardHolder(fragment, inflater.inflate(R.layout.library_doc_card, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        // Only a TRUE payload takes the light path; any other payload, or none, leads to a full
        // bind.
        if (payloads.contains(Boolean.TRUE)) {
            final Object row = rows.get(position);
            if (holder instanceof DocCardHolder) {
                ((DocCardHolder) holder).bindSelection(((Book) row).getId() == pendingId);
            } else if (holder instanceof FolderHolder) {
                ((FolderHolder) holder).bindSelection();
            }
            return;
        }
        onBindViewHolder(holder, position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final Object row = rows.get(position);
        // The spacer and up-card holders take nothing from the row and are skipped.
        if (holder instanceof DocCardHolder) {
            ((DocCardHolder) holder).bind((Book) row, ((Book) row).getId() == pendingId);
        } else if (holder instanceof FolderHolder) {
            ((FolderHolder) holder).bind((LangInfo) row);
        } else if (holder instanceof DateLabelCard) {
            ((DateLabelCard) holder).bindDate((String) row);
        }
    }

    /**
     * The first letter of the entry's title, for the fast scroller's bubble.
     */
    @Override
    public String getSectionTitle(int position) {
        final Object row = rows.get(position);
        String title = null;
        if (row instanceof Book) {
            title = ((Book) row).getDisplayTitle();
        } else if (row instanceof LangInfo) {
            title = ((LangInfo) row).getName();
        }
        // Gives the upper-cased first character, e.g. "D" for "dune". It is empty for the spacer,
        // the up card, date labels and untitled entries.
        return title == null || title.isEmpty() ? "" : title.substring(0, 1).toUpperCase();
    }

    private static String titleOf(LangInfo folder) {
        // Falls back to the title resource, where 0 means none, and then to an empty string.
        if (folder.getName() != null) {
            return folder.getName();
        }
        return folder.getTitleRes() != 0 ? CyrenorUtils.getString(folder.getTitleRes()) : "";
    }

    /**
     * A folder-like entry: author, subject, collection, directory, series or one of the extra
     * entries. A tap opens it; a long tap opens the info of an author, subject or collection, and
     * selects any other entry with a path. With "favorites only" on, entries that are not
     * favorites (badged kinds, whose badge the up card shows) collapse.
     */
    private class FolderHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnLongClickListener {
        private final TextView titleText;
        private final TextView countText;
        private LangInfo folder;

        FolderHolder(View view) {
            super(view);
            titleText = view.findViewById(R.id.library_folder_title);
            countText = view.findViewById(R.id.library_folder_count);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        void bind(LangInfo folder) {
            this.folder = folder;
            titleText.setText(titleOf(folder));
            countText.setText(folder.getDocsCount() > 0 ? String.valueOf(folder.getDocsCount()) : "");
            // Hidden when favorites-only is on and the kind is missing or not one of the two
            // badged kinds.
            final boolean hide = fragment.isFavoritesOnly() && (folder.getKind() == null
                    || !folder.getKind().isOneOf(LangInfo.ItemKind.BADGED, LangInfo.ItemKind.BADGED_EXTRA));
            final ViewGroup.LayoutParams lp = itemView.getLayoutParams();
            // Height and visibility are set on every bind, because holders are recycled and an
            // earlier hidden binding must not carry over.
            lp.height = hide ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT;
            itemView.setLayoutParams(lp);
            itemView.setVisibility(hide ? View.GONE : View.VISIBLE);
            bindSelection();
        }

        void bindSelection() {
            // Picking by path wins over the pending colour, and entries without a path are never
            // picked; colour 0 clears the background.
            final boolean picked = folder.getPath() != null && fragment.isSelectedPath(folder.getPath());
            itemView.setBackgroundColor(picked ? DocCardHolder.SELECTED_COLOR
                    : folder.equals(selected) ? DocCardHolder.PENDING_COLOR : 0);
        }

        @Override
        public void onClick(View v) {
            // In selection mode a tap toggles entries that have a path; entries without a path
            // still open.
            if (fragment.isSelectionMode() && folder.getPath() != null) {
                toggleSelection();
                return;
            }
            fragment.openDoc(folder);
        }

        @Override
        public boolean onLongClick(View v) {
            final LangInfo.Mode mode = folder.getMode();
            // Author, subject and collection entries open their info on a long tap, even in
            // selection mode.
            if (mode != null && mode.isAny(LangInfo.Mode.AUTHOR, LangInfo.Mode.SUBJECT,
                    LangInfo.Mode.COLLECTION)) {
                fragment.openItem(folder);
                return true;
            }
            if (folder.getPath() == null) {
                // Returning false leaves the long press unhandled.
                return false;
            }
            toggleSelection();
            return true;
        }

        private void toggleSelection() {
            // The fragment owns the selected set; the holder only redraws its own background
            // afterwards.
            if (fragment.isSelectedPath(folder.getPath())) {
                fragment.onFolderDeselected(folder);
            } else {
                fragment.onFolderSelected(folder);
            }
            bindSelection();
        }
    }
}
