package org.velnerix.exception;

/**
 * A path opened as an archive is a directory. Callers tell it apart only by its type.
 */
public class ZipFileIsDirectory extends Exception {
}
