/*
 * Holder around a listener that can be invalidated, after which get returns null. Equality
 * compares the wrapped references by identity, and the hash is the wrapped object's hash. Two
 * holders for the same listener therefore compare equal, which lets ListenersManager find
 * duplicates and removals with contains and indexOf.
 */
package com.seltaren.universal.util;

import com.seltaren.foundation.basicLogger.Log;

public class ListenerReference<T> 
{
    private String _observer;
    private T _ref;
    private boolean _valid;

    public ListenerReference(T ref) 
    {
        _valid = true;
        if(ref == null) 
        {
            Log.error("ListenerReference object constructed with null reference parameter");
        }
        _ref = ref;
    }
    @Override
    public boolean equals(Object o)
    {
        boolean ret = false;
        if(o!= null && o instanceof ListenerReference<?>)
        {
            if(o == this)
            {
                ret = true;
            }
            else
            {
                ListenerReference<?> other = (ListenerReference<?>)o;
                // Compares wrapped objects by identity rather than equals, so two invalidated
                // holders, which both return null, are equal.
                ret = get() == other.get();
            }
        }
        return ret;
    }
    public synchronized T get() 
    {
        return _valid ? _ref:null;
    }
    /**
     * Falls back to the hash code as text when no observer name was set.
     */
    public String getObserver() { return _observer == null ? hashCode()+"":_observer;}
    @Override
    public int hashCode()
    {
        // A null or invalidated reference hashes to -1.
        int ret = -1;
        if(_ref != null && _ref != null)
        {
            ret = _ref.hashCode();
        }
        return ret;
    }
    public synchronized void invalidate()
    {
        _valid = false;
        _ref = null;
    }
    public void setObserver(String observer)
    {
        _observer = observer;
    }
}
