/*
 * Unchecked exception that records the name of whoever raised it and an optional wrapped
 * exception, and prints both in toString.
 */
package com.seltaren.foundation.colException;

public class COLException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    private final String _name;
    private final Exception _childException;

    public COLException(Object caller, String message, Exception childException) {
        super(message);
        // A String caller is used as the name directly; any other object gives its class name, and
        // a null caller throws NullPointerException here.
        _name = caller instanceof String ? ((String)caller) : caller.getClass().getName();
        _childException = childException;
    }
    
    public COLException(Object caller, String message) {
        this(caller, message, (Exception)null);
    }

    @Override
    public String toString() {
        String s = _name + ": " + getMessage();
        if (_childException != null)
            s = _childException.toString() + "\n" + s;
        return s;
    }
}
