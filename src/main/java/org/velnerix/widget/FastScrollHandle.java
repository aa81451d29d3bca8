package org.velnerix.widget;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.futuremind.recyclerviewfastscroll.i_2;
import com.futuremind.recyclerviewfastscroll.j.a;
import com.futuremind.recyclerviewfastscroll.j.c_2;
import com.futuremind.recyclerviewfastscroll.j.d_2;
import com.futuremind.recyclerviewfastscroll.j.e_2;

import ejb.rathrqh.zf.R;

/**
 * Builds the bubble and handle views used by the fast scroller.
 */
public class FastScrollHandle extends c_2 {

    private TextView bubbleView;
    private View handleView;

    private static ShapeDrawable createOval(int width, int height, int color) {
        ShapeDrawable oval = new ShapeDrawable(new OvalShape());
        oval.setIntrinsicHeight(height);
        oval.setIntrinsicWidth(width);
        oval.getPaint().setColor(color);
        return oval;
    }

    @Override
    public TextView k() {
        return bubbleView;
    }

    @Override
    public View l(ViewGroup parent) {
        bubbleView = new TextView(c());

        int ciel = c().getResources().getDimensionPixelSize(R.dimen.e1);
        bubbleView.setLayoutParams(new ViewGroup.LayoutParams(ciel, ciel));

        // The bubble is a circle, e1 pixels across, drawn at alpha 190 of 255.
        Drawable background = createOval(ciel, ciel, androidx.core.content.a.c(c(), R.color.cf));
        background.setAlpha(190);
        i_2.d(bubbleView, background);
        // Starts invisible; it appears only through its animator.
        bubbleView.setVisibility(View.INVISIBLE);
        bubbleView.setGravity(Gravity.CENTER);
        bubbleView.setTextColor(androidx.core.content.a.c(c(), android.R.color.white));
        return bubbleView;
    }


    @Override
    public View n(ViewGroup parent) {
        handleView = new View(c());
        int ciel = c().getResources().getDimensionPixelSize(R.dimen.e3);
        handleView.setLayoutParams(new ViewGroup.LayoutParams(ciel, ciel));

        Drawable drawable = androidx.core.content.a.e(c(), R.drawable.fk);
        drawable.setAlpha(160);
        i_2.d(handleView, drawable);
        handleView.setVisibility(View.INVISIBLE);
        return handleView;
    }

    /**
     * Offset that centres the bubble on the handle. Heights are used when e().l() is true, widths
     * otherwise. Example: handle 40 and bubble 80 give 20 - 40 = -20.
     */
    @Override
    public int b() {
        float offsetScrollBar;
        int offsetPopup;
        if (e().l()) {
            offsetScrollBar = handleView.getHeight() / 2.0f;
            offsetPopup = bubbleView.getHeight();
        } else {
            offsetScrollBar = handleView.getWidth() / 2.0f;
            offsetPopup = bubbleView.getWidth();
        }
        return (int) (offsetScrollBar - offsetPopup / 2f);
    }

    @Override
    protected d_2 j() {
        return new a(new e_2.c_2(bubbleView).b(0).a());
    }

    /**
     * The same animator resource is used for both show and hide of the handle.
     */
    @SuppressLint("ResourceType")
    @Override
    protected d_2 m() {
        return new FastScrollAnimator(
                new e_2.c_2(handleView).b(2000).a(),
                new FastScrollAnimator.AnimatorPair.Builder(handleView).
                        setShowAnimRes(R.anim.a6).
                        setHideAnimRes(R.anim.a6).
                        build()
        );
    }
}
