/*
 * Receives update calls carrying the Observable and an argument; EventListener implements this.
 */
package com.seltaren.foundation.utils.observer;

public interface Observer
{
  public abstract void update(Observable observable, Object obj);
}
