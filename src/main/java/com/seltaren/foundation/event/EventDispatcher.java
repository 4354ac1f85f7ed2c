/*
 * Listeners are registered by type string: each type gets one Event, used as the key to an
 * Observable that holds that type's listeners. dispatch looks up listeners with the Event it is
 * given, so it reaches them only when that Event matches the stored one under Event's equals and
 * hashCode.
 */
package com.seltaren.foundation.event;

import java.util.Hashtable;

public class EventDispatcher implements IEventDispatcher {
    
    /**
     * Maps the Event created for a type to the Observable holding that type's listeners.
     */
    private Hashtable _observables = new Hashtable();
    /**
     * Maps a type string to the Event used as key above; removal methods never delete these
     * entries.
     */
    private Hashtable _events = new Hashtable();

    
    public void addEventListener(String type, EventListener listener){
        Event event = (Event) _events.get(type);
        if (event == null){
            event = new Event(type);
            _events.put(type, event);
        }
        Observable observable = (Observable) _observables.get(event);
        if (observable == null){
            observable = new Observable();
            _observables.put(event, observable);
        }
        observable.addObserver(listener);
    }
    
    /**
     * Drops every listener and the Observable for the type, but the Event entry stays, so
     * hasEventListener still returns true.
     */
    public void removeEventListener(String type){
        Event event = (Event) _events.get(type);
        if (event != null){
            Observable observable = (Observable) _observables.get(event);
            if (observable != null){
                observable.deleteObservers();
                _observables.remove(event);
            }
        }
    }
    
    /**
     * Removes one listener; the Observable is kept even when it becomes empty.
     */
    public void removeEventListener(String type, EventListener listener){
        Event event = (Event) _events.get(type);
        if (event != null){
            Observable observable = (Observable) _observables.get(event);
            if (observable != null){
                observable.deleteObserver(listener);
            }
        }
    }
    
    public void dispatch(Event event){
        Observable observable = (Observable) _observables.get(event);
        if (observable != null){
            observable.notifyObservers(event, true);
        }
    }
    
    /**
     * True once a listener has ever been added for the type, even after all were removed, since
     * _events keeps the entry.
     */
    public boolean hasEventListener(String type) {
        return _events.get(type) != null;
    }
}
