/*
 * Keeps listeners grouped by event type: each type string maps to one Event object, and that Event
 * is the key for an observable that holds the listeners. addEventListener creates both entries on
 * first use of a type. The remove methods detach listeners but leave the type-to-Event entry in
 * place. dispatch finds the observable by the Event it is given.
 */
package com.seltaren.foundation.utils.events;

import java.util.Hashtable;

public class EventDispatcher implements IEventDispatcher
{
    public EventDispatcher()
    {
        _observables = new Hashtable();
        _events = new Hashtable();
    }

    public void addEventListener(String type, EventListener listener)
    {
        // A null type throws NullPointerException here, because Hashtable rejects null keys.
        Event _event = (Event)_events.get(type);
        if(_event == null)
        {
            _event = new Event(type);
            _events.put(type, _event);
        }
        // Keyed by the Event object stored in _events, so dispatch reaches these listeners only if
        // the Event it receives matches that key in the Hashtable.
        AnObservable _observable = (AnObservable)_observables.get(_event);
        if(_observable == null)
        {
            _observable = new AnObservable();
            _observables.put(_event, _observable);
        }
        _observable.addObserver(listener);
    }

    public void removeEventListener(String type)
    {
        Event _event = (Event)_events.get(type);
        if(_event != null)
        {
            AnObservable _observable = (AnObservable)_observables.get(_event);
            if(_observable != null)
            {
                // Detaches all listeners and drops the observable; a later addEventListener for
                // the type reuses the stored Event and creates a new observable.
                _observable.deleteObservers();
                _observables.remove(_event);
            }
        }
    }

    public void removeEventListener(String type, EventListener listener)
    {
        Event _event = (Event)_events.get(type);
        if(_event != null)
        {
            AnObservable _observable = (AnObservable)_observables.get(_event);
            if(_observable != null)
                _observable.deleteObserver(listener);
        }
    }

    public void dispatch(com.seltaren.foundation.utils.events.Event event)
    {
        AnObservable _observable = (AnObservable)_observables.get(event);
        if(_observable != null)
            _observable.dispatch(event);
    }

    public boolean hasEventListener(String type)
    {
        // Stays true after all of a type's listeners are removed, because neither remove method
        // touches _events.
        return _events.get(type) != null;
    }

    private Hashtable _observables;
    private Hashtable _events;

    class AnObservable extends com.seltaren.foundation.utils.observer.Observable
    {

        public void dispatch(com.seltaren.foundation.utils.events.Event event)
        {
            // Sets the changed flag before notifying; the event becomes the arg that
            // EventListener.update casts back to Event.
            setChanged();
            notifyObservers(event);
        }
    }

}
