/*
 * Keeps a registry of listeners, each wrapped in a ListenerReference, in a copy-on-write list so
 * callers can iterate while others register or unregister. Registration and removal are
 * synchronized and rely on ListenerReference equality, so a listener already present by identity
 * is not added twice. Iteration yields the unwrapped listeners from a snapshot of the list. A
 * listener unregistered after the snapshot was taken appears as null, because its reference has
 * been invalidated.
 */
package com.seltaren.universal.util;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.CopyOnWriteArrayList;

public class ListenersManager<T> implements Iterable<T>
{
    private CopyOnWriteArrayList<ListenerReference<T>> _listeners;
    private String _owner;
    private String _classTag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    public ListenersManager()
    {
        _listeners = new CopyOnWriteArrayList<ListenerReference<T>> ();
    }
    private String getOwner() { return _owner == null ? hashCode()+"":_owner;}
    @Override
    public boolean equals(Object o)
    {
        boolean ret = false;
        if(o!= null && o instanceof ListenersManager<?>)
        {
            if(o == this)
            {
                ret = true;
            }
            else
            {
                ListenersManager<?> other = (ListenersManager<?>)o;
                Iterator<T> iterator = iterator();
                Iterator<?> otherIterator = other.iterator();
                // An empty manager compared with a non-empty one is caught here; two empty
                // managers are equal.
                ret =  iterator.hasNext() == otherIterator.hasNext();
                if(ret)
                {
                    while(iterator.hasNext() && otherIterator.hasNext())
                    {
                        T a = iterator.next();
                        Object b = otherIterator.next();
                        // Elements are compared with equals, and the hasNext comparison after each
                        // pair catches lists of different length; for example, [a] against [a, b]
                        // fails after the first pair.
                        ret = (a == null ? b == null : a.equals(b)) && iterator.hasNext() == otherIterator.hasNext();
                        if(!ret)
                        {
                            break;
                        }
                    }
                    
                }
            }
        }
        return ret;
    }
    @Override
    protected void finalize() throws Throwable 
    {
        super.finalize();
    }
    
    public Iterator<T> iterator()
    {
        // The CopyOnWriteArrayList iterator works on the list as it was at this call, so listeners
        // registered during a notification loop are not seen by that loop.
        return new ListenersManagerIterator(_listeners);
    }
    
    /**
     * Returns false when the listener is already registered. A null listener can be registered
     * once, and ListenerReference logs an error for it.
     */
    public synchronized boolean registerListener(T listener) 
    {
        boolean ret = false;
        ListenerReference<T> ref = new ListenerReference<T> (listener);
        if (!_listeners.contains(ref)) 
        {
            ret = _listeners.add(ref);
        } 
        return ret;
    }
    
    public synchronized boolean unregisterListener(T listener) 
    {
        boolean ret = false;

        int i = _listeners.indexOf(new ListenerReference<T> (listener));
        if (i > -1) 
        {
            // The reference is invalidated before removal, so an iterator still holding the old
            // snapshot gets null instead of the removed listener.
            _listeners.get(i).invalidate();
            _listeners.remove(i);
            ret = true;
        }
        return ret;
    }
    private class ListenersManagerIterator implements Iterator<T>
    {
        private Iterator<ListenerReference<T>> _iterator = null;
        
        public ListenersManagerIterator(CopyOnWriteArrayList<ListenerReference<T>> listeners)
        {
            _iterator = listeners.iterator();
        }
        
        @Override
        public boolean hasNext() 
        {
            return _iterator.hasNext();
        }

        @Override
        public T next() 
        {
            T ret = null;
            if(_iterator.hasNext())
            {
                // Returns null for an entry invalidated by unregisterListener, so callers must
                // skip null values.
                ret = _iterator.next().get();
            }
            else
            {
                throw new NoSuchElementException();
            }
            return ret;
        }

        @Override
        public void remove() 
        {
            // Removal through the iterator is not supported; use unregisterListener instead.
            throw new UnsupportedOperationException();
            
        }
        
    }
}
