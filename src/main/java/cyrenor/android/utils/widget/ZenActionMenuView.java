/*
 * Action menu view that shows as many actions as its measured width allows. The constructor builds
 * its own MenuBuilder and a private presenter wired to this view. onMeasure passes each bounded
 * width to the presenter and, when the width changes, asks the listener to re-inflate the menu.
 * The presenter's flagActionItems does nothing until a non-zero width has been recorded. After
 * that it marks each visible item as an action or as overflow, based on width, cells and groups.
 * The listener must be set before the view's first bounded measure outside edit mode, because
 * onMeasure calls it directly.
 */
package cyrenor.android.utils.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.widget.PublicActionMenuPresenter;
import androidx.appcompat.widget.PublicActionMenuView;

import java.util.ArrayList;

import cyrenor.android.utils.CyrenorDimenIds;

@SuppressLint("RestrictedApi")
public class ZenActionMenuView extends PublicActionMenuView {
    /**
     * Called from onMeasure on each width change, with no null check.
     */
    private OnMenuInflateRequiredListener menuInflateRequiredListener;
    /**
     * Starts at 0, so a first bounded measure of 0 does not call the listener, while one of 360
     * does.
     */
    private int lastMeasuredWidth;

    public ZenActionMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // mMinCellSize is taken from the touchable size, so it matches the value the presenter sets.
        mMinCellSize = getResources().getDimensionPixelSize(CyrenorDimenIds.material_touchable_size);

        // The view creates and owns its menu instead of receiving one from elsewhere.
        MenuBuilder menu = new MenuBuilder(context);
        menu.setCallback(new PublicActionMenuView.MenuBuilderCallback());
        mMenu = menu;

        ZenActionMenuPresenter presenter = new ZenActionMenuPresenter(context);
        mPresenter = presenter;
        // Lets flagActionItems give up one action slot when an overflow button will be needed.
        presenter.setReserveOverflow(true);
        // Reuses mActionMenuPresenterCallback when present; otherwise a fresh one is supplied.
        presenter.setCallback(mActionMenuPresenterCallback == null ? new PublicActionMenuView.ActionMenuPresenterCallback() : mActionMenuPresenterCallback);
        mMenu.addMenuPresenter(presenter, mPopupContext);
        presenter.setMenuView(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // In the layout editor the presenter and listener are skipped entirely.
        if (isInEditMode()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            int specMode = MeasureSpec.getMode(widthMeasureSpec);
            // An UNSPECIFIED spec carries no limit, so the presenter's width and the listener are
            // left alone.
            if (specMode == MeasureSpec.EXACTLY || specMode == MeasureSpec.AT_MOST) {
                int widthSize = MeasureSpec.getSize(widthMeasureSpec);
                mPresenter.setWidthLimit(widthSize, true);

                // Measuring at 360, then 360 again, then 480 calls the listener twice. It runs
                // before super.onMeasure, so a re-inflated menu is measured in this same pass.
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

    /**
     * Asks the owner to re-inflate the menu for a new width.
     */
    public interface OnMenuInflateRequiredListener {
        void onMenuInflateRequired(ZenActionMenuView view);
    }

    private static class ZenActionMenuPresenter extends PublicActionMenuPresenter {
        /**
         * Set by the first accepted width and never cleared here. It is what lets flagActionItems
         * run.
         */
        private boolean widthChanged;

        public ZenActionMenuPresenter(Context context) {
            super(context);

            // No fixed item limit: the width limit decides how many actions fit.
            mMaxItemsSet = true;
            // With maxActions starting near Integer.MAX_VALUE, only widthLimit and cellsRemaining
            // in practice stop requested items from becoming actions.
            setItemLimit(Integer.MAX_VALUE);
        }

        /**
         * Ignores a zero width and a repeat of the current mWidthLimit. Only a real change marks the menu
         * for a new layout.
         */
        @Override
        public void setWidthLimit(int width, boolean reserveOverflow) {
            // With a current limit of 0: a width of 0 is ignored, 360 is accepted, and a later 360
            // is ignored again.
            if (mWidthLimit != width && width != 0) {
                super.setWidthLimit(width, reserveOverflow);

                widthChanged = true;
                // This is the starting budget that flagActionItems spends item by item.
                mActionItemWidthLimit = width;
            }
        }

        @Override
        public void initForMenu(Context context, MenuBuilder menu) {
            super.initForMenu(context, menu);
            // Set after super.initForMenu so the touchable size wins over whatever super assigned.
            mMinCellSize = context.getResources().getDimensionPixelSize(CyrenorDimenIds.material_touchable_size);
        }

        /**
         * Returns false, leaving items untouched, until setWidthLimit has recorded a non-zero width.
         */
        @Override
        public boolean flagActionItems() {
            // Only lays out items once a width limit has been set.
            if (widthChanged && mActionItemWidthLimit != 0) {
                MenuBuilder menu = mMenu;
                ArrayList<MenuItemImpl> actionItems = null;
                int itemsSize = 0;
                // With no menu, itemsSize stays 0, both loops are skipped, and the method still
                // returns true.
                if (menu != null) {
                    actionItems = menu.getVisibleItems();
                    itemsSize = actionItems.size();
                }
                int maxActions = mMaxItems;
                int widthLimit = mActionItemWidthLimit;
                final int querySpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

                ViewGroup parent = (ViewGroup) mMenuView;
                int requiredItems = 0;
                int requestedItems = 0;
                int firstActionWidth = 0;
                boolean hasOverflow = false;

                // First pass only counts the required, requested and overflow-only items.
                for (int i = 0; i < itemsSize; i++) {
                    MenuItemImpl item = actionItems.get(i);
                    if (item.requiresActionButton()) {
                        requiredItems++;
                    } else if (item.requestsActionButton()) {
                        requestedItems++;
                    } else {
                        hasOverflow = true;
                    }
                    if (mExpandedActionViewsExclusive && item.isActionViewExpanded()) {
                        // An expanded action view forces everything into overflow.
                        maxActions = 0;
                    }
                }
                // When mReserveOverflow is set and some item is overflow-only, or the candidates exceed
                // maxActions, one action slot is given up.
                if (mReserveOverflow && (hasOverflow || requestedItems + requiredItems > maxActions)) {
                    maxActions--;
                }
                // Required items always become actions, so their slots come off up front. What
                // remains is the budget for requested items.
                maxActions -= requiredItems;

                // Maps group ids to whether the group currently has an item shown as an action.
                // The shared field is cleared on each pass.
                SparseBooleanArray seenGroups = mActionButtonGroups;
                seenGroups.clear();
                int cellsRemaining = 0;
                int cellSize = 0;
                if (mStrictWidthLimit) {
                    int cellWidth = mMinCellSize;
                    // For example, widthLimit 300 and cellWidth 48 give 6 cells with remainder 12,
                    // so cellSize is 48 + 12 / 6 = 50. Zero cells leave cellSize at 0.
                    cellsRemaining = widthLimit / cellWidth;
                    int cellRemainder = widthLimit % cellWidth;
                    cellSize = cellsRemaining != 0 ? cellWidth + cellRemainder / cellsRemaining : 0;
                }

                // -1 means no item has been hidden so far.
                int firstHiddenIndex = -1;
                for (int i = 0; i < itemsSize; i++) {
                    MenuItemImpl item = actionItems.get(i);
                    if (item.requiresActionButton()) {
                        View currentItem = getItemView(item, null, parent);
                        if (mStrictWidthLimit) {
                            int rawCellSize = PublicActionMenuView.measureChildForCells(currentItem, cellSize, cellsRemaining, querySpec, 0);
                            cellsRemaining -= rawCellSize;
                        } else {
                            currentItem.measure(querySpec, querySpec);
                        }
                        int currentItemWidth = currentItem.getMeasuredWidth();
                        // Required items subtract their width even when widthLimit goes negative,
                        // since they are never refused.
                        widthLimit -= currentItemWidth;
                        // Holds the first non-zero measured action width. The non-strict check
                        // below uses it as slack.
                        if (firstActionWidth == 0) {
                            firstActionWidth = currentItemWidth;
                        }
                        final int groupId = item.getGroupId();
                        if (groupId != 0) {
                            seenGroups.put(groupId, true);
                        }
                        item.setIsActionButton(true);
                    } else if (item.requestsActionButton()) {
                        final int groupId = item.getGroupId();
                        final boolean inGroup = seenGroups.get(groupId);
                        // A requested item is tried only if a slot is left or its group already
                        // has an action, width remains, and, in strict mode, cells remain.
                        boolean isAction = (maxActions > 0 || inGroup) && widthLimit > 0 && (!mStrictWidthLimit || cellsRemaining > 0);
                        if (isAction) {
                            View currentItem = getItemView(item, null, parent);
                            if (mStrictWidthLimit) {
                                int rawCellSize = PublicActionMenuView.measureChildForCells(currentItem, cellSize, cellsRemaining, querySpec, 0);
                                cellsRemaining -= rawCellSize;
                                // Zero cells from measureChildForCells means the item did not fit.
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

                            if (mStrictWidthLimit) {
                                isAction &= widthLimit >= 0;
                            } else {
                                // Non-strict mode allows overshoot up to firstActionWidth. With
                                // widthLimit 40, an item of 60 and firstActionWidth 48, we get -20
                                // + 48 = 28 > 0, so the item stays an action.
                                isAction &= widthLimit + firstActionWidth > 0;
                            }
                        }

                        if (isAction && groupId != 0) {
                            seenGroups.put(groupId, true);
                        } else if (inGroup) {
                            seenGroups.put(groupId, false);
                            for (int j = 0; j < i; j++) {
                                MenuItemImpl areYouMyGroupie = actionItems.get(j);
                                if (areYouMyGroupie.getGroupId() == groupId) {
                                    if (areYouMyGroupie.isActionButton()) {
                                        maxActions++;
                                    }
                                    areYouMyGroupie.setIsActionButton(false);
                                }
                            }
                        }

                        // A slot is used only when the item really became an action.
                        if (isAction) {
                            maxActions--;
                        }

                        item.setIsActionButton(isAction);
                    } else {
                        // Overflow-only items are never actions.
                        item.setIsActionButton(false);
                    }

                    // Uses isActionButton() after this pass's update, so it finds the first item actually
                    // hidden.
                    if (firstHiddenIndex == -1 && !item.isActionButton()) {
                        firstHiddenIndex = i;
                    }
                }

                // Also hides the item before the first hidden one. cellsRemaining stays 0 when mStrictWidthLimit
                // is false, so this applies outside cell mode too. An index of 0 never looks back.
                if (cellsRemaining == 0 && firstHiddenIndex > 0) {
                    // For example, firstHiddenIndex 2 with cellsRemaining 0 also moves the item at
                    // index 1 to overflow.
                    actionItems.get(firstHiddenIndex - 1).setIsActionButton(false);
                }

                // true reports that the items were flagged on this call.
                return true;
            } else {
                return false;
            }
        }
    }
}
