/*
 * A LinearLayout whose inflated children provide the folder list and the add button. The owner
 * must call setFragment before any click or refresh, and must forward its activity results to
 * handleActivityResult, because the picker is started on that fragment. A picked folder is added
 * to Prefs.excludedDirs and removed from Prefs.scanDirs. refresh rebuilds the rows from the
 * current snapshot.
 */
package org.velnerix.pref;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Set;

import org.velnerix.FilepickerActivity;
import org.velnerix.R;
import org.velnerix.saf.SafHelper;

import cyrenor.android.utils.L;

/**
 * The excluded folders (Prefs.excludedDirs): one row per folder with a remove button, and an add
 * button that picks a folder the same way PrefScanScopesView does (request codes 63555 / 63556).
 */
public class PrefExclFoldersView extends LinearLayout {
    /**
     * Starts the picker and receives its result. It is null until setFragment is called.
     */
    private Fragment fragment;
    private LayoutInflater inflater;
    /**
     * Passed on to FilepickerActivity as EXTRA_FULLSCREEN.
     */
    private boolean fullscreen;
    private LinearLayout folderList;

    public PrefExclFoldersView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Runs once the XML children exist, so the ids can be looked up here and not in the
        // constructor.
        folderList = findViewById(R.id.prefs_excl_list);
        findViewById(R.id.prefs_excl_add).setOnClickListener(v -> onAddClick());
    }

    public void setFragment(Fragment fragment, LayoutInflater inflater, boolean fullscreen) {
        this.fragment = fragment;
        this.inflater = inflater;
        this.fullscreen = fullscreen;
    }

    private void onAddClick() {
        // Below Android O, the app's own picker returns a path. From O on, the system folder
        // picker returns a tree, which handleActivityResult resolves through SafHelper.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Intent intent = new Intent(fragment.getActivity(), FilepickerActivity.class);
            intent.putExtra(FilepickerActivity.EXTRA_FULLSCREEN, fullscreen);
            fragment.startActivityForResult(intent, 63555);
        } else {
            fragment.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 63556);
        }
    }

    /** Excluding a folder also drops it from the scanned folders. */
    private void exclude(String dir) {
        // Snapshot sets are shared with later clones, so they are copied before any change. Each
        // Prefs setter runs only when its set really changed. Example: if dir is already excluded
        // and not scanned, nothing is saved and no event is posted.
        Set<String> excluded = new HashSet<>(Prefs.get().excludedDirs);
        Set<String> scanned = new HashSet<>(Prefs.get().scanDirs);
        if (excluded.add(dir)) {
            Prefs.setExcludedDirs(excluded);
        }
        if (scanned.remove(dir)) {
            Prefs.setScanDirs(scanned);
        }
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent intent) {
        // Cancelled pickers end here, and request codes other than the two below are ignored.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == 63555) {
            exclude(intent.getStringExtra(FilepickerActivity.EXTRA_CHOSEN_FILE));
        } else if (requestCode == 63556) {
            try {
                // A tree that cannot be resolved is reported, and no folder is excluded.
                exclude(SafHelper.get().resolveTree(intent).getPath());
            } catch (FileNotFoundException e) {
                L.report(e);
            }
        }
    }

    public void refresh() {
        // Needs setFragment first, because rows are inflated with the stored inflater.
        folderList.removeAllViews();
        for (final String dir : Prefs.get().excludedDirs) {
            View row = inflater.inflate(R.layout.ir, folderList, false);
            folderList.addView(row);
            ((TextView) row.findViewById(R.id.aep)).setText(dir);
            // R.id.aen is hidden in every excluded-folder row.
            row.findViewById(R.id.aen).setVisibility(GONE);
            View remove = row.findViewById(R.id.aeo);
            // R.string.aaj is formatted with the folder path, so each remove button gets its own
            // description.
            remove.setContentDescription(getContext().getString(R.string.aaj, dir));
            remove.setOnClickListener(v -> {
                // The set is copied before removing, for the same reason as in exclude. Prefs is
                // written only if dir was still excluded.
                Set<String> excluded = new HashSet<>(Prefs.get().excludedDirs);
                if (excluded.remove(dir)) {
                    Prefs.setExcludedDirs(excluded);
                }
            });
        }
    }
}
