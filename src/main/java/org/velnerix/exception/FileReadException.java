/*
 * Checked exception kept apart from CalcFileHashException, so callers can tell unreadable files
 * from hash failures by type.
 */
package org.velnerix.exception;

/**
 * A file could not be read at all. The message is the file's path and the cause is the I/O error.
 */
public class FileReadException extends Exception {
    public FileReadException(String path, Throwable cause) {
        super(path, cause);
    }
}
