package com.seltaren.sharedlib.sharedspaces;

import com.seltaren.foundation.utils.ECContainer;

import java.io.IOException;

/**
 * Named objects held in a shared space. Listeners subscribe per name, and changes made by any
 * participant are reported to them.
 */
public interface ISharedSpace
{
  /**
   * Start the shared space.
   */
  void start();
  
  /**
   * Determines if a shared space has been started
   */   
  boolean isStarted();

  /**
   * Releases what the space holds. The instance is not meant to be used after this call.
   */
  void dispose();

  /**
   * Assign a value to a portion of the shared space associated with a
   * particular name.
   */
  void setSharedObject(String name, ECContainer value) throws IOException;

  /**
   * Removes the shared object created by the local user from the shared space.
   */
  void removeSharedObject(String name) throws IOException;

  /**
   * Adds a listener that is notified when the named object changes in the shared space.
   * The same listener instance may be registered only once per name.
   */
  void registerListener(String name, ISharedSpaceListener listener);

  /**
   * Removes a listener.
   */
  void unregisterListener(String name, ISharedSpaceListener listener);
}
