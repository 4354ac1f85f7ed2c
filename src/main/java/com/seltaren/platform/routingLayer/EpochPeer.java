package com.seltaren.platform.routingLayer;

import com.seltaren.foundation.colException.COLException;
import com.seltaren.foundation.utils.IntKeyedHashtable;
import com.seltaren.foundation.utils.IntegerSet;
import com.seltaren.foundation.utils.IntegerValue;

import java.util.Enumeration;

// EpochPeer gives a data abstraction to the state needed to keep track of
// a peer's commitment in an epoch delivery protocol.

public class EpochPeer {
  private Epoch 		_epoch = null;

  private IntKeyedHashtable	_committed = new IntKeyedHashtable();
  private IntegerSet 		_ready = new IntegerSet();
  private IntegerSet 		_done = new IntegerSet();
  private IntegerSet 		_wait = new IntegerSet();

  private String		_logPrefix;

  // --- constructors -------------------------------------

  public EpochPeer(String aLabel) {
    _logPrefix = "EpochPeer[" + aLabel + "]";
  }
  
  // --- accessors -----------------------------------------

  public Epoch getEpoch() { return _epoch; }

  /**
   * Packets stay here after deliver() until the next commit() drops those no longer ready.
   */
  public EpochPacket getCommittedPacket(int aPacketId)  {
    return (EpochPacket)_committed.get(aPacketId);
  }

  /**
   * True while some target of the current epoch is still waiting or ready.
   */
  public boolean hasCommitment() {
    return ! _ready.isEmpty() || ! _wait.isEmpty();
  }

  // --- transforms ----------------------------------------

  public void commit(Epoch anEpoch) {
    _epoch = anEpoch;
    IntegerSet peerAlive = anEpoch.getAlive();

    // (1) reduce the done collection to still alive peers
    if (peerAlive == null || peerAlive.isEmpty()) {
      _done.clear();
    }
    else {
      _done.retainAll(peerAlive);
    }

    // (2) capture the working set, minus what is done, as targets
    IntegerSet targets = new IntegerSet();
    boolean validWorking = anEpoch.working != null && ! anEpoch.working.isEmpty();
    // A null or empty working set leaves no targets, so _ready and _wait both end empty.
    if (validWorking) targets = anEpoch.working.difference(_done);

    // (3) reduce _ready to the targets
    _ready.retainAll(targets);

    // (4) set the targets that are not ready yet as _wait
    _wait = targets.difference(_ready);
    
    _trimCommittedPackets();
  }

  /**
   * The id goes to _done, so later commits leave it out of the targets while it stays alive.
   */
  public void uncommit(int fromPacketID) {
    _ready.remove(fromPacketID);
    _wait.remove(fromPacketID);
    _done.add(fromPacketID);
  }

  /**
   * A null set clears every done id.
   */
  public void retain(IntegerSet retain) {
    if (retain == null) _done.clear();
    else _done.retainAll(retain);
  }

  /**
   * Accepts a packet only if its id is awaited. Duplicates and unexpected ids return false and are
   * not stored.
   */
  public boolean fulfill(EpochPacket apacket) {
    int apktID = apacket.getID();

    boolean removed = _wait.remove(apktID);
    if (removed) {
      _ready.add(apktID);
      _committed.put(apktID, apacket);
    }

    return removed;
  }

  public int ready() {
    return _ready.any();
  }

  public boolean isReadySetEmpty() {
    return _ready.isEmpty();
  }

  /**
   * Returns null if the id is not ready. A ready id with no stored packet breaks the fulfill()
   * invariant and throws.
   */
  public EpochPacket deliver(int packetID) {
    EpochPacket pkt = null;
    boolean deliverable = _ready.remove(packetID);
    if (deliverable) {
      pkt = (EpochPacket)_committed.get(packetID);
      if (pkt == null) {
        throw new COLException(this,
          _logPrefix + ".deliver(): missing packet labeled as ready: " + packetID);
      }
      _done.add(packetID);
    }
    return pkt;
  }

  // --- logging ------------------------------------------

  public String toString() {
    return _logPrefix
      + " ready: " + _ready
      + " wait: " + _wait
      + " done: " + _done;
  }

  // --- internals ----------------------------------------

  // drops committed packets that are no longer ready
  private void _trimCommittedPackets() {
    Enumeration ids = _committed.keys();
    while (ids.hasMoreElements()) {
      IntegerValue iiter = (IntegerValue)ids.nextElement();
      if (!_ready.contains(iiter.value)) _committed.remove(iiter);
    }
  }
}
