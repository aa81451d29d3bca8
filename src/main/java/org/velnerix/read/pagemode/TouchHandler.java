/*
 * Sits between the surface's touch stream and a GestureDetector that has the mode itself as its
 * listener. Two cases are handled before the detector sees them: a middle-button press, and each
 * move while words or characters are being selected.
 */
package org.velnerix.read.pagemode;

import android.view.GestureDetector;
import android.view.MotionEvent;

import org.velnerix.read.ReadActivity;

/**
 * Feeds the surface's touches to the mode's gesture callbacks; a press of the middle mouse button
 * goes to onMiddlePress instead, and a selection drag's moves go to onScroll.
 */
class TouchHandler {
    private final PagesModeBase mode;
    private final GestureDetector detector;

    TouchHandler(ReadActivity activity, PagesModeBase mode) {
        this.mode = mode;
        detector = new GestureDetector(activity, mode);
    }

    void onTouch(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN
                && (event.getButtonState() & MotionEvent.BUTTON_TERTIARY) != 0) {
            // Returning early means the detector never sees this down event and starts no gesture
            // from it.
            mode.onMiddlePress(event);
            return;
        }
        // A selection drag gets every move: after a long press the detector drops them.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && (mode.state == PagesModeBase.PagingState.SELECTION_WORDS
                || mode.state == PagesModeBase.PagingState.SELECTION_CHARS)) {
            // The same event is passed as both the start and the current event, with zero
            // distances.
            mode.onScroll(event, event, 0, 0);
            return;
        }
        detector.onTouchEvent(event);
    }
}
