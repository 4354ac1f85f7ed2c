/*
 * Builds the next epoch from a delta and the epoch it references, after checking the delta points
 * back to exactly that epoch on the same stream.
 */
package unnamed;

public class EpochDeltaApplier
{
  public static Epoch2 applyDelta(EpochDelta delta, Epoch2 prev)
  {
    // Example: a delta with epoch id 5 and reference 4 applies only to a previous epoch 4 on the
    // same stream; a reference of 5 or more, or any other previous epoch, throws.
    if (delta.referenceId >= delta.getEpochId() ||
        delta.referenceId != prev.getEpochId() ||
        delta.getStreamId() != prev.getStreamId()) {
      throw new IllegalArgumentException(
          "Delta[" + delta.getEpochId() +
          "]: Ref=" + delta.referenceId +
          " stream=" + delta.getStreamId() +
          ", " +
          "prev:" + prev.getEpochId() +
          " stream=" + prev.getStreamId());
    }
    /*
     * apply delta to produce new epoch
     */
    Epoch2 next = Epoch2.fromDelta(delta);
    // Each set is rebuilt by IntSet.unionAll from the previous epoch's set together with the
    // delta's add and del sets.
    next.workingSet = IntSet.unionAll(prev.workingSet,
                                      delta.workingAdd,
                                      delta.workingDel);
    next.aliveSet   = IntSet.unionAll(prev.aliveSet,
                                      delta.aliveAdd,
                                      delta.aliveDel);
    return next;
  }

}
