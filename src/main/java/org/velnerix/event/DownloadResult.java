/*
 * Holds a success flag and, on failure, the error as a message string rather than a Throwable.
 */
package org.velnerix.event;

/**
 * The outcome of downloading one linked copy of a document; error is null on success.
 */
public class DownloadResult {
    public final boolean success;
    public final String error;

    public DownloadResult(boolean success, String error) {
        this.success = success;
        this.error = error;
    }
}
