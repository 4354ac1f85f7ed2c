/*
 * Subject side of an observer pattern: observers of type E can be added, removed and counted.
 */
package com.seltaren.universal.util;

public interface IObservable<E> 
{
    public void addObserver(IObserver<E> observer);
    public void removeObserver(IObserver<E> observer);
    public int getObserverCount();

}
