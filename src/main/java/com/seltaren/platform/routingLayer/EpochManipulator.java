/*
 * Applies an EpochDelta to the Epoch it was built against, producing a new epoch whose working and
 * alive sets are edited by the delta's add and remove sets.
 */
package com.seltaren.platform.routingLayer;

import com.seltaren.foundation.utils.IntegerSet;

public class EpochManipulator {
  public static Epoch apply(EpochDelta delta, Epoch epoch) {
    Epoch result = null;
    // Any mismatch yields null: the delta must move forward and name this exact epoch and stream.
    if ((delta.reference < delta.getID()) && (delta.reference == epoch.getID()) && (delta.getStreamId() == epoch.getStreamId())) {
      
      result = Epoch.fromDelta(delta);
      result.working = IntegerSet.edit(epoch.working, delta.workingAdd, delta.workingDel);
      result.alive = IntegerSet.edit(epoch.alive, delta.aliveAdd, delta.aliveDel);
    }
    return result;
  }
}
