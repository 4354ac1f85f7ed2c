/*
 * Turns Observer updates into handleEvent calls, casting the argument to Event.
 */
package com.seltaren.foundation.event;

public abstract class EventListener implements Observer {
    public final void update(Observable obj, Object arg){
        handleEvent((Event)arg);
    }
    abstract public void  handleEvent(Event event);
}
