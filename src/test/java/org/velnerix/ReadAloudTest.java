package org.velnerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import cyrenor.android.utils.widget.ZenActionMenuView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.velnerix.codec.position.PagePositionRect;
import org.velnerix.read.ReadActivity;
import org.velnerix.read.pagemode.PageModeTest;
import org.velnerix.read.widget.ReadSurface;

@RunWith(RobolectricTestRunner.class)
public class ReadAloudTest {

    /**
     * A 50-sentence text open in the reader: the speech action reads its first sentence aloud and
     * the page marks it; the next one follows when it is done; a tap pauses and co stops.
     */
    @Test
    public void readsAloudFromReader() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final File file = new File(app.getCacheDir(), "speech.txt");
        try (FileWriter w = new FileWriter(file)) {
            for (int i = 1; i <= 50; i++) {
                w.write("Sentence " + i + " is here.\n");
            }
        }
        final ReadActivity activity = Robolectric.buildActivity(ReadActivity.class,
                new Intent(app, ReadActivity.class).setData(Uri.fromFile(file))).setup().get();
        final GL10 gl = PageModeTest.nullGl();
        final ReadSurface surface = PageModeTest.openSurface(activity, gl);
        PageModeTest.frames(activity, surface, gl, 0);

        PageModeTest.tap(surface, new float[]{240, 100});
        shadowOf(Looper.getMainLooper()).idle();
        final ZenActionMenuView actions = activity.findViewById(R.id.read_actions);
        actions.getMenu().performIdentifierAction(R.id.d9, 0);
        final ServiceController<ReadAloudService> controller = Robolectric.buildService(ReadAloudService.class,
                shadowOf(app).getNextStartedService()).create();
        // Robolectric's MediaController does not see the session's metadata; the notification reads it there.
        shadowOf((MediaController) controller.get().session.getController().getMediaController()).setMetadata(
                new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, "speech").build());
        controller.startCommand(0, 1);
        final TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Sentence 1 is here.", shadowOf(tts).getLastSpokenText());
        assertTrue(activity.isSpeaking());

        surface.onDrawFrame(gl);
        final List<PagePositionRect> rects = surface.getMode().getSpeechPos().getRects(activity.getDocument().views[0]);
        assertEquals(1, rects.size());
        assertTrue(rects.get(0).contains(0.1f, 0.06f));

        for (int i = 0; i < 10 && shadowOf(tts).getSpokenTextList().size() < 2; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals("Sentence 2 is here.", shadowOf(tts).getLastSpokenText());
        assertEquals("Sentence 2 is here.", surface.getMode().getSpeechPos().text);

        PageModeTest.tap(surface, PageModeTest.at(surface, 0.5f, 0.5f));
        assertFalse(activity.isSpeaking());

        actions.getMenu().performIdentifierAction(R.id.co, 0);
        assertEquals(ReadAloudService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        controller.destroy();
        assertNull(EventBus.getDefault().getStickyEvent(Step.class));
    }
}
