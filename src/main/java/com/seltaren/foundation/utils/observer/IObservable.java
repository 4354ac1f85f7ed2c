/*
 * Contract for an observer registry with a changed flag, where observers can be added, deleted,
 * counted and notified, with an optional argument.
 */
package com.seltaren.foundation.utils.observer;

public interface IObservable
{
  public abstract void addObserver(Observer observer);
  
  public abstract void deleteObserver(Observer observer);
  
  public abstract void notifyObservers();
  
  public abstract void notifyObservers(Object obj);
  
  public abstract void deleteObservers();
  
  public abstract boolean hasChanged();
  
  public abstract int countObservers();
}
