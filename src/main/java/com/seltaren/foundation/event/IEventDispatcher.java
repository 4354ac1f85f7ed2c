/*
 * Contract for adding and removing listeners by type string and dispatching events.
 */
package com.seltaren.foundation.event;

public interface IEventDispatcher {
    public void addEventListener(String type, EventListener listener);
    public void removeEventListener(String type);
    public void removeEventListener(String type, EventListener listener);
    public void dispatch(Event event);
}
