/*
 * Adapts the Observer callback to events: update casts its argument to Event and passes it to the
 * subclass's handleEvent.
 */
package com.seltaren.foundation.utils.events;

import com.seltaren.foundation.utils.observer.Observable;
import com.seltaren.foundation.utils.observer.Observer;

public abstract class EventListener
    implements Observer
{

    public final void update(Observable o, Object arg)
    {
        handleEvent((Event)arg);
    }

    public abstract void handleEvent(Event event);

    public EventListener()
    {
    }
}
