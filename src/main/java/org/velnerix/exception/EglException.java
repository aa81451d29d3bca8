/*
 * Unchecked exception holding only a message about the failed EGL call, with no cause attached.
 */
package org.velnerix.exception;

/**
 * An EGL call failed. Unchecked, since it is thrown from GLSurfaceView callbacks that declare no
 * exceptions.
 */
public class EglException extends RuntimeException {
    public EglException(String message) {
        super(message);
    }
}
