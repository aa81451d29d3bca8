package org.velnerix.event;

/**
 * Asks lists to redraw their items without reloading.
 */
public class DocsRedrawEvent {
}
