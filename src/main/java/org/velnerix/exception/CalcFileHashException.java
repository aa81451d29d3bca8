/*
 * Checked exception that keeps the I/O failure as its cause, so handlers can log the original
 * stack trace.
 */
package org.velnerix.exception;

/**
 * A file could be read but its hash could not be computed. The message is the file's path and
 * the cause is the I/O error.
 */
public class CalcFileHashException extends Exception {
    public CalcFileHashException(String path, Throwable cause) {
        super(path, cause);
    }
}
