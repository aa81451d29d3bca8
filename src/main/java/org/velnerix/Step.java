package org.velnerix;

import android.graphics.Bitmap;
import android.net.Uri;

import org.velnerix.codec.position.SpeechPosition;

/** One utterance to read aloud, with what the media session shows for it. */
public class Step {
    public final String title;
    public final String subtitle;
    public final Bitmap cover;
    public final Uri uri;
    public final long duration;
    public final long docId;
    public final SpeechPosition pos;
    public final SpeechPosition prev;
    public final SpeechPosition next;
    public final int startIndex;

    public Step(String title, String subtitle, Bitmap cover, Uri uri, long duration, long docId,
                SpeechPosition pos, SpeechPosition prev, SpeechPosition next, int startIndex) {
        this.title = title;
        this.subtitle = subtitle;
        this.cover = cover;
        this.uri = uri;
        this.duration = duration;
        this.docId = docId;
        this.pos = pos;
        this.prev = prev;
        this.next = next;
        this.startIndex = startIndex;
    }
}
