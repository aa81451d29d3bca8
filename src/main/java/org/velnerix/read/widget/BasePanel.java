/*
 * Base for reader panels built on the reading screen's activity and its book. Subclasses call
 * setupToolbar on their container to get a back arrow that finishes the activity and a title
 * showing the book's short title. They fill or hide text views through the helpers and receive
 * their data through bind.
 */
package org.velnerix.read.widget;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.appcompat.widget.Toolbar;

import org.velnerix.R;

import org.velnerix.book.Book;
import org.velnerix.read.ReadActivity;

abstract class BasePanel {
    protected final ReadActivity activity;
    /**
     * Read once from the activity at construction, so a later change to the activity's book is not
     * seen here.
     */
    protected Book book;

    public BasePanel(ReadActivity activity) {
        this.activity = activity;
        book = activity.getBook();
    }

    private void onNavigationClick(View v) {
        activity.finish();
    }

    protected String getText(@StringRes int resId, Object... formatArgs) {
        return activity.getString(resId, formatArgs);
    }
    
    protected void setupToolbar(View container) {
        Toolbar toolbar = container.findViewById(R.id.amg);
        toolbar.setNavigationOnClickListener((v) -> onNavigationClick(v));
        toolbar.setNavigationIcon(R.drawable.ed);
        toolbar.setNavigationContentDescription(R.string.fu);
        toolbar.setTitle(book.getShortTitle());
    }

    protected void setTextRes(TextView tv, @StringRes int resId) {
        tv.setText(resId);
        tv.setVisibility(View.VISIBLE);
    }

    /**
     * A null text hides the view with GONE, so it takes no layout space; any other text, empty
     * included, makes it visible.
     */
    protected void setTextOrHide(TextView tv, String text) {
        if (text == null) {
            tv.setVisibility(View.GONE);
            return;
        }

        tv.setText(text);
        tv.setVisibility(View.VISIBLE);
    }

    public abstract void bind(Object data);
}
