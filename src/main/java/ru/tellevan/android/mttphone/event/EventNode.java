/*
 * A tree node that groups listeners, dispatchers and child nodes of any type. Single and batch
 * adders are declared, and the getters expose the grouped collections.
 */
package ru.tellevan.android.mttphone.event;

import java.util.List;

public interface EventNode {

    void addEventListener(EventListener<?> listener);
    void addEventDispatcher(EventDispatcher<?> dispatcher);
    void addEventNode(EventNode child);

    void addEventListeners(List<EventListener<?>> listeners);
    void addEventDispatchers(List<EventDispatcher<?>> dispatchers);
    void addEventNodes(List<EventNode> nodes);

    List<EventListener<?>> getEventListeners();
    List<EventDispatcher<?>> getEventDispatchers();
    List<EventNode> getEventNodes();

}
