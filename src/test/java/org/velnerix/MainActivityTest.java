/*
 * Starts the main activity under Robolectric and checks its first screen. The content frame holds
 * the library fragment, the action bar shows the label of the DOCS list mode, the a13 view exists,
 * and the drawer opens from the start edge.
 */
package org.velnerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;

import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.velnerix.book.LangInfo;
import org.velnerix.library.RuriFragment;
import org.velnerix.search.InfoDialog;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsLibraryAndOpensDrawer() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof RuriFragment);
        assertEquals(InfoDialog.modeLabel(activity, LangInfo.Mode.DOCS), activity.getSupportActionBar().getTitle());
        assertNotNull(activity.findViewById(R.id.a13));
        DrawerLayout drawer = activity.findViewById(R.id.drawer);
        // Passing false opens the drawer without animation, so isDrawerOpen is already true on the
        // next line without running the main looper.
        drawer.openDrawer(Gravity.START, false);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
    }
}
