package org.velnerix.exception;

/**
 * A directory could not be listed because access to it is denied. Callers tell it apart only by its type.
 */
public class DirAccessDenied extends Exception {
}
