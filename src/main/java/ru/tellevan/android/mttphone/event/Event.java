/*
 * Immutable wrapper that carries one typed payload to listeners.
 */
package ru.tellevan.android.mttphone.event;

public class Event<A> {
    private final A data;

    public Event(A data) {
        this.data = data;
    }

    public A getData() {
        return data;
    }

}
