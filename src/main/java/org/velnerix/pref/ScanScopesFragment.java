/*
 * Inflates the scan-scopes layout and gives its PrefScanScopesView this fragment, the inflater and
 * the activity's fullscreen flag. Activity results that arrive at this fragment go on to the view.
 * The view refreshes on resume and on each PrefsChangedEvent.
 */
package org.velnerix.pref;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.greenrobot.event.EventBus;

import org.velnerix.R;

/**
 * Page hosting PrefScanScopesView. The view is rebuilt on resume and on every settings change, and
 * the folder pickers it starts report back through this fragment.
 */
public class ScanScopesFragment extends Fragment implements PrefsActivity.PrefPage {
    private PrefScanScopesView scopesView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.prefs_scan_scopes, container, false);
        int pad = getResources().getDimensionPixelSize(R.dimen.l4);
        root.setPadding(pad, root.getPaddingBottom(), pad, root.getPaddingBottom());
        scopesView = root.findViewById(R.id.prefs_scan_scopes);
        // getActivity() must be a PrefsActivity to supply the fullscreen flag.
        scopesView.setFragment(this, inflater, ((PrefsActivity) getActivity()).isFullscreen());
        return root;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        scopesView.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * The name makes EventBus deliver the event on the main thread, so refresh runs on the UI
     * thread.
     */
    public void onEventMainThread(PrefsChangedEvent event) {
        scopesView.refresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Events reach the page only between onResume and onPause. The refresh right after
        // registering picks up any change made while the page was paused.
        EventBus.getDefault().register(this);
        scopesView.refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public int getTitleRes() {
        return R.string.prefs_scan_title;
    }
}
