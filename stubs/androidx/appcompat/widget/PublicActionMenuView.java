// A stand-in for a library that is not served from Maven Central (the project's own ActionMenuView
// extension, kept in androidx.appcompat.widget to reach its package-private API).
package androidx.appcompat.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPresenter;

/**
 * The project's own ActionMenuView subclass, placed in this package to reach ActionMenuView's
 * package-private API (measureChildForCells, the item-click listener and the menu-builder
 * callback). A subclass builds the menu and presenter itself and keeps them in the fields below;
 * the presenter's setMenuView hands both to ActionMenuView.
 *
 * ActionMenuView measures with its own fixed 56dp cell; mMinCellSize holds the cell size the
 * subclass's presenter uses, and the dimen it is read from is 56dp to match.
 */
@SuppressLint("RestrictedApi")
public class PublicActionMenuView extends ActionMenuView {
    protected int mMinCellSize;
    protected MenuBuilder mMenu;
    protected PublicActionMenuPresenter mPresenter;
    protected MenuPresenter.Callback mActionMenuPresenterCallback;
    /** Context against which popup menus are inflated. */
    protected Context mPopupContext;

    public PublicActionMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPopupContext = context;
    }

    public static int measureChildForCells(View child, int cellSize, int cellsRemaining,
                                           int parentHeightMeasureSpec, int parentHeightPadding) {
        return ActionMenuView.measureChildForCells(child, cellSize, cellsRemaining,
                parentHeightMeasureSpec, parentHeightPadding);
    }

    /**
     * Sends item selections to the listener set with setOnMenuItemClickListener.
     */
    public class MenuBuilderCallback implements MenuBuilder.Callback {
        @Override
        public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
            return mOnMenuItemClickListener != null && mOnMenuItemClickListener.onMenuItemClick(item);
        }

        @Override
        public void onMenuModeChange(MenuBuilder menu) {
            if (mMenuBuilderCallback != null) {
                mMenuBuilderCallback.onMenuModeChange(menu);
            }
        }
    }

    /**
     * Opens no sub-menu itself and does nothing on close.
     */
    public static class ActionMenuPresenterCallback implements MenuPresenter.Callback {
        @Override
        public void onCloseMenu(MenuBuilder menu, boolean allMenusAreClosing) {
        }

        @Override
        public boolean onOpenSubMenu(MenuBuilder subMenu) {
            return false;
        }
    }
}
