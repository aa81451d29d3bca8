package org.velnerix.event;

/**
 * Posted when the trash's content changed.
 */
public class TrashChangedEvent {
}
