/*
 * Checks that Prefs setters post a PrefsChangedEvent with snapshots from before and after each
 * change, and that the values written are read back once the cached snapshot is dropped. The
 * static field "current" is cleared by reflection before the test, in its middle and after it.
 * This forces Prefs.get to load from storage instead of returning the in-memory copy.
 */
package org.velnerix.pref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.greenrobot.event.EventBus;

@RunWith(RobolectricTestRunner.class)
public class PrefsTest {
    /**
     * Events are kept in posting order. EventBus calls onEvent on the registered object.
     */
    private final List<PrefsChangedEvent> events = new ArrayList<>();

    public void onEvent(PrefsChangedEvent event) {
        events.add(event);
    }

    /** Each setter posts the old and new snapshot; the saved values load again after a restart. */
    @Test
    public void settersPostChangesAndSurviveReload() throws Exception {
        forget();
        EventBus.getDefault().register(this);
        Prefs.setNightMode(true);
        // A null dictionary reads back as an empty string, both in the event and after the reload.
        Prefs.setCurrentDict(null);
        Prefs.setScanDirs(Collections.singleton("/sdcard/Books"));

        assertEquals(3, events.size());
        assertFalse(events.get(0).oldPrefs.nightMode);
        assertTrue(events.get(0).newPrefs.nightMode);
        assertEquals("", events.get(1).newPrefs.dictApp);
        // The third event's new snapshot still has nightMode on, so each snapshot carries every
        // setting, not only the one that changed.
        assertTrue(events.get(2).newPrefs.nightMode);

        forget();
        final Prefs p = Prefs.get();
        assertTrue(p.nightMode);
        assertEquals("", p.dictApp);
        assertEquals(Collections.singleton("/sdcard/Books"), p.scanDirs);
    }

    @After
    public void tearDown() throws Exception {
        EventBus.getDefault().unregister(this);
        forget();
    }

    /** Drops the in-memory snapshot, as a new process would start without it. */
    private static void forget() throws Exception {
        final Field current = Prefs.class.getDeclaredField("current");
        current.setAccessible(true);
        // The field is static, so null is passed as the target object.
        current.set(null, null);
    }
}
