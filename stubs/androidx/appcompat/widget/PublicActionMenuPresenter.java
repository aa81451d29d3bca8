// A stand-in for a library that is not served from Maven Central (the project's own ActionMenuView
// extension, kept in androidx.appcompat.widget to reach its package-private API).
package androidx.appcompat.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.SparseBooleanArray;

/**
 * The project's own ActionMenuPresenter subclass. ActionMenuPresenter is package-private and keeps
 * its layout state private, so this public class in the same package lets a subclass in another
 * package override flagActionItems(). The fields below mirror the values set through the setters;
 * mActionItemWidthLimit and mMinCellSize are set by the subclass itself.
 */
@SuppressLint("RestrictedApi")
public class PublicActionMenuPresenter extends ActionMenuPresenter {
    protected boolean mReserveOverflow;
    protected int mWidthLimit;
    protected int mActionItemWidthLimit;
    protected int mMaxItems;
    protected boolean mMaxItemsSet;
    protected boolean mStrictWidthLimit;
    protected boolean mExpandedActionViewsExclusive;
    protected int mMinCellSize;
    /** Group ids already shown as actions; reused by each flagActionItems pass. */
    protected final SparseBooleanArray mActionButtonGroups = new SparseBooleanArray();

    public PublicActionMenuPresenter(Context context) {
        super(context);
    }

    @Override
    public void setReserveOverflow(boolean reserveOverflow) {
        super.setReserveOverflow(reserveOverflow);
        mReserveOverflow = reserveOverflow;
    }

    @Override
    public void setWidthLimit(int width, boolean strict) {
        super.setWidthLimit(width, strict);
        mWidthLimit = width;
        mStrictWidthLimit = strict;
    }

    @Override
    public void setItemLimit(int itemCount) {
        super.setItemLimit(itemCount);
        mMaxItems = itemCount;
        mMaxItemsSet = true;
    }

    /**
     * Also makes this the view's presenter, as ActionMenuView.getMenu() would, so the view's
     * overflow calls (getOverflowIcon, showOverflowMenu, ...) reach it.
     */
    @Override
    public void setMenuView(ActionMenuView menuView) {
        boolean attach = mMenuView != menuView;
        super.setMenuView(menuView);
        if (attach) {
            // setPresenter calls back into setMenuView; mMenuView is already set then.
            menuView.setPresenter(this);
        }
    }
}
