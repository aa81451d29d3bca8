package cyrenor.android.utils.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.menu.g_2;
import androidx.appcompat.view.menu.i_2;
import androidx.appcompat.widget.PublicActionMenuPresenter;
import androidx.appcompat.widget.PublicActionMenuView;

import java.util.ArrayList;

import cyrenor.android.utils.CyrenorDimenIds;

@SuppressLint("RestrictedApi")
public class ZenActionMenuView extends PublicActionMenuView {
    private OnMenuInflateRequiredListener menuInflateRequiredListener;
    private int lastMeasuredWidth;

    public ZenActionMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // E is taken from the touchable size, so it matches the C value the presenter sets.
        E = getResources().getDimensionPixelSize(CyrenorDimenIds.material_touchable_size);

        g_2 p_menu = new g_2(context);
        p_menu.V(new PublicActionMenuView.c_2());
        p = p_menu;

        ZenActionMenuPresenter z_presenter = new ZenActionMenuPresenter(context);
        z = z_presenter;
        z_presenter.L(true);
        // Reuses A when present; otherwise a fresh b_2 is supplied.
        z_presenter.n(A == null ? new PublicActionMenuView.b_2() : A);
        p.c(z_presenter, q);
        z_presenter.J(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The editor preview skips the presenter and the listener entirely.
        if (isInEditMode()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            int specMode = MeasureSpec.getMode(widthMeasureSpec);
            if (specMode == MeasureSpec.EXACTLY || specMode == MeasureSpec.AT_MOST) {
                int widthSize = MeasureSpec.getSize(widthMeasureSpec);
                // The presenter gets the width before super.onMeasure, so the layout below already
                // uses the new limit.
                z.M(widthSize, true);

                // lastMeasuredWidth starts at 0, so the first non-zero width always fires the
                // listener. The listener must be set before such a measure pass.
                if (lastMeasuredWidth != widthSize) {
                    lastMeasuredWidth = widthSize;
                    menuInflateRequiredListener.onMenuInflateRequired(this);
                }
            }

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setOnMenuInflateRequiredListener(OnMenuInflateRequiredListener listener) {
        menuInflateRequiredListener = listener;
    }

    public interface OnMenuInflateRequiredListener {
        void onMenuInflateRequired(ZenActionMenuView view);
    }

    private static class ZenActionMenuPresenter extends PublicActionMenuPresenter {
        private boolean widthChanged;

        public ZenActionMenuPresenter(Context context) {
            super(context);

            // No fixed item limit: the width limit decides how many actions fit.
            A = true;
            I(Integer.MAX_VALUE);
        }

        /**
         * Ignores a zero width and a repeat of the current p. Only a real change marks the menu
         * for a new layout.
         */
        @Override
        public void M(int width, boolean reserveOverflow) {
            if (p != width && width != 0) {
                super.M(width, reserveOverflow);

                widthChanged = true;
                q = width;
            }
        }

        @Override
        public void e(Context context, g_2 menu) {
            super.e(context, menu);
            // Set after super.e so the touchable size wins over whatever super assigned to C.
            C = context.getResources().getDimensionPixelSize(CyrenorDimenIds.material_touchable_size);
        }

        /**
         * Returns false, leaving items untouched, until M has recorded a non-zero width.
         */
        @Override
        public boolean j() {
            // Only lays out items once a width limit has been set.
            if (widthChanged && q != 0) {
                g_2 menu = c_4;
                ArrayList<i_2> actionItems = null;
                int itemsSize = 0;
                if (menu != null) {
                    actionItems = menu.G();
                    itemsSize = actionItems.size();
                }
                int maxActions = x;
                int widthLimit = q;
                final int querySpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

                ViewGroup parent = (ViewGroup) i;
                int requiredItems = 0;
                int requestedItems = 0;
                int firstActionWidth = 0;
                boolean hasOverflow = false;

                for (int i = 0; i < itemsSize; i++) {
                    i_2 item = actionItems.get(i);
                    if (item.o()) {
                        requiredItems++;
                    } else if (item.n()) {
                        requestedItems++;
                    } else {
                        hasOverflow = true;
                    }
                    if (B && item.isActionViewExpanded()) {
                        // An expanded action view forces everything into overflow.
                        maxActions = 0;
                    }
                }
                // When n is set and some item is overflow-only, or the candidates exceed
                // maxActions, one action slot is given up.
                if (n && (hasOverflow || requestedItems + requiredItems > maxActions)) {
                    maxActions--;
                }
                // Required items are always shown, so they use slots first; maxActions may go
                // negative.
                maxActions -= requiredItems;

                SparseBooleanArray seenGroups = D;
                seenGroups.clear();
                int cellsRemaining = 0;
                int cellSize = 0;
                if (z) {
                    int cellWidth = C;
                    // Example: widthLimit 500, cellWidth 48 gives 10 cells with remainder 20, so
                    // cellSize is 48 + 20 / 10 = 50.
                    cellsRemaining = widthLimit / cellWidth;
                    int cellRemainder = widthLimit % cellWidth;
                    cellSize = cellsRemaining != 0 ? cellWidth + cellRemainder / cellsRemaining : 0;
                }

                int firstHiddenIndex = -1;
                for (int i = 0; i < itemsSize; i++) {
                    i_2 item = actionItems.get(i);
                    if (item.o()) {
                        View currentItem = q(item, null, parent);
                        if (z) {
                            int rawCellSize = PublicActionMenuView.H(currentItem, cellSize, cellsRemaining, querySpec, 0);
                            cellsRemaining -= rawCellSize;
                        } else {
                            currentItem.measure(querySpec, querySpec);
                        }
                        int currentItemWidth = currentItem.getMeasuredWidth();
                        widthLimit -= currentItemWidth;
                        if (firstActionWidth == 0) {
                            firstActionWidth = currentItemWidth;
                        }
                        final int groupId = item.getGroupId();
                        if (groupId != 0) {
                            seenGroups.put(groupId, true);
                        }
                        item.u(true);
                    } else if (item.n()) {
                        final int groupId = item.getGroupId();
                        final boolean inGroup = seenGroups.get(groupId);
                        // An item in a group that already has a shown member may exceed
                        // maxActions, but it still needs width and, in cell mode, a free cell.
                        boolean isAction = (maxActions > 0 || inGroup) && widthLimit > 0 && (!z || cellsRemaining > 0);
                        if (isAction) {
                            View currentItem = q(item, null, parent);
                            if (z) {
                                int rawCellSize = PublicActionMenuView.H(currentItem, cellSize, cellsRemaining, querySpec, 0);
                                cellsRemaining -= rawCellSize;
                                // Zero cells from H means the item did not fit.
                                if (rawCellSize == 0) {
                                    isAction = false;
                                }
                            } else {
                                currentItem.measure(querySpec, querySpec);
                            }
                            int currentItemWidth = currentItem.getMeasuredWidth();
                            widthLimit -= currentItemWidth;
                            if (firstActionWidth == 0) {
                                firstActionWidth = currentItemWidth;
                            }

                            // Cell mode demands an exact fit. Otherwise the width may overshoot by
                            // up to the first action's width.
                            if (z) {
                                isAction &= widthLimit >= 0;
                            } else {
                                isAction &= widthLimit + firstActionWidth > 0;
                            }
                        }

                        if (isAction && groupId != 0) {
                            seenGroups.put(groupId, true);
                        } else if (inGroup) {
                            seenGroups.put(groupId, false);
                            for (int j = 0; j < i; j++) {
                                i_2 areYouMyGroupie = actionItems.get(j);
                                if (areYouMyGroupie.getGroupId() == groupId) {
                                    if (areYouMyGroupie.l()) {
                                        maxActions++;
                                    }
                                    areYouMyGroupie.u(false);
                                }
                            }
                        }

                        if (isAction) {
                            maxActions--;
                        }

                        item.u(isAction);
                    } else {
                        item.u(false);
                    }

                    // Uses l() after this pass's update, so it finds the first item actually
                    // hidden.
                    if (firstHiddenIndex == -1 && !item.l()) {
                        firstHiddenIndex = i;
                    }
                }

                // Also hides the item before the first hidden one. cellsRemaining stays 0 when z
                // is false, so this applies outside cell mode too. An index of 0 never looks back.
                if (cellsRemaining == 0 && firstHiddenIndex > 0) {
                    actionItems.get(firstHiddenIndex - 1).u(false);
                }

                return true;
            } else {
                return false;
            }
        }
    }
}
