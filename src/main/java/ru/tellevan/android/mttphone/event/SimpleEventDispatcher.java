/*
 * Keeps a list of listeners and calls each one with an event. The list is created on the first
 * add, and changes and dispatch go through one lock object, so dispatch does not overlap with adds
 * or removes made under that lock.
 */
package ru.tellevan.android.mttphone.event;

import java.util.ArrayList;
import java.util.List;

public class SimpleEventDispatcher<A> implements EventDispatcher<A> {

    private List<EventListener<A>> eventListeners;
    private Object listenersLock = new Object();

    @Override
    public void addEventListener(EventListener<A> eventListener) {
        // The list is created lazily, so it stays null until the first listener is added, and the
        // other methods treat null as empty.
        if (eventListeners == null) {
            synchronized (listenersLock) {
                eventListeners = new ArrayList<EventListener<A>>();
            }
        }
        // Duplicate check uses equals; a listener that is already registered is not added a second
        // time.
        if (!eventListeners.contains(eventListener)) {
            synchronized (listenersLock) {
                eventListeners.add(eventListener);
            }
        }
    }

    @Override
    public void removeEventListener(EventListener<A> eventListener) {
        if (eventListeners != null && eventListeners.contains(eventListener)) {
            synchronized (listenersLock) {
                eventListeners.remove(eventListener);
            }
        }
    }

    @Override
    public void dispatchEvent(Event<A> event) {
        // An empty or never-created list returns at once without taking the lock.
        if (eventListeners != null && eventListeners.size() > 0) {
            synchronized (listenersLock) {
                // Listeners run on the dispatching thread while the lock is held, in the order
                // they were added.
                for (EventListener<A> listener: eventListeners) {
                    listener.onEventReceived(event);
                }
            }
        }
    }

    /**
     * Reports 0 before any listener has been added.
     */
    public int getListenersCount(){
        return (eventListeners == null) ? 0 : eventListeners.size();
    }
}
