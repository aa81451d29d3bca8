/*
 * A single callback interface: implementers receive the chosen item as an Object and cast it
 * themselves.
 */
package org.velnerix.library;

/**
 * A part of a screen that shows items of a document and can mark one of them as selected.
 */
public interface DocSection {

    void onSelected(Object item);
}
