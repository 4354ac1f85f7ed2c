package com.seltaren.sharedlib.sharedspaces;

import com.seltaren.foundation.utils.ECContainer;

/**
 * Classes that wish to listen to the shared space implement the following
 * interface.
 */
public interface ISharedSpaceListener
{
  /**
   * Called to notify listeners that the new object was created in the shared
   * space. The <B>name</B> identifies the object in the shared space and
   * the <B>value</B> holds the value of the object.
   */
  void createSharedObjectEvent(String name, int source, ECContainer value);

  /**
   * Called to notify listeners that the existing object was modified from the
   * shared space. The <B>name</B> identifies the object in the shared
   * space and the <B>value</B> holds the value of the modification.
   */
  void changeSharedObjectEvent(String name, int source, ECContainer value);

  /**
   * Called to notify listeners that the an object was removed from the shared
   * space.
   */
  void destroySharedObjectEvent(String name, int source);

  /**
   * Called to notify listeners that shared space features are enabled.
   */
  void sharedSpaceEnabled();

}
