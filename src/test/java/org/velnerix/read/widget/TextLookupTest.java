/*
 * Robolectric tests of what the reader does with a selected word or a tapped spot: dictionary
 * lookup, web search, translation, links, text search and note icons. Each test either installs
 * fake packages through the shadow package manager or writes a small book file, then drives the
 * UI: popup windows from SelectionHost, the action menu, dialogs, and taps on the GL reading
 * surface through the PageModeTest helpers. Results are checked by popping the next started intent
 * from the activity's shadow queue. A pick reported to WebBrowserReceiver changes how later
 * processText calls behave, so the order of steps in a test matters: install, get a chooser,
 * report the pick, call again.
 */
package org.velnerix.read.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.browser.customtabs.CustomTabsIntent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.microedition.khronos.opengles.GL10;

import cyrenor.android.utils.widget.ZenActionMenuView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.velnerix.NotesTest;
import org.velnerix.R;
import org.velnerix.WebBrowserReceiver;
import org.velnerix.library.SelectionHost;
import org.velnerix.book.Book;
import org.velnerix.book.DocFile;
import org.velnerix.codec.position.PageSearchRect;
import org.velnerix.migrate.Database;
import org.velnerix.read.PageView;
import org.velnerix.read.ReadActivity;
import org.velnerix.read.pagemode.PageModeTest;

@RunWith(RobolectricTestRunner.class)
public class TextLookupTest {
    /**
     * Registers a fake package whose activity, named pkg + ".Lookup", accepts ACTION_PROCESS_TEXT
     * for text/plain, so a process-text intent resolves to it. The returned component is what the
     * tests compare against started intents. The browser tests reuse it and add further filters to
     * the same component.
     */
    private static ComponentName installDictionary(ShadowPackageManager pm, String pkg) throws Exception {
        final ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg;
        ai.nonLocalizedLabel = pkg + " dictionary";
        final PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = ai;
        pm.installPackage(pi);
        final ComponentName cn = new ComponentName(pkg, pkg + ".Lookup");
        pm.addActivityIfNotPresent(cn);
        final IntentFilter filter = new IntentFilter(Intent.ACTION_PROCESS_TEXT);
        filter.addDataType("text/plain");
        pm.addIntentFilterForActivity(cn, filter);
        return cn;
    }

    /**
     * The reader's "Dictionary" action sends the word to the one installed dictionary; with two,
     * a chooser opens and its pick (reported to WebBrowserReceiver) is used from then on.
     */
    @Test
    public void looksUpWordInDictionaryApp() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // With this single matching package installed, the lookup below must go straight to it
        // with no chooser.
        final ComponentName livio = installDictionary(pm, "livio.pack.lang.en_US");
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final SelectionHost host = new SelectionHost(activity);

        host.showTextActions("serendipity");
        // showTextActions opens a popup window, and the test clicks its dictionary button in the
        // latest popup the application shadow has recorded.
        shadowOf(app).getLatestPopupWindow().getContentView()
                .findViewById(R.id.lookup_dict).performClick();
        // getNextStartedActivity removes the intent from the shadow's queue, so each later call
        // sees only newer starts.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PROCESS_TEXT, started.getAction());
        assertEquals(livio, started.getComponent());
        assertEquals("serendipity", started.getStringExtra(Intent.EXTRA_PROCESS_TEXT));

        // A second matching package now makes the dictionary choice ambiguous, so the same call
        // has to produce a chooser.
        final ComponentName tfd = installDictionary(pm, "com.tfd.mobile.TfdSearch");
        DictionaryHelper.processText(activity, "quay", true);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());

        // Calls the receiver directly with the component the chooser would report; ACTION_DICT
        // marks the pick as a dictionary pick.
        new WebBrowserReceiver().onReceive(app, new Intent(WebBrowserReceiver.ACTION_DICT)
                .putExtra(Intent.EXTRA_CHOSEN_COMPONENT, tfd));
        // After the pick, the same call goes straight to the chosen package even though two still
        // match.
        DictionaryHelper.processText(activity, "quay", true);
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(tfd, started.getComponent());
        assertEquals("quay", started.getStringExtra(Intent.EXTRA_PROCESS_TEXT));
    }

    /** A browser picked in the web search chooser is the one whose custom tab the search opens in from then on. */
    @Test
    public void webSearchOpensInPickedBrowser() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // The loop overwrites this on each pass, so it ends as the Lookup component of the second
        // package in the array.
        ComponentName firefox = null;
        for (String pkg : new String[]{"com.android.chrome", "org.mozilla.firefox"}) {
            firefox = installDictionary(pm, pkg);
            // A VIEW filter for https in the browsable and default categories makes the package
            // resolve as a web browser.
            final IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
            filter.addCategory(Intent.CATEGORY_BROWSABLE);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme("https");
            pm.addIntentFilterForActivity(firefox, filter);
            // A service answering the custom tabs service action lets the package count as one
            // that supports custom tabs.
            final ComponentName tabs = new ComponentName(pkg, pkg + ".Tabs");
            pm.addServiceIfNotPresent(tabs);
            pm.addIntentFilterForService(tabs, new IntentFilter("android.support.customtabs.action.CustomTabsService"));
        }
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebSearchHelper.processText(activity, "quay", true);
        // Two browsers are installed and none has been picked yet, so the search has to show a
        // chooser.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());

        // Unlike the dictionary pick, this intent carries no action; the search below expects it
        // to be taken as the browser pick.
        new WebBrowserReceiver().onReceive(app, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, firefox));
        WebSearchHelper.processText(activity, "quay", true);
        final Intent started = shadowOf(activity).getNextStartedActivity();
        // EXTRA_SESSION is present only if the intent was built through CustomTabsIntent, which is
        // how the test tells a custom tab from a plain VIEW intent.
        assertTrue(started.hasExtra(CustomTabsIntent.EXTRA_SESSION));
        assertEquals(firefox, started.getComponent());
    }

    /** "Translate" offers the languages; without a translator app the picked one goes to the web translator in the browser. */
    @Test
    public void translatesWordIntoPickedLanguage() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // Only one browser is installed and no translator app, which is the case where the picked
        // language goes to the web translator.
        final IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(
                installDictionary(shadowOf(app.getPackageManager()), "org.mozilla.firefox"), filter);
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        new SelectionHost(activity).showTextActions("Haus");
        // The translate button opens a second popup listing languages, so the next lookup of the
        // latest popup finds that list, not the first one.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.lookup_tran).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.z2).performClick();
        // The data Uri carries the translation request; the query parameter tl holds the target
        // language and text holds the word.
        final Uri uri = shadowOf(activity).getNextStartedActivity().getData();
        assertEquals("translate.google.com", uri.getHost());
        assertEquals("en", uri.getQueryParameter("tl"));
        assertEquals("Haus", uri.getQueryParameter("text"));
    }

    /** A tap on a web address written on the page opens it through a custom tab intent. */
    @Test
    public void tapOnLinkOpensItInCustomTab() throws Exception {
        final File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "links.txt");
        // A one-line text file holding a web address, so the address is drawn at the top of the
        // first page.
        Files.write(file.toPath(), "https://example.com/x\n".getBytes(StandardCharsets.UTF_8));
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReadActivity.class)
                .setData(Uri.fromFile(file));
        final ReadActivity activity = Robolectric.buildActivity(ReadActivity.class, intent).setup().get();
        final GL10 gl = PageModeTest.nullGl();
        final ReadSurface surface = PageModeTest.openSurface(activity, gl);
        PageModeTest.frames(activity, surface, gl, 0);
        // Polls up to 250 times at 10 ms (about 2.5 s) until the first page's links are set. On
        // timeout the loop just ends, and the tap and assertions below fail.
        for (int i = 0; i < 250 && activity.getDocument().views[0].links == null; i++) {
            Thread.sleep(10);
        }

        // The tap point lies near the top left of the first page, where the address line is drawn.
        PageModeTest.tap(surface, PageModeTest.at(surface, 0.1f, 0.06f));
        final Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://example.com/x"), started.getData());
        assertTrue(started.hasExtra(CustomTabsIntent.EXTRA_SESSION));
    }

    /**
     * The menu's search for two words marks the one place where words that hold them stand
     * together; a tapped hit becomes the current one.
     */
    @Test
    public void searchMarksHitsAndTappedHitBecomesCurrent() throws Exception {
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReadActivity.class)
                .setData(Uri.fromFile(PageModeTest.textFile("search.txt", 100)));
        final ReadActivity activity = Robolectric.buildActivity(ReadActivity.class, intent).setup().get();
        final GL10 gl = PageModeTest.nullGl();
        final ReadSurface surface = PageModeTest.openSurface(activity, gl);
        PageModeTest.frames(activity, surface, gl, 0);
        // Raw surface coordinates. Idling the main looper afterwards runs whatever the tap posted
        // before the menu is used.
        PageModeTest.tap(surface, new float[]{240, 100});
        shadowOf(Looper.getMainLooper()).idle();
        ((ZenActionMenuView) activity.findViewById(R.id.read_actions)).getMenu().performIdentifierAction(R.id.dg, 0);
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's input field is found by walking its view tree, since the test has no id for
        // it.
        editText(dialog.getWindow().getDecorView()).setText("17 of");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        final PageView page = activity.getDocument().views[0];
        // Draws up to 50 frames until the page has search rectangles, because the results only
        // reach the page during drawing.
        for (int i = 0; i < 50 && page.searchRects == null; i++) {
            surface.onDrawFrame(gl);
        }
        // One rectangle per search word. Both sharing one xPath shows they mark the same place.
        assertEquals(2, page.searchRects.size());
        final PageSearchRect hit = page.searchRects.get(1);
        assertEquals(hit.xPath, page.searchRects.get(0).xPath);
        // Taps the centre of the second hit, so the check below shows that a tapped hit, not only
        // the first one, becomes the current search position.
        PageModeTest.tap(surface, PageModeTest.at(surface, hit.centerX(), hit.centerY()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(surface.getSearchPos().containsXPath(hit.xPath));
    }

    /** A tap on the citation icon by a noted word of the library's book opens the note's text. */
    @Test
    public void tapOnCitationIconOpensNote() throws Exception {
        final File file = PageModeTest.textFile("noted.txt", 100);
        final Database db = Database.getInstance();
        // Inserting the book into the Database gives it the id that the note is attached to and
        // that ReadActivity.open uses.
        final long id = db.insertDoc(new Book(Uri.fromFile(file), true, new DocFile(0, file, 0, false)));
        // The note's position is page 0 at x 0.1, y 0.06, the same spot the link test taps, so its
        // icon lands at the top left of the first page.
        NotesTest.note(db, id, "{\"page\":0,\"x\":0.1,\"y\":0.06}", "Remember this", 1);
        ReadActivity.open(RuntimeEnvironment.getApplication(), id);
        // ReadActivity.open starts an intent on the application; the activity is built from that
        // intent, so it opens the book the same way the library would.
        final ReadActivity activity = Robolectric.buildActivity(ReadActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        final GL10 gl = PageModeTest.nullGl();
        final ReadSurface surface = PageModeTest.openSurface(activity, gl);
        PageModeTest.frames(activity, surface, gl, 0);

        // The icon sits up and left of the noted word.
        PageModeTest.tap(surface, PageModeTest.at(surface, 0.07f, 0.04f));
        shadowOf(Looper.getMainLooper()).idle();
        final AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
        // The note's text is expected as the dialog's message, read through the platform message
        // id.
        assertEquals("Remember this", ((TextView) shown.findViewById(android.R.id.message)).getText().toString());
    }

    /**
     * Depth-first search that returns the first EditText in pre-order, or null if there is none. A
     * view that is not a ViewGroup fails the loop condition at once and yields null unless it is
     * itself an EditText.
     */
    private static EditText editText(View root) {
        if (root instanceof EditText) {
            return (EditText) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            final EditText found = editText(((ViewGroup) root).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
