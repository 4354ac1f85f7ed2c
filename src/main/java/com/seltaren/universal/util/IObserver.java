/*
 * Receives updates from an IObservable subject together with the changed object.
 */
package com.seltaren.universal.util;

public interface IObserver<E> 
{
    public void updateObserver(IObservable<E> subject, E object);
}
