package org.velnerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.net.Uri;
import android.speech.tts.TextToSpeech;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.velnerix.book.Book2;
import org.velnerix.book.DocFile;
import org.velnerix.render.PageRenderer;

@RunWith(RobolectricTestRunner.class)
public class ReadAloudTest {

    /**
     * A 50-sentence text file (two pages in the engine stand-in), open in a renderer as the reader
     * opens it: read-aloud from its first page speaks the first sentence, each finished one moves
     * on, and reading goes on to the second page; the media notification is up.
     */
    @Test
    public void readsSentencesAloudAcrossPages() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final File file = new File(context.getCacheDir(), "speech.txt");
        try (FileWriter w = new FileWriter(file)) {
            for (int i = 1; i <= 50; i++) {
                w.write("Sentence " + i + " is here.\n");
            }
        }
        final PageRenderer renderer = new PageRenderer(new EventBus());
        assertEquals(2, renderer.open(new Book2(Uri.fromFile(file), false, new DocFile(0, file, 0, true)),
                new DocFile(0, file, 0, true), null, 600, 800));

        ReadAloudService.toggle(context, renderer, 0);
        final Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ReadAloudService.class.getName(), started.getComponent().getClassName());
        final ServiceController<ReadAloudService> controller = Robolectric.buildService(ReadAloudService.class, started).create();
        // Robolectric's MediaController does not see the session's metadata; the notification reads it there.
        shadowOf((MediaController) controller.get().session.getController().getMediaController()).setMetadata(
                new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, "speech").build());
        final ReadAloudService service = controller.startCommand(0, 1).get();
        final TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Sentence 1 is here.", shadowOf(tts).getLastSpokenText());
        assertTrue(ReadAloudService.isSpeaking());
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        ShadowLooper.idleMainLooper();
        final List<String> spoken = shadowOf(tts).getSpokenTextList();
        assertEquals("Sentence 2 is here.", spoken.get(1));
        assertEquals("Sentence 41 is here.", spoken.get(40));
        assertEquals(50, spoken.size());
    }
}
