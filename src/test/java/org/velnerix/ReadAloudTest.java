/*
 * Runs read-aloud end to end under Robolectric. The reader opens a generated text, and its speech
 * action starts ReadAloudService, whose TextToSpeech is Robolectric's shadow that records every
 * spoken text. The service is driven by hand through its ServiceController and onStartCommand. The
 * main looper is stepped one task at a time so that each finished sentence leads to the next. The
 * marked sentence is read back from the reader's page mode and from the sticky Step event on
 * EventBus. Audio focus changes and notification buttons are delivered as the system would.
 */
package org.velnerix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import cyrenor.android.utils.widget.ZenActionMenuView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;
import org.velnerix.codec.position.PagePositionRect;
import org.velnerix.read.ReadActivity;
import org.velnerix.read.pagemode.PageModeTest;
import org.velnerix.read.widget.ReadSurface;

@RunWith(RobolectricTestRunner.class)
public class ReadAloudTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by startReading; closeReader destroys the activity only when a test built one.
     */
    private ActivityController<ReadActivity> reader;
    private ReadActivity activity;
    private GL10 gl;
    private ReadSurface surface;
    private ZenActionMenuView actions;
    private ServiceController<ReadAloudService> controller;
    /**
     * The engine the service created; its shadow lists every spoken text in order.
     */
    private TextToSpeech tts;

    @After
    public void closeReader() {
        if (reader != null) {
            reader.destroy();
        }
    }

    /**
     * A 50-sentence text open in the reader: the speech action reads its first sentence aloud and
     * the page marks it; the next one follows when it is done; a tap pauses and the speech action
     * resumes the sentence; sentence by sentence it goes on to page 2, and co stops.
     */
    @Test
    public void readsAloudFromReader() throws Exception {
        startReading();
        // Drawing a frame after speech starts lets the surface pick up the speech position, so its
        // rects can be read.
        surface.onDrawFrame(gl);
        final List<PagePositionRect> rects = surface.getMode().getSpeechPos().getRects(activity.getDocument().views[0]);
        assertEquals(1, rects.size());
        // The single rect for sentence 1 contains the point (0.1, 0.06), near the top left of the
        // page where the first line lies.
        assertTrue(rects.get(0).contains(0.1f, 0.06f));

        // Each finished utterance posts its follow-up to the main looper. Running up to ten tasks
        // one at a time stops as soon as the second sentence is spoken, instead of reading on
        // through the book.
        for (int i = 0; i < 10 && shadowOf(tts).getSpokenTextList().size() < 2; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals("Sentence 2 is here.", shadowOf(tts).getLastSpokenText());
        assertEquals("Sentence 2 is here.", surface.getMode().getSpeechPos().text);

        // A tap in the page's middle pauses the speech.
        PageModeTest.tap(surface, PageModeTest.at(surface, 0.5f, 0.5f));
        assertFalse(activity.isSpeaking());
        actions.getMenu().performIdentifierAction(R.id.d9, 0);
        // Called directly: ServiceController.startCommand would also run the looper, and with it the whole book.
        controller.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        assertTrue(activity.isSpeaking());
        // Resuming speaks sentence 2 again, as the third entry in the spoken list.
        assertEquals(3, shadowOf(tts).getSpokenTextList().size());
        assertEquals("Sentence 2 is here.", shadowOf(tts).getLastSpokenText());

        // Up to 1000 single tasks carry the speech on to sentence 41, which lies on the second
        // page. The reader follows it there, so the first page drawn is index 1.
        for (int i = 0; i < 1000 && !"Sentence 41 is here.".equals(shadowOf(tts).getLastSpokenText()); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals("Sentence 41 is here.", shadowOf(tts).getLastSpokenText());
        assertEquals(1, PageModeTest.frames(activity, surface, gl, 1).firstPage);
        // views[1] is the second page's view, which now holds the one marked rect.
        assertEquals(1, surface.getMode().getSpeechPos().getRects(activity.getDocument().views[1]).size());

        actions.getMenu().performIdentifierAction(R.id.co, 0);
        // The co action asks for the service to stop, which Robolectric records; destroying the
        // service then removes the sticky Step event.
        assertEquals(ReadAloudService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        controller.destroy();
        assertNull(EventBus.getDefault().getStickyEvent(Step.class));
    }

    /**
     * Losing audio focus pauses the speech; the notification shows the book's title and Play, and
     * its Next, Previous and Stop buttons, handed to the media session, move the marked sentence
     * and stop the service.
     */
    @Test
    public void focusLossPausesAndMediaButtonsControlSpeech() throws Exception {
        startReading();
        final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The focus request the service made keeps its listener, and calling it with a full loss
        // reports the loss as the system would.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(activity.isSpeaking());
        shadowOf(Looper.getMainLooper()).idle();
        // Idling after the loss shows that no next sentence follows: the list still holds only
        // sentence 1.
        assertEquals(1, shadowOf(tts).getSpokenTextList().size());

        final Notification n = shadowOf(controller.get()).getLastForegroundNotification();
        // The event and the notification both carry "speech", the title set in the session
        // metadata during startReading.
        assertEquals("speech", EventBus.getDefault().getStickyEvent(Step.class).title);
        assertEquals("speech", shadowOf(n).getContentTitle());
        final String[] titles = new String[n.actions.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = n.actions[i].title.toString();
        }
        // Play rather than a pause button shows the paused state.
        assertArrayEquals(new String[]{"Previous", "Play", "Next", "Stop"}, titles);

        press(n.actions[2]);
        // Next moves the marked sentence to 2 in both the event and the page. Nothing new is
        // spoken while paused, as the list size of 1 below shows.
        assertEquals("Sentence 2 is here.", EventBus.getDefault().getStickyEvent(Step.class).pos.text);
        assertEquals("Sentence 2 is here.", surface.getMode().getSpeechPos().text);
        press(n.actions[0]);
        assertEquals("Sentence 1 is here.", surface.getMode().getSpeechPos().text);
        assertEquals(1, shadowOf(tts).getSpokenTextList().size());
        // Only the Stop button makes the service stop itself.
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());
        press(n.actions[3]);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
    }

    /** A passing loss of audio focus pauses the speech, and the stopped service still gives the focus back. */
    @Test
    public void transientFocusLossPausesAndStopReleasesFocus() throws Exception {
        startReading();
        final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // A transient loss also pauses, and destroying the service afterwards must still abandon
        // the focus request.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(activity.isSpeaking());
        controller.destroy();
        assertNotNull(shadowOf(audio).getLastAbandonedAudioFocusRequest());
    }

    /** Opens a 50-sentence text in the reader and starts reading it aloud with the speech action. */
    private void startReading() throws Exception {
        // Fifty lines, "Sentence 1 is here." through "Sentence 50 is here.", fill more than one
        // page.
        final File file = new File(app.getCacheDir(), "speech.txt");
        try (FileWriter w = new FileWriter(file)) {
            for (int i = 1; i <= 50; i++) {
                w.write("Sentence " + i + " is here.\n");
            }
        }
        reader = Robolectric.buildActivity(ReadActivity.class,
                new Intent(app, ReadActivity.class).setData(Uri.fromFile(file))).setup();
        activity = reader.get();
        gl = PageModeTest.nullGl();
        surface = PageModeTest.openSurface(activity, gl);
        // Frame 0 lays out the first page before the tap.
        PageModeTest.frames(activity, surface, gl, 0);

        // The tap at (240, 100) in surface pixels brings up the actions; idling lets them appear
        // so read_actions can be found.
        PageModeTest.tap(surface, new float[]{240, 100});
        shadowOf(Looper.getMainLooper()).idle();
        actions = activity.findViewById(R.id.read_actions);
        actions.getMenu().performIdentifierAction(R.id.d9, 0);
        // The d9 action starts the service by intent, which Robolectric only records. The
        // controller builds the service from that intent, and create runs so the session exists
        // before its metadata is set.
        controller = Robolectric.buildService(ReadAloudService.class, shadowOf(app).getNextStartedService()).create();
        // Robolectric's MediaController does not see the session's metadata; the notification reads it there.
        shadowOf((MediaController) controller.get().session.getController().getMediaController()).setMetadata(
                new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, "speech").build());
        // startCommand makes the service create its TextToSpeech. The engine speaks only after
        // onInit reports SUCCESS, which the shadow leaves to the test.
        controller.startCommand(0, 1);
        tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Sentence 1 is here.", shadowOf(tts).getLastSpokenText());
        assertTrue(activity.isSpeaking());
    }

    /**
     * A notification button: its media-button intent starts the service, which hands it to its
     * session's controller; the system then gives the key to the session, which Robolectric's
     * MediaController does not do, so the test passes it on as the system would.
     */
    private void press(Notification.Action action) {
        // The saved intent of the PendingIntent is the media-button intent the button would send.
        final Intent button = shadowOf(action.actionIntent).getSavedIntent();
        controller.get().onStartCommand(button, 0, 2);
        // mCbStub, the session's callback stub, is read by reflection, and
        // onMediaButtonFromController hands it the key as the system would.
        final MediaSession.CallbackStub session = ReflectionHelpers.getField(controller.get().session.getMediaSession(), "mCbStub");
        session.onMediaButtonFromController(app.getPackageName(), 0, 0, button);
        // Idling runs the session callback that moves the sentence or stops the service.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
