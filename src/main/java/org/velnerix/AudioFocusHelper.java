/*
 * Requests and releases audio focus, using AudioFocusRequest on Android O and newer and the older
 * listener-based AudioManager calls below that. Two flags hold the state: hasFocusRequest records
 * that a request is registered and not yet abandoned or permanently lost, and focusGranted records
 * whether the last request was granted. A single listener receives the system's focus changes,
 * updates those flags and forwards each event to the FocusCallback. Callers call requestFocus
 * before playing and abandonFocus when finished.
 */
package org.velnerix;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

import cyrenor.android.utils.L;

public class AudioFocusHelper {
    private final int focusGainType;
    private final AudioManager audioManager;
    private final AudioFocusRequest focusRequest;
    private final FocusCallback callback;
    /**
     * This flag is cleared on a transient loss but not on a permanent loss. A permanent loss
     * clears hasFocusRequest instead, which makes requestFocus ask the system again anyway.
     */
    private boolean focusGranted;
    private boolean hasFocusRequest;
    /**
     * One listener instance is used both by the O+ request and by the older request and abandon
     * calls, so that abandonAudioFocus can match the listener that was registered.
     */
    private final AudioManager.OnAudioFocusChangeListener focusChangeListener =
            new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // With no callback the event is dropped entirely, including the flag updates below.
            if (callback == null) {
                if (App.debugLogging) {
                    L.warn("AudioFocusHelper listener == null");
                }
                return;
            }
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    if (App.debugLogging) {
                        L.info("AudioFocusHelper AUDIOFOCUS_GAIN");
                    }
                    callback.onGain();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    if (App.debugLogging) {
                        L.info("AudioFocusHelper AUDIOFOCUS_LOSS");
                    }
                    // After a permanent loss, the next requestFocus asks again, and abandonFocus
                    // skips the system call.
                    hasFocusRequest = false;
                    callback.onLoss();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    if (App.debugLogging) {
                        L.info("AudioFocusHelper AUDIOFOCUS_LOSS_TRANSIENT");
                    }
                    // The request stays registered until abandoned, so only the grant is dropped:
                    // the next requestFocus asks again and abandonFocus still releases it.
                    focusGranted = false;
                    callback.onLossTransient();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    if (App.debugLogging) {
                        L.info("AudioFocusHelper AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                    }
                    // Ducking leaves both flags as they are. Because the request is built with
                    // setWillPauseWhenDucked(true), the system does not lower the volume itself
                    // and the callback handles it.
                    callback.onDuck();
                    break;
                case AudioManager.AUDIOFOCUS_NONE:
                    if (App.debugLogging) {
                        L.info("AudioFocusHelper AUDIOFOCUS_NONE");
                    }
                    break;
                default:
                    if (App.debugLogging) {
                        L.infof("AudioFocusHelper AUDIO_FOCUS_UNKNOWN(%d)", focusChange);
                    }
                    break;
            }
        }
    };

    public AudioFocusHelper(Context ctx, boolean transientLoss, FocusCallback cb) {
        callback = cb;

        audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        // Passing true requests focus for a short interruption (GAIN_TRANSIENT) rather than
        // indefinite playback.
        focusGainType = transientLoss
                        ? AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
                        : AudioManager.AUDIOFOCUS_GAIN;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes playbackAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            // Delayed gain is refused, so requestAudioFocus returns either granted or failed and
            // never a delayed result.
            focusRequest = new AudioFocusRequest.Builder(focusGainType)
                    .setOnAudioFocusChangeListener(focusChangeListener)
                    .setAcceptsDelayedFocusGain(false)
                    .setWillPauseWhenDucked(true)
                    .setAudioAttributes(playbackAttributes)
                    .build();
        } else {
            // The request is null below O, and it is only read in branches guarded by the same
            // version check.
            focusRequest = null;
        }
    }

    /**
     * Call this once you are finished using audio to release audio focus for other players
     */
    public void abandonFocus() {
        if (App.debugLogging) {
            L.trace("AudioFocusHelper abandonAudioFocus");
        }
        // Calls made while no request is registered do nothing, so calling this repeatedly is
        // harmless.
        if (hasFocusRequest) {
            hasFocusRequest = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                audioManager.abandonAudioFocusRequest(focusRequest);
            } else {
                audioManager.abandonAudioFocus(focusChangeListener);
            }
        }
    }

    /**
     * Request audio focus before doing audio, returns true if audio focus is granted
     */
    public boolean requestFocus() {
        boolean debugLogging = App.debugLogging;
        if (debugLogging) {
            L.trace("AudioFocusHelper requestAudioFocus");
        }
        // The system is asked only when no request is registered or the last one was not granted.
        // For example, a second call after a grant returns true at once, while a call after a
        // transient loss asks again.
        if (!hasFocusRequest || !focusGranted) {
            hasFocusRequest = true;
            int requestStatus;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                requestStatus = audioManager.requestAudioFocus(focusRequest);
            } else {
                requestStatus = audioManager.requestAudioFocus(
                        focusChangeListener,
                        AudioManager.STREAM_MUSIC, focusGainType);
            }
            // Any status other than AUDIOFOCUS_REQUEST_GRANTED counts as not granted.
            focusGranted = requestStatus == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            if (debugLogging) {
                L.infof("AudioFocusHelper audioFocusRequestGranted: %b", focusGranted);
            }
        }
        return focusGranted;
    }


    public abstract static class FocusCallback {
        public abstract void onGain();
        public abstract void onLoss();
        public abstract void onLossTransient();
        public abstract void onDuck();
    }


}
