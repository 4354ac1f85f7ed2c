package com.seltaren.foundation.event;

import java.util.Vector;

/**
 * Holds the observers of one event type and notifies them in the order
 * they were added.
 */
public class Observable {
    private final Vector _observers = new Vector();
    private boolean _changed = false;

    public void addObserver(Observer observer) {
        if (!_observers.contains(observer)) {
            _observers.addElement(observer);
        }
    }

    public void deleteObserver(Observer observer) {
        _observers.removeElement(observer);
    }

    public void deleteObservers() {
        _observers.removeAllElements();
    }

    public void setChanged() {
        _changed = true;
    }

    /**
     * Notifies the observers if this has changed or if force is set. The list
     * is copied first, so an observer may remove itself while being notified.
     */
    public void notifyObservers(Object arg, boolean force) {
        if (!_changed && !force) {
            return;
        }
        _changed = false;
        Object[] observers = new Object[_observers.size()];
        _observers.copyInto(observers);
        for (int i = 0; i < observers.length; i++) {
            ((Observer) observers[i]).update(this, arg);
        }
    }
}
