/*
 * Declares a checked exception type that adds no fields or constructors.
 */
package org.velnerix.exception;

public class DictWordNotFound extends Exception {
}
