/*
 * View holder for a card whose tap calls the fragment's goUp, and whose inner home view opens the
 * current document's root. showCard and hideCard toggle the card in one of two ways. If the item
 * view sits in a RuriDummyUpLayout, they toggle that wrapper. Otherwise they swap the item view's
 * params between its own and a zero-height set, so a hidden row takes no space in the list.
 */
package org.velnerix.library.cards;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import org.velnerix.R;

import org.velnerix.book.LangInfo;
import org.velnerix.library.RuriFragment;

import cyrenor.android.utils.L;

public class RuriHomeHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private final RuriFragment fragment;
    private final View badgeView;
    private final View wrapperView;

    /**
     * Each holder keeps its item view's own layout params as its shown params, since list params
     * tie a view to its holder. The hidden params have zero height.
     */
    public RuriHomeHolder(RuriFragment fragment, View view) {
        super(view);
        // initialized is a field of this holder, so this block runs once for each holder, during
        // construction.
        if (!initialized) {
            initialized = true;
            shownParams = view.getLayoutParams();
            hiddenParams = new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0);
        }

        this.fragment = fragment;
        view.setOnClickListener(this);
        final View ruriHome = view.findViewById(R.id.zd);
        ruriHome.setOnClickListener(v -> onHomeClick(v));
        badgeView = view.findViewById(R.id.g0);

        // The wrapper is used only when the item view already has a RuriDummyUpLayout parent at
        // construction; hide and show then act on the wrapper instead of the item view.
        if (view.getParent() instanceof RuriDummyUpLayout) {
            wrapperView = (View) view.getParent();
            if (wrapperView == null) {
                throw new IllegalStateException();
            }
        } else {
            wrapperView = null;
        }
    }

    private void onHomeClick(View v) {
        L.logEvent("ruri_home");
        fragment.openDocDirect(fragment.getCurrentDoc().getRoot());
    }

    public void hideCard() {
        if (wrapperView == null) {
            // Zero height together with GONE removes the row's space; showCard restores the stored
            // params.
            itemView.setLayoutParams(hiddenParams);
            itemView.setVisibility(View.GONE);
        } else {
            wrapperView.setVisibility(View.GONE);
        }
    }

    /**
     * The card shows only if the fragment has a parent and allows it; otherwise it is hidden. The
     * badge shows only for the BADGED and BADGED_EXTRA kinds.
     */
    public void showCard() {
        if (!fragment.hasParent() || !fragment.isHiddenAllowed()) {
            hideCard();
            return;
        }

        if (wrapperView == null) {
            itemView.setLayoutParams(shownParams);
            itemView.setVisibility(View.VISIBLE);
        } else {
            wrapperView.setVisibility(View.VISIBLE);
        }

        final LangInfo.ItemKind kind = fragment.getCurrentDoc().getKind();

        final boolean badge;
        if (kind == LangInfo.ItemKind.BADGED ||
                kind == LangInfo.ItemKind.BADGED_EXTRA) {
            badge = true;
        } else {
            badge = false;
        }

        if (badge) {
            badgeView.setVisibility(View.VISIBLE);
        } else {
            badgeView.setVisibility(View.GONE);
        }
    }

    /**
     * Declared after the methods, but set in the constructor before any of them can run.
     */
    private boolean initialized;

    private ViewGroup.LayoutParams hiddenParams;
    private ViewGroup.LayoutParams shownParams;

    @Override
    public void onClick(View v) {
        // Taps on the inner home view go to that view's own listener; every other tap on the card
        // goes here.
        fragment.goUp();
    }
}
