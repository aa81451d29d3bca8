/*
 * Shows a note's text in a container that is filled only once the text is known. A new fragment
 * asks InfoService for the note, and the answer arrives as a NoteEvent on the EventBus. The text
 * is kept in the saved state, so a recreated fragment shows it without asking again. On
 * right-to-left devices the note's RTL text is used and the container is laid out right to left.
 */
package org.velnerix.widget;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import e.a.a.a;

import org.velnerix.R;

import org.velnerix.App;
import org.velnerix.book.Note;
import org.velnerix.event.NoteEvent;
import org.velnerix.service.InfoService;
import org.velnerix.pref.DeviceUtil;

import cyrenor.android.utils.L;

public class NoteInfoFragment extends BaseUnlockFragment {

    private static final String ENCODED_CONSTANT = a.a(5272597477978221992L);

    private String description;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the call in onDestroy; keep both or neither.
        EventBus.getDefault().register(this);

        // Only a first creation sends the request; a recreated fragment reads the text back from
        // the bundle.
        if (savedInstanceState == null) {
            InfoService.request(0);
        } else {
            description = savedInstanceState.getString(a.a(5272597838755474856L));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.m0, container, false);

        // Text restored in onCreate is shown at once; with no text, the container keeps its layout
        // visibility.
        showDescription();

        return rootView;
    }

    private void showDescription() {
        if (description == null) {
            return;
        }

        final View container = rootView.findViewById(R.id.ha);
        final TextView textView = container.findViewById(R.id.hd);

        // setLayoutDirection exists only from API 17, so older devices keep the default direction.
        if (DeviceUtil.isRtl() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            container.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }

        textView.setText(description);
        container.setVisibility(View.VISIBLE);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(a.a(5272597585352404392L), description);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus delivers to this method on the main thread because of its name, so it may change
     * views.
     */
    public void onEventMainThread(NoteEvent event) {
        if (App.DEBUG) {
            L.log(a.a(5272597731381292456L));
        }

        final Note note = event.note;
        if (note == null) {
            return;
        }

        description = DeviceUtil.isRtl() ? note.getRtlText() : note.text;
        showDescription();
    }
}
