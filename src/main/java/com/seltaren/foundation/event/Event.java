package com.seltaren.foundation.event;

/**
 * Base of the events that an EventDispatcher hands to its listeners. Events
 * are equal when their types are, so a dispatched event finds the listeners
 * registered for its type.
 */
public class Event {
    private final String _type;

    public Event(String type) {
        _type = type;
    }

    public String getType() {
        return _type;
    }

    public boolean equals(Object obj) {
        return obj instanceof Event && _type.equals(((Event) obj)._type);
    }

    public int hashCode() {
        return _type.hashCode();
    }
}
