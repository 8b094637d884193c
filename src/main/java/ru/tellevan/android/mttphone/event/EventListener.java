/*
 * Callback contract that receives each dispatched event of type A.
 */
package ru.tellevan.android.mttphone.event;

public interface EventListener<A> {
    public void onEventReceived(Event<A> event);
}
