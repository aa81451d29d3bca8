package org.velnerix.read;

/**
 * The reading session that has a book open; Book.reader points at it, and copies of the book
 * made with Book.copyFrom share it.
 */
public class Reader {
}
