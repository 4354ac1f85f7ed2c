package unnamed;

import java.util.Vector;

/**
 * Observer pattern with disconnected arguments - one to many, push-model starting from the notifier: value depends on src object.
 * Source indicates whether the event state has changed.
 * 
 * If the state has not changed, the observers are not notified.
 */
public class EventSource {

    private boolean changed = false;
    private Vector observers;
    
    public EventSource() {
        this.observers = new Vector();
    }
    
    /**
     * Repeats, compared by equals, are ignored.
     */
    public synchronized void addObserver(EventObserver o) {
        if (o == null) {
            throw new NullPointerException();
        }
        if (!observers.contains(o)) {
            observers.addElement(o);
        }
    }

    public synchronized void removeObserver(EventObserver o) {
        observers.removeElement(o);
    }
    
    public void notifyObservers(Object event) {
        Object[] arrLocal;
        // Copy the list and clear the flag under the lock, then notify outside it, so observers
        // may add or remove observers while being called. The last-added observer is called first.
        synchronized (this) {
            if (!changed)
                return;
            arrLocal = new Object[observers.size()];
            observers.copyInto(arrLocal);
            clearChanged();
        }

        for (int i = arrLocal.length-1; i>=0; i--)
            ((EventObserver)arrLocal[i]).onEvent(this, event);
    }

    public synchronized void removeAllObservers() {
        observers.removeAllElements();
    }


    protected synchronized void setChanged() {
        changed = true;
    }

    protected synchronized void clearChanged() {
        changed = false;
    }

}
