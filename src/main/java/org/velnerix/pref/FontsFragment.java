/*
 * Lists every font from FontRegistry as an OptionRow. The whole list is rebuilt when the view is
 * created, on every FontRegistry event and after each choice. The fragment is registered on the
 * default EventBus only between onCreateView and onDestroyView, so events that arrive after the
 * view is gone are not delivered.
 */
package org.velnerix.pref;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import org.velnerix.R;
import org.velnerix.book.FontEntry;
import org.velnerix.event.FontRegistry;
import org.velnerix.service.FontsManager;

import java.io.IOException;

import cyrenor.android.utils.L;
import de.greenrobot.event.EventBus;

/** The reader's font page: every font, marked when installed; a tap chooses it (downloading it first). */
public class FontsFragment extends Fragment implements PrefsActivity.PrefPage {
    /**
     * Created in onCreateView, which refresh needs to have run first.
     */
    private LinearLayout list;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ScrollView root = new ScrollView(getActivity());
        list = new LinearLayout(getActivity());
        list.setOrientation(LinearLayout.VERTICAL);
        root.addView(list);
        refresh();
        // Registration follows refresh, so the list exists before any event arrives. It is paired
        // with the unregister call in onDestroyView.
        EventBus.getDefault().register(this);
        return root;
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    /**
     * EventBus calls methods with this name on the main thread, which the view changes in refresh
     * need.
     */
    public void onEventMainThread(FontRegistry event) {
        refresh();
    }

    private void refresh() {
        // Old rows are dropped first, so each refresh shows the registry as it is now, with no
        // duplicate rows.
        list.removeAllViews();
        for (FontEntry font : FontRegistry.getFonts()) {
            final View view = LayoutInflater.from(getActivity()).inflate(R.layout.prefs_row, list, false);
            // OptionRow finds its row by id inside the given root. Giving each row a fresh id and
            // passing the row itself as root makes that lookup return the row.
            view.setId(View.generateViewId());
            list.addView(view);
            final OptionRow row = new OptionRow(view, view.getId(), true, v -> choose(font.face));
            row.setTitle(font.face);
            // Only the row whose face FontsManager currently reports is checked.
            row.setChecked(font.face.equals(FontsManager.getFontFace()));
            if (FontRegistry.isInstalled(font)) {
                row.setDescription(R.string.prefs_font_installed);
            }
        }
    }

    private void choose(String face) {
        try {
            // A failed choice is only logged. The list is refreshed either way and shows whichever
            // face is current.
            FontsManager.chooseFont(face);
        } catch (IOException e) {
            L.error(e);
        }
        refresh();
    }

    @Override
    public int getTitleRes() {
        return R.string.prefs_font;
    }
}
