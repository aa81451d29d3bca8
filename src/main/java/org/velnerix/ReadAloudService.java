package org.velnerix;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.media.app.NotificationCompat.MediaStyle;
import androidx.media.session.MediaButtonReceiver;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.velnerix.book.Book;
import org.velnerix.codec.position.SpeechPosition;
import org.velnerix.event.Sleep;
import org.velnerix.event.UtterUpdate;
import org.velnerix.jni.JniDoc;
import org.velnerix.render.PageRenderer;

import cyrenor.android.utils.L;
import cyrenor.android.utils.UiHandler;

/**
 * Reads an open document aloud from a page: the engine's utterances (JniDoc.speechStart, then
 * speechText for the pages after or before) go one by one to TextToSpeech, stepped through by
 * DocUtterRepository. It holds audio focus while it speaks, and its media session and notification
 * (media buttons through MediaButtonReceiver) play, pause, skip and stop. The current Step is the
 * sticky event the reader highlights.
 */
public class ReadAloudService extends Service {
    private static final String CHANNEL = "read_aloud";
    private static final int NOTIFICATION_ID = 12;
    private static final long ACTIONS = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
            | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
            | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_STOP;

    private static PageRenderer pendingRenderer;
    private static int pendingPage;
    private static volatile boolean speaking;

    private TextToSpeech tts;
    MediaSessionCompat session;
    private AudioFocusHelper focus;
    private DocUtterRepository utters;
    private Step step;
    private int core;
    private int pageCount;
    private int firstPage;
    private int lastPage;
    private boolean ready;
    private boolean resumeOnGain;

    /** Starts reading renderer's document aloud from page; when it already reads, pauses or resumes. */
    public static void toggle(Context context, PageRenderer renderer, int page) {
        pendingRenderer = renderer;
        pendingPage = page;
        ContextCompat.startForegroundService(context, new Intent(context, ReadAloudService.class));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, ReadAloudService.class));
    }

    public static boolean isSpeaking() {
        return speaking;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManagerCompat.from(this).createNotificationChannel(new NotificationChannelCompat.Builder(
                CHANNEL, NotificationManagerCompat.IMPORTANCE_LOW).setName(getString(R.string.speech_channel)).build());
        session = new MediaSessionCompat(this, "ReadAloud");
        session.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                play();
            }

            @Override
            public void onPause() {
                pause();
            }

            @Override
            public void onSkipToNext() {
                skip(true);
            }

            @Override
            public void onSkipToPrevious() {
                skip(false);
            }

            @Override
            public void onStop() {
                stopSelf();
            }
        });
        session.setActive(true);
        focus = new AudioFocusHelper(this, false, new AudioFocusHelper.FocusCallback() {
            @Override
            public void onGain() {
                if (resumeOnGain) {
                    play();
                }
            }

            @Override
            public void onLoss() {
                pause();
            }

            @Override
            public void onLossTransient() {
                resumeOnGain = speaking;
                pause();
            }

            @Override
            public void onDuck() {
                onLossTransient();
            }
        });
        tts = new TextToSpeech(this, status -> {
            if (status != TextToSpeech.SUCCESS) {
                L.warnf("ReadAloudService TextToSpeech init failed: %d", status);
                stopSelf();
                return;
            }
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String id) {
                }

                @Override
                public void onDone(String id) {
                    UiHandler.runOnUi(() -> {
                        if (speaking && step != null && id.equals(step.uri.toString())) {
                            skip(true);
                        }
                    });
                }

                @Override
                public void onError(String id) {
                    UiHandler.runOnUi(ReadAloudService.this::pause);
                }
            });
            ready = true;
            play();
        });
        EventBus.getDefault().register(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final boolean button = intent != null && Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction());
        if (step == null && button) {
            stopSelf();
        } else if (step == null) {
            begin();
        } else if (button) {
            MediaButtonReceiver.handleIntent(session, intent);
        } else if (speaking) {
            pause();
        } else {
            play();
        }
        return START_NOT_STICKY;
    }

    /** Takes the start page's utterances from the engine; a page without any ends the service. */
    private void begin() {
        final PageRenderer renderer = pendingRenderer;
        pendingRenderer = null;
        final Book book = renderer.getDocument().book;
        core = renderer.getCore();
        pageCount = renderer.getDocument().count;
        firstPage = lastPage = pendingPage;
        final String[] json = JniDoc.speechStart(core, pendingPage, Locale.getDefault().getLanguage()).toArray(new String[0]);
        if (json.length == 0) {
            stopSelf();
            return;
        }
        final String cover = book.getCoverPath();
        utters = new DocUtterRepository(book, cover != null ? BitmapFactory.decodeFile(cover) : null, json, json[0], pendingPage);
        step = utters.current();
        show(PlaybackStateCompat.STATE_PAUSED);
        play();
    }

    private void play() {
        if (!ready || step == null || !focus.requestFocus()) {
            return;
        }
        speaking = true;
        resumeOnGain = false;
        tts.speak(step.pos.text, TextToSpeech.QUEUE_FLUSH, null, step.uri.toString());
        show(PlaybackStateCompat.STATE_PLAYING);
    }

    private void pause() {
        speaking = false;
        tts.stop();
        show(PlaybackStateCompat.STATE_PAUSED);
    }

    /** The next or previous utterance, from the next or previous pages past the loaded ones; the end stops. */
    private void skip(boolean forward) {
        Step s = forward ? utters.next() : utters.previous();
        for (int p = forward ? lastPage + 1 : firstPage - 1; s == null && p >= 0 && p < pageCount; p += forward ? 1 : -1) {
            final List<SpeechPosition> list = parse(JniDoc.speechText(core, p));
            if (forward) {
                lastPage = p;
            } else {
                firstPage = p;
            }
            if (!list.isEmpty()) {
                utters.update(new UtterUpdate(forward ? step.pos : null, forward ? null : step.pos, list));
                s = forward ? utters.next() : utters.previous();
            }
        }
        if (s == null) {
            if (forward) {
                stopSelf();
            }
            return;
        }
        step = s;
        if (speaking) {
            play();
        } else {
            show(PlaybackStateCompat.STATE_PAUSED);
        }
    }

    private static List<SpeechPosition> parse(ArrayList<Object> json) {
        final List<SpeechPosition> list = new ArrayList<>();
        for (Object o : json) {
            try {
                list.add(new SpeechPosition(new JSONObject((String) o)));
            } catch (JSONException e) {
                L.warnf("ReadAloudService bad utterance %s", o);
            }
        }
        return list;
    }

    /** Puts the step and state into the media session, and the session into the notification. */
    private void show(int state) {
        EventBus.getDefault().postSticky(step);
        session.setMetadata(new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, step.uri.toString())
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, step.title)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, step.subtitle)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, step.pos.text)
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ART, step.cover)
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, step.duration)
                .build());
        session.setPlaybackState(new PlaybackStateCompat.Builder().setActions(ACTIONS)
                .setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1f).build());
        final boolean playing = state == PlaybackStateCompat.STATE_PLAYING;
        startForeground(NOTIFICATION_ID, MediaNotificationBuilder.createNotificationBuilder(this, session)
                .setChannelId(CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .addAction(android.R.drawable.ic_media_previous, getString(R.string.speech_previous),
                        button(PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS))
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        getString(playing ? R.string.speech_pause : R.string.speech_play),
                        button(PlaybackStateCompat.ACTION_PLAY_PAUSE))
                .addAction(android.R.drawable.ic_media_next, getString(R.string.speech_next),
                        button(PlaybackStateCompat.ACTION_SKIP_TO_NEXT))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.speech_stop),
                        button(PlaybackStateCompat.ACTION_STOP))
                .setStyle(new MediaStyle().setMediaSession(session.getSessionToken()).setShowActionsInCompactView(1, 3))
                .build());
    }

    private PendingIntent button(long action) {
        return MediaButtonReceiver.buildMediaButtonPendingIntent(this, action);
    }

    /** A tap on the page while it speaks. */
    public void onEventMainThread(Sleep e) {
        pause();
    }

    @Override
    public void onDestroy() {
        speaking = false;
        EventBus.getDefault().unregister(this);
        EventBus.getDefault().removeStickyEvent(Step.class);
        focus.abandonFocus();
        tts.shutdown();
        session.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
