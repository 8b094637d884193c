/*
 * Holds listeners, dispatchers and child nodes in three lists, one for each kind. The lists are
 * created in the constructor, so they are never null, and the getters return them directly rather
 * than copies.
 */
package ru.tellevan.android.mttphone.event;

import java.util.ArrayList;
import java.util.List;

/**
 * Basic implementation of an EventNode
 */
public class SimpleEventNode implements EventNode {

    private List<EventListener<?>> listeners;
    private List<EventDispatcher<?>> dispatchers;
    private List<EventNode> nodes;


    /**
     * All three lists are allocated here, so the add and get methods never need null checks.
     */
    public SimpleEventNode() {
        listeners = new ArrayList<EventListener<?>>();
        dispatchers = new ArrayList<EventDispatcher<?>>();
        nodes = new ArrayList<EventNode>();
    }

    @Override
    public void addEventListener(EventListener<?> listener) {
        // Uses equals to skip a listener that is already present.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void addEventDispatcher(EventDispatcher<?> dispatcher) {
        if (!dispatchers.contains(dispatcher)) {
            dispatchers.add(dispatcher);
        }
    }

    @Override
    public void addEventListeners(List<EventListener<?>> listeners) {
        // Goes through addEventListener, so duplicates in the input list, or ones already stored,
        // are skipped.
        for (EventListener eventListener : listeners) {
            addEventListener(eventListener);
        }
    }

    @Override
    public void addEventDispatchers(List<EventDispatcher<?>> dispatchers) {
        // Goes through addEventDispatcher, so the same duplicate rule applies to each entry.
        for (EventDispatcher eventDispatcher : dispatchers) {
            addEventDispatcher(eventDispatcher);
        }
    }

    @Override
    public List<EventListener<?>> getEventListeners() {
        // Returns the internal list itself, so changes made by a caller change this node's
        // contents.
        return listeners;
    }

    @Override
    public List<EventDispatcher<?>> getEventDispatchers() {
        return dispatchers;
    }

    @Override
    public void addEventNode(EventNode eventNode) {
        // Uses equals to skip a child that is already present.
        if (!nodes.contains(eventNode)) {
            nodes.add(eventNode);
        }
    }

    @Override
    public void addEventNodes(List<EventNode> nodes) {
        // Unlike addEventNode, this appends each node directly without the contains check, so
        // duplicates are kept.
        for (EventNode eventNode: nodes) {
            this.nodes.add(eventNode);
        }
    }

    @Override
    public List<EventNode> getEventNodes() {
        return nodes;
    }


}
