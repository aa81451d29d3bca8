/*
 * A PagePositionRect subtype that passes its bounds and value to the parent.
 */
package org.velnerix.codec.position;

public class PageSpeechRect extends PagePositionRect {
    public PageSpeechRect(float left, float top, float right, float bottom, String value) {
        super(left, top, right, bottom, value);
    }
}
