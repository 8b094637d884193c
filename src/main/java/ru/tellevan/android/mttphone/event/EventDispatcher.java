/*
 * Contract for registering and removing typed listeners and for sending an event to them.
 */
package ru.tellevan.android.mttphone.event;

public interface EventDispatcher<A> {
    public void addEventListener(EventListener<A> eventListener);
    public void removeEventListener(EventListener<A> eventListener);
    public void dispatchEvent(Event<A> event);
}
