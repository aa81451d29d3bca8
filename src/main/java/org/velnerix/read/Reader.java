package org.velnerix.read;

/**
 * The reading session that has a book open; Book2.reader points at it, and copies of the book
 * made with Book2.copyFrom share it.
 */
public class Reader {
}
