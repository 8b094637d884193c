/*
 * Exposes the EventNode that belongs to an object.
 */
package ru.tellevan.android.mttphone.event;

public interface EventNodeContainer {
    EventNode getEventNode();
}
