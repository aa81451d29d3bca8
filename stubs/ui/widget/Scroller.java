package ui.widget;

import android.content.Context;
import android.view.animation.Interpolator;

/** A stand-in for the reader's repackaged copy of android.widget.Scroller (same API). */
public class Scroller extends android.widget.Scroller {
    public Scroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }
}
