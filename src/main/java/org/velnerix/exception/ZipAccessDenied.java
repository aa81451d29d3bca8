package org.velnerix.exception;

/**
 * An archive could not be opened because access to it is denied. Callers tell it apart only by its type.
 */
public class ZipAccessDenied extends Exception {
}
