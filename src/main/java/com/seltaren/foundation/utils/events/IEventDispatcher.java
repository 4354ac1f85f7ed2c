/*
 * Contract for adding and removing EventListeners by type string, singly or all at once, and for
 * dispatching an Event.
 */
package com.seltaren.foundation.utils.events;

public interface IEventDispatcher
{
  public abstract void addEventListener(String s, EventListener eventListener);
  
  public abstract void removeEventListener(String s);
  
  public abstract void removeEventListener(String s, EventListener eventListener);
  
  public abstract void dispatch(com.seltaren.foundation.utils.events.Event event);
}
