/*
 * Settings page for excluded folders. It hosts a PrefExclFoldersView, shows how many documents the
 * database counts as excluded, and opens a list of those documents when that row is tapped. On
 * every resume the count is read on a background thread and posted back to the UI thread. While
 * resumed, the page listens on the EventBus for preference changes and refreshes the folder view
 * only when the excluded directory set differs. It also forwards activity results to the view,
 * which started the picker.
 */
package org.velnerix.pref;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import org.velnerix.R;

import org.velnerix.App;
import org.velnerix.SimpleDocsListActivity;
import org.velnerix.book.LangInfo;
import org.velnerix.migrate.Database;

import cyrenor.android.utils.L;
import cyrenor.android.utils.UiHandler;

public class ExclFoldersFragment extends Fragment implements PrefsActivity.PrefPage {
    private TextView countView;
    private PrefsActivity activity;
    private PrefExclFoldersView exclView;
    private LayoutInflater inflater;

    private void showCount(int count) {
        countView.setText(String.valueOf(count));
    }

    private void loadCount() {
        // The database query runs here, off the UI thread; only the text update is posted back.
        int count = Database.getInstance().countExcludedDocs();
        UiHandler.runOnUi(() -> showCount(count));
    }

    private void refreshCount() {
        UiHandler.runInBackground(this::loadCount);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (App.DEBUG) {
            L.log("PrefsExclFragment onActivityResult");
        }
        exclView.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (PrefsActivity) getActivity();
        this.inflater = inflater;
        View root = inflater.inflate(R.layout.iw, container, false);

        if (root != null) {
            int prefScreenPadding = getResources().getDimensionPixelSize(R.dimen.l4);
            // Applies the screen padding on the left and right, and reuses the bottom padding for
            // the top.
            root.setPadding(prefScreenPadding, root.getPaddingBottom(), prefScreenPadding, root.getPaddingBottom());
        }

        this.exclView = root.findViewById(R.id.a6z);
        // The view needs this fragment to start pickers, whose results come back through
        // onActivityResult.
        exclView.setFragment(this, this.inflater, activity.isFullscreen());

        this.countView = root.findViewById(R.id.v_);
        final View orphans = root.findViewById(R.id.va);

        orphans.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a document list query for the EXCLUDED category and opens it with the
                // current fullscreen setting.
                LangInfo langinfo = LangInfo.create(LangInfo.EXCLUDED, -1);
                SimpleDocsListActivity.start(activity, langinfo, activity.isFullscreen());
            }
        });

        return root;
    }

    /**
     * EventBus calls this on the main thread, only between onResume and onPause while registered.
     */
    public void onEventMainThread(PrefsChangedEvent event) {
        if (App.DEBUG) {
            L.log("PrefsExclFragment EventPrefsChanged");
        }
        if (!event.oldPrefs.excludedDirs.equals(event.newPrefs.excludedDirs)) {
            exclView.refresh();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering in onPause pairs with registering in onResume, so events are not delivered
        // to a paused page.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
        exclView.refresh();
        refreshCount();
    }

    @Override
    public int getTitleRes() {
        return R.string.ze;
    }

    @Override
    public int getGroupIndex() {
        return 0;
    }
}
