/*
 * Declares an empty event type with no fields or methods.
 */
package org.velnerix.event;

public class UnusedEvent {
}
