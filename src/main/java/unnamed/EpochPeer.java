/*
 * Tracks one peer's epochs by sorting packet ids into waiting (in the working set, not yet
 * received), ready (received and buffered) and done (delivered or acknowledged). setEpoch
 * recomputes these sets from a new epoch's working and merged sets and drops buffered packets that
 * are no longer ready; accept moves an id from waiting to ready and stores its packet; deliver2
 * and acknowledge move ids to done. All state lives in unsynchronized fields.
 */
package unnamed;

import java.util.Enumeration;

/**
 * Tracks an epoch sequence.
 */
public class EpochPeer
{
  private Epoch2  currentEpoch = null;
  private IntKeyMap packets = new IntKeyMap();
  private IntSet ready   = new IntSet();
  private IntSet done    = new IntSet();
  private IntSet waiting = new IntSet();
  private String name;
  
  public EpochPeer(String name)
  {
    this.name = "EpochPeer[" + name + "]";
  }
  
  public Epoch2 getCurrentEpoch()
  {
    return currentEpoch;
  }
  
  public boolean hasPending()
  {
    return (!ready.isEmpty() || !waiting.isEmpty());
  }
  
  public void setEpoch(Epoch2 update)
  {
    currentEpoch = update;
    IntSet merged = update.merged();
    // done keeps only ids still in the epoch's merged set, and nothing when that set is null or
    // empty.
    if (merged == null || merged.isEmpty()) {
      done.clear();
    } else {
      done.retainAll(merged);
    }
    boolean hasWorking = (update.workingSet != null && !update.workingSet.isEmpty());
    // Example: working {1,2,3}, done {1}, ready {2,9}: working becomes {2,3}, ready {2}, waiting
    // {3}.
    IntSet working = hasWorking ? update.workingSet.difference(done) : new IntSet();
    ready.retainAll(working);
    waiting = working.difference(ready);
    // Pruning runs after ready is recomputed, so packets buffered for ids that fell out of ready
    // are discarded.
    pruneStale();
  }
  
  public void acknowledge(int id)
  {
    ready.remove(id);
    waiting.remove(id);
    done.add(id);
  }
  
  /**
   * Clears the "done" buffer, or retains only the id's that match.
   */
  public void setDone(IntSet plus)
  {
    if (plus == null) {
      done.clear();
    } else {
      done.retainAll(plus);
    }
  }
  
  /**
   * @param packet
   * @return Whether or not the packet is valid
   */
  public boolean accept(DataPacket packet)
  {
    int epochId = packet.getEpochId();
    // Only ids currently waiting are accepted; a duplicate or unexpected id returns false and its
    // packet is not stored.
    if (waiting.remove(epochId) == false) {
      return false;
    }
    ready.add(epochId);
    packets.store(epochId, packet);
    return true;
  }

  public int getReadyCount()
  {
    return ready.first();
  }
  
  public boolean hasReady()
  {
    return !ready.isEmpty();
  }
  
  public DataPacket deliver2(int id)
  {
    // Ids that are not ready yield null; a ready id with no buffered packet breaks the rule that
    // accept stores every ready packet, so it throws.
    if (ready.remove(id) == false) {
      return null;
    }
    DataPacket packet = (DataPacket) packets.find(id);
    if (packet == null) {
      throw new CryptoException(this, name + ".deliver(): missing packet labeled as ready: " + id);
    }
    // The delivered packet stays buffered until the next setEpoch prunes it, since its id has left
    // ready.
    done.add(id);
    return packet;
  }
  
  @Override
  public String toString()
  {
    return (name + " ready: " + ready +
                " wait: " + waiting +
                " done: " + done);
  }
  // ------------------------------- PRIVATE ------------------------------- //
  /**
   * Removes buffered packets whose id is not in the "ready" set.
   */
  private void pruneStale()
  {
    Enumeration e = packets.keyList();
    while (e.hasMoreElements()) {
      IntBox id = (IntBox) e.nextElement();
      if (!ready.contains(id.value)) {
        packets.discard(id);
      }
    }
  }

}
