/*
 * Inflates one of three menu layouts into a given Menu and, for the full layout, prepares the item
 * icons so their tint and alpha can be changed per item later. The colour filters and the two
 * pairs of count icons are static: they are built on first use and reused by every later instance.
 * updateMenuState then shows a book's synced, archived and pinned flags and its hit count on the
 * stored items, and does so only for the full layout. openDocumentMenu is a separate static
 * routine that chooses what to open for a document.
 */
package org.velnerix;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentActivity;

import org.velnerix.book.Book;
import org.velnerix.search.DocumentEditor;
import org.velnerix.search.DocumentOpener;
import org.velnerix.service.Bookmark;

import cyrenor.android.utils.DrawableUtils;
import cyrenor.android.utils.CyrenorUtils;
import cyrenor.android.utils.widget.ZenActionMenuView;

public class ActionMenuHelper {
    /**
     * Built once, on the first construction. The tint filter paints an icon in the accent colour
     * and the dim filter paints it gray; SRC_IN keeps the icon's own alpha shape.
     */
    private static PorterDuffColorFilter tintFilter, dimFilter;
    /**
     * Each count icon comes in two forms, one dimmed to alpha 135 and one tinted with the accent
     * colour. There is one pair per theme, cached statically and built lazily by the first
     * full-layout instance of that theme.
     */
    private static Drawable emptyIconDark;
    private static Drawable countIconDark;
    private static Drawable emptyIconLight;
    private static Drawable countIconLight;
    private static int accentColor;
    private final boolean isMainMenu;
    /**
     * These four items are null in the compact and secondary layouts. updateMenuState reads them
     * only when neither mode is set, which is exactly the case in which the constructor fills
     * them.
     */
    private final MenuItem toggleReadItem;
    private final MenuItem archiveItem;
    private final MenuItem flagItem;
    private final MenuItem countItem;
    private final boolean isCompactMode;
    private final boolean isSecondaryMode;
    private final boolean isDarkTheme;
    private final Menu menu;

    public ActionMenuHelper(final Activity activity, ZenActionMenuView actionMenuView,
                            final Menu menu, final boolean compactMode, final boolean secondaryMode,
                            final boolean darkTheme) {
        // The accent colour is resolved from the first activity passed in and then reused by all
        // later instances.
        if (tintFilter == null) {
            accentColor = ContextCompat.getColor(activity, R.color.a0);
            tintFilter = new PorterDuffColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            dimFilter = new PorterDuffColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
        }
        isCompactMode = compactMode;
        isSecondaryMode = secondaryMode;
        isDarkTheme = darkTheme;
        this.menu = menu;

        // The menu is cleared first so that building a helper again on the same menu does not add
        // a second copy of every item.
        menu.clear();
        // If both flags are true, compact mode wins, both here and in the branch below.
        if (compactMode) {
            activity.getMenuInflater().inflate(R.menu.o, menu);
        } else if (secondaryMode) {
            activity.getMenuInflater().inflate(R.menu.l, menu);
        } else {
            activity.getMenuInflater().inflate(R.menu.m, menu);
        }

        if (compactMode) {
            isMainMenu = false;
            toggleReadItem = null;
            archiveItem = null;
            flagItem = null;
            countItem = null;
            MenuItem searchMenu = menu.findItem(R.id.dj);
            final Drawable searchIcon = searchMenu.getIcon();
        } else if (secondaryMode) {
            isMainMenu = false;
            toggleReadItem = null;
            archiveItem = null;
            flagItem = null;
            countItem = null;
            final MenuItem openMenu = menu.findItem(R.id.fo);
            // In the dark theme the open item is hidden. In the light theme it stays visible but
            // is dimmed to alpha 135 of 255.
            if (darkTheme) {
                openMenu.setVisible(false);
            } else {
                final Drawable openIcon = openMenu.getIcon();
                // mutate() returns the same drawable, detached from the shared resource state.
                // Without it, setAlpha would also dim every other use of this icon resource.
                openMenu.setIcon(openIcon.mutate());
                openIcon.setAlpha(135);
            }
        } else {
            isMainMenu = true;

            // The overflow icon can be absent, so it is null-checked, unlike the items looked up
            // below.
            Drawable overflowIcon = actionMenuView.getOverflowIcon();
            if (overflowIcon != null) {
                overflowIcon.setAlpha(155);
            }

            toggleReadItem = menu.findItem(R.id.dq);
            // These three icons are mutated so that the colour filters and alpha set in
            // updateMenuState affect only this menu's items.
            toggleReadItem.setIcon(toggleReadItem.getIcon().mutate());

            archiveItem = menu.findItem(R.id.fi);
            archiveItem.setIcon(archiveItem.getIcon().mutate());

            flagItem = menu.findItem(R.id.du);
            flagItem.setIcon(flagItem.getIcon().mutate());

            // Search, catalog and bookmarks are dimmed to 135 here once; updateMenuState never
            // changes them again.
            final MenuItem searchMenu = menu.findItem(R.id.dg);
            searchMenu.setIcon(searchMenu.getIcon().mutate());
            searchMenu.getIcon().setAlpha(135);

            MenuItem catalogMenu = menu.findItem(R.id.dk);
            catalogMenu.setIcon(catalogMenu.getIcon().mutate());
            catalogMenu.getIcon().setAlpha(135);

            final MenuItem bmarksMenu = menu.findItem(R.id.df);
            bmarksMenu.setIcon(bmarksMenu.getIcon().mutate());
            bmarksMenu.getIcon().setAlpha(135);

            countItem = menu.findItem(R.id.d4);
            // The two copies come from the same theme-specific drawable: one is tinted with the
            // accent colour and the other is set to alpha 135. The item starts with the dimmed
            // copy until updateMenuState sees hits.
            if (darkTheme) {
                if (emptyIconDark == null) {
                    Drawable count = ContextCompat.getDrawable(activity, R.drawable.dq);
                    countIconDark = DrawableUtils.copy(count);
                    DrawableCompat
                            .setTint(countIconDark, accentColor);
                    emptyIconDark = DrawableUtils.copy(count);
                    emptyIconDark.setAlpha(135);
                }
                countItem.setIcon(emptyIconDark);
            } else {
                if (emptyIconLight == null) {
                    Drawable count = ContextCompat.getDrawable(activity, R.drawable.dp);
                    countIconLight = DrawableUtils.copy(count);
                    DrawableCompat
                            .setTint(countIconLight, accentColor);
                    emptyIconLight = DrawableUtils.copy(count);
                    emptyIconLight.setAlpha(135);
                }
                countItem.setIcon(emptyIconLight);
            }
        }
    }

    /**
     * For example, a document with 0 hits and 2 bookmarks shows its bookmarks and is not opened
     * directly.
     */
    static public void openDocumentMenu(final FragmentActivity activity, final Book doc) {
        // Order matters: documents with hits open the editor; otherwise the document's own
        // bookmarks, if it has any, are shown; only then is the document opened.
        if (doc.getHits() > 0) {
            DocumentEditor.openEditor(activity, doc.getId());
        } else if (Bookmark.count(doc.getId()) > 0) {
            Bookmark.showBookmarks(doc.getId());
        } else {
            DocumentOpener.openDocument(activity,
                    doc.getId());
        }
    }


    /**
     * A null book, or a helper in compact or secondary mode, leaves the menu untouched. Otherwise
     * each flag sets its title and either the accent tint at alpha 255 (set) or the gray filter at
     * alpha 135 (unset).
     */
    public void updateMenuState(final Book book) {
        if (book != null) {
            if (!isCompactMode && !isSecondaryMode) {
                if (book.isSynced()) {
                    toggleReadItem.setTitle(R.string.d_);
                    toggleReadItem.getIcon().setColorFilter(tintFilter);
                    if (isMainMenu) {
                        toggleReadItem.getIcon().setAlpha(255);
                    }
                } else {
                    toggleReadItem.setTitle(R.string.en);
                    toggleReadItem.getIcon().setColorFilter(dimFilter);
                    if (isMainMenu) {
                        toggleReadItem.getIcon().setAlpha(135);
                    }
                }

                if (book.isArchived()) {
                    archiveItem.setTitle(R.string.db);
                    archiveItem.getIcon().setColorFilter(tintFilter);
                    if (isMainMenu) {
                        archiveItem.getIcon().setAlpha(255);
                    }
                } else {
                    archiveItem.setTitle(R.string.ep);
                    archiveItem.getIcon().setColorFilter(dimFilter);
                    if (isMainMenu) {
                        archiveItem.getIcon().setAlpha(135);
                    }
                }

                if (book.isPinned()) {
                    flagItem.setTitle(R.string.da);
                    flagItem.getIcon().setColorFilter(tintFilter);
                    if (isMainMenu) {
                        flagItem.getIcon().setAlpha(255);
                    }
                } else {
                    flagItem.setTitle(R.string.eo);
                    flagItem.getIcon().setColorFilter(dimFilter);
                    if (isMainMenu) {
                        flagItem.getIcon().setAlpha(135);
                    }
                }
                // The title is formatted with the hit count. The icon switches between the cached
                // variants: 3 hits shows the accent-tinted icon and 0 hits shows the dimmed one.
                // The variants for this theme already exist because the full-layout constructor
                // built them.
                countItem.setTitle(CyrenorUtils.getString(R.string.ip, book.getHits()));
                if (book.getHits() > 0) {
                    if (isDarkTheme) {
                        countItem.setIcon(countIconDark);
                    } else {
                        countItem.setIcon(countIconLight);
                    }
                } else {
                    if (isDarkTheme) {
                        countItem.setIcon(emptyIconDark);
                    } else {
                        countItem.setIcon(emptyIconLight);
                    }
                }
            }
        }
    }


}
