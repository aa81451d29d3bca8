/*
 * Carries a run of SpeechPosition utterances with the neighbours that place it, either of which
 * may be null.
 */
package org.velnerix.event;

import java.util.List;

import org.velnerix.codec.position.SpeechPosition;

/**
 * A newly loaded run of utterances: they follow prev, or else come before next; with neither
 * they replace the list.
 */
public class UtterUpdate {
    public final SpeechPosition prev;
    public final SpeechPosition next;
    public final List<SpeechPosition> utters;

    public UtterUpdate(SpeechPosition prev, SpeechPosition next, List<SpeechPosition> utters) {
        this.prev = prev;
        this.next = next;
        this.utters = utters;
    }
}
