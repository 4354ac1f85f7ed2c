/*
 * Keeps named objects in sync between participants over two shared channels, and reports local and
 * remote changes to per-name listeners. Channels are subscribed lazily, on the first set or when
 * the session raises E2EsecReady; _isAttendee decides which of the two carries this user's own
 * objects. Each local name maps to one packet id in a working set, and every set or remove sends a
 * fresh epoch. Incoming epochs are diffed against a cached working set per participant. A name
 * whose packet was both removed and added is reported as a change, removed only as a destroy, and
 * added only as a create.
 */
package com.seltaren.sharedlib.sharedspaces;

import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.foundation.event.Event;
import com.seltaren.foundation.event.EventListener;
import com.seltaren.foundation.utils.ECContainer;
import com.seltaren.foundation.utils.IntKeyedHashtable;
import com.seltaren.foundation.utils.IntegerSet;
import com.seltaren.foundation.utils.IntegerValue;
import com.seltaren.platform.MCAPI.IChannelListener;
import com.seltaren.platform.MCAPI.IMChannel;
import com.seltaren.platform.MCAPI.IMSession;
import com.seltaren.platform.MCAPI.MChannelParams;
import com.seltaren.platform.MCAPI.MEpoch;
import com.seltaren.platform.MCAPI.MPacket;
import com.seltaren.sharedlib.shared.ExceptionLogger;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class SharedSpace implements ISharedSpace, IChannelListener
{
  // channel where I transmit changes
  private IMChannel _myChannel = null;
  
  /**
   * Both channels are subscribed together and deliver epochs to handleEpoch. _myChannel points at
   * one of them.
   */
  private IMChannel _orgChannel;
  private IMChannel _attChannel;
  private final int _orgChannelNum;
  private final int _attChannelNum;
  private final boolean _isAttendee;

  // object name => listeners
  private Hashtable _listeners = new Hashtable();

  // participant => (packet id => object name)
  private IntKeyedHashtable _particpantPktNames = new IntKeyedHashtable();
  
  // used to cache participant working sets
  private IntKeyedHashtable _participantWorkingSet = new IntKeyedHashtable();
  
  // used to cache my working set
  private IntegerSet _myWorkingSet = new IntegerSet();
  
  // object name => packet id
  private Hashtable _myPkts = new Hashtable();
  
  // object name => slot id
  private Hashtable _mySlots = new Hashtable();
  // next slot id to assign
  private int _nextSlotId = 1;

  /**
   * Creates the channels when the session raises E2EsecReady. dispose detaches it.
   */
  private SessionHandler _sessionHandler = new SessionHandler();
  
  private IMSession _msession;
  
  public SharedSpace(IMSession msession, int orgChannelNum, int attChannelNum, boolean isAttendee)
  {
    _orgChannelNum = orgChannelNum;
    _attChannelNum = attChannelNum;
    _isAttendee = isAttendee;
    
    // Zero is refused for either number, so both subscriptions in _makeChannel get a nonzero
    // channel.
    if (_orgChannelNum == 0 || _attChannelNum == 0)
    {
      throw new IllegalArgumentException("Invalid channel number for shared space");
    }
    
    _msession = msession;
    _msession.addEventListener("E2EsecReady", _sessionHandler);
  }

  public void start()
  {
    Log.info("SharedSpace: Starting");
  }

  /**
   * Always reports true. start only logs, and the channels are made later by _makeChannel.
   */
  public boolean isStarted()
  {
    return true;
  }

  public void dispose()
  {
    // The session listener is removed first so a later E2EsecReady cannot resubscribe the channels
    // being released here.
    _msession.removeEventListener("E2EsecReady", _sessionHandler);
    _sessionHandler = null;
    _msession = null;
    if (_orgChannel != null) _orgChannel.unsubscribe();
    if (_attChannel != null) _attChannel.unsubscribe();
    _myChannel = null;
    _attChannel = null;
    _orgChannel = null;
  }
  
  public void setSharedObject(String name, ECContainer container) throws IOException
  {
    if (container == null)
    {
      throw new IllegalArgumentException("container is null");
    }
    _setSharedObject(name, container);
  }

  public void removeSharedObject(String name) throws IOException
  {
    // Only names this side published and has not yet removed are in _myPkts. Removing any other
    // name throws.
    if (!_myPkts.containsKey(name))
    {
      throw new IllegalArgumentException("SharedObject '" + name + "' does not exist");
    }
    // A null container tells _setSharedObject to retire the packet without sending a new one, and
    // local listeners then get a destroy event.
    _setSharedObject(name, null);
  }
  
  public void handleChannelEnable(IMChannel channel)
  {
    // Only the enabling of this user's publishing channel fans out sharedSpaceEnabled. The other
    // channel is just logged.
    if (channel == _myChannel)
    {
      // announce that we're ready for business
      _alertListenerSharedSpaceEnabled();
    }
    Log.debug("SharedSpace::handleChannelEnable() channel: " + channel.getNumber());
  }

  public void handleEpoch(IMChannel channel, MEpoch epoch)
  {
    Log.debug("SharedSpace::handleEpoch() channel: " + channel.getNumber());
    if (epoch != null)
    {
      // The epoch's stream number serves as the participant id that keys both caches below.
      int participantId = epoch.getStream();
      IntKeyedHashtable pktNames;
      // get the object names for this participant
      synchronized (_particpantPktNames)
      {
        pktNames = (IntKeyedHashtable) _particpantPktNames.get(participantId);
        if (pktNames == null)
        {
          pktNames = new IntKeyedHashtable();
          _particpantPktNames.put(participantId, pktNames);
        }
      }
      IntegerSet newWorkingSet = epoch.working;
      // A missing working set counts as empty, so every packet the participant had before is
      // treated as removed.
      if (newWorkingSet == null)
      {
        newWorkingSet = new IntegerSet();
      }
      
      IntegerSet oldWorkingSet;
      synchronized(_participantWorkingSet)
      {
        oldWorkingSet = (IntegerSet) _participantWorkingSet.get(participantId);
        // The new set is cached before diffing, so the next epoch from this participant is
        // compared against it.
        _participantWorkingSet.put(participantId, newWorkingSet);
      }
      if (oldWorkingSet == null)
      {
        oldWorkingSet = new IntegerSet();
      }
        
      // Example: old {3} with packet 3 named cursor, new {5} where packet 5 also carries cursor.
      // This gives added {5} and removed {3}, and _handleRemovedPkts then reports cursor as one
      // change rather than a destroy plus a create.
      IntegerSet addedPkts = newWorkingSet.difference(oldWorkingSet);
      IntegerSet removedPkts = oldWorkingSet.difference(newWorkingSet);
      
      // Added packets are decoded first because _handleRemovedPkts looks for replacements in
      // changedObjects. Whatever is left afterwards is reported as newly created.
      Hashtable changedObjects = _getAddedContainers(channel, participantId, addedPkts, pktNames);
      try
      {
        _handleRemovedPkts(participantId, removedPkts, changedObjects, pktNames);
        _alertForNewObjects(participantId, changedObjects);
      } catch (Exception e)
      {
        // A throwing listener stops the remaining notifications for this epoch, but the working
        // set cache is already updated.
        ExceptionLogger.log("SharedSpace error notifying listeners of channel " + channel + " epoch " + epoch, e);
      }
    }
  }

  private void _setSharedObject(String name, ECContainer container) throws IOException
  {
    if (_myChannel == null)
    {
      _makeChannel();
    }
    // Each name maps to at most one of my packets. The previous id leaves the working set so
    // receivers see it as removed.
    if (_myPkts.containsKey(name))
    {
      // the object already exists: drop its old packet from the working set
      IntegerValue prevPktId = (IntegerValue) _myPkts.get(name);
      _myPkts.remove(name);
      _myWorkingSet.remove(prevPktId.value);
    }
    MEpoch epoch = _myChannel.createEpoch();
    epoch.working = _myWorkingSet;
    MPacket packet = null;
    if (container != null)
    {
      // Data is built from the name's fixed slot id and the session time. The new packet id is
      // recorded so a later set or remove can retire it.
      packet = _myChannel.createPacket(epoch, SharedObject.getPacketData(name, _getSlotIdForName(name),_msession.getTime(), container));
      _myPkts.put(name, new IntegerValue(packet.getId()));
    }
    // The epoch is sent even when no packet follows, which is how a removal reaches other
    // participants.
    _myChannel.sendEpoch(epoch);
    // only send the packet, if we have one 
    if (packet != null)
    {
      _myChannel.sendPacket(packet);
    }
    // trigger my own listeners
    _alertListenerObjectUpdated(name, _msession.getParticipantId(), container);
  }
  
  /**
   * notify listeners of new additions to the shared space
   */
  private void _alertForNewObjects(int sourceId, Hashtable newObjects)
  {
    // Only names with registered listeners are reported. Other decoded objects are dropped here.
    Enumeration e = newObjects.keys();
    while (e.hasMoreElements())
    {
      String name = (String) e.nextElement();
      Vector listeners = (Vector) _listeners.get(name);
      if (listeners != null)
      {
        ECContainer newObject = (ECContainer) newObjects.get(name);
        for (int i = 0; i < listeners.size(); i++)
        {
          ((ISharedSpaceListener) listeners.elementAt(i)).createSharedObjectEvent(name, sourceId, newObject);
        }
      }
    }
  }
  
  /**
   * Notify listeners of changes, deletions, or additions to the shared space.
   * @param name shared object name
   * @param sourceId source id of the origin of this change
   * @param container new container value, null if we are deleting this item.
   */
  private void _alertListenerObjectUpdated(String name, int sourceId, ECContainer container)
  {
    Vector listeners = (Vector) _listeners.get(name);
    if (listeners != null)
    {
      for (int i = 0; i < listeners.size(); i++)
      {
        ISharedSpaceListener listener = (ISharedSpaceListener) listeners.elementAt(i);
        // A null container means deletion. Local sets and remote replacements both arrive with a
        // value and produce change events.
        if (container == null)
        {
          listener.destroySharedObjectEvent(name, sourceId);
        }
        else
        {
          listener.changeSharedObjectEvent(name, sourceId, container);
        }
      }
    }

  }

  /**
   * Notify all listeners that the shared space is enabled
   */
  private void _alertListenerSharedSpaceEnabled()
  {
    // Walks every name's listener vector, so a listener registered under several names is told
    // once per name.
    Enumeration elements = _listeners.elements();
    while (elements.hasMoreElements())
    {
      Vector listenerSet = (Vector) elements.nextElement();
      for (int i = 0; i < listenerSet.size(); i++)
      {
        ISharedSpaceListener sharedSpaceListener = (ISharedSpaceListener) listenerSet.elementAt(i);
        sharedSpaceListener.sharedSpaceEnabled();
      }
    }
  }

  /**
   * notify listeners of removals to the shared space
   */
  private void _handleRemovedPkts(int sourceId, IntegerSet removedPkts, Hashtable changedObjects, IntKeyedHashtable pktNames)
  {
    IntegerSet.Iterator iter = removedPkts.getIterator();
    while (iter.hasNext())
    {
      int pktId = iter.next();
      // pktNames is filled when a packet is decoded in an earlier or the current epoch. Ids not
      // found there are only logged.
      String name = (String) pktNames.get(pktId);
      if (name == null)
      {
        Log.warn("SharedSpace: removing unregistered packet " + pktId + " from " + sourceId);
        continue;
      }
      pktNames.remove(pktId);
      // If the same name arrived in an added packet this epoch, the removal is a replacement.
      // Listeners get a change with the new container, and the name leaves changedObjects so no
      // create follows. Otherwise container is null and a destroy is sent.
      ECContainer container = (ECContainer) changedObjects.get(name);
      _alertListenerObjectUpdated(name, sourceId, container);
      if (container != null)
      {
        changedObjects.remove(name);
      }
    }
  }

  private Hashtable _getAddedContainers(IMChannel channel, int sourceId, IntegerSet addedPkts, IntKeyedHashtable pktNames)
  {
    Hashtable result = new Hashtable();
    IntegerSet.Iterator iter = addedPkts.getIterator();
    while (iter.hasNext())
    {
      int pktId = iter.next();
      // A packet missing from the channel, or one that fails to decode, is logged and skipped, so
      // it does not stop the rest.
      MPacket pkt = channel.getPacket(sourceId, pktId);
      if (pkt == null)
      {
        Log.warn("SharedSpace: missing packet " + pktId + " from " + sourceId + " on " + channel);
        continue;
      }
      int dataSize = pkt.data.available();
      try
      {
        // create shared object from packet data
        SharedObject object = new SharedObject(pkt);
        // If two added packets carry the same name, the one iterated later wins in result.
        pktNames.put(pktId, object.name);
        result.put(object.name, object.container);
      } catch (Exception e)
      {
        Log.error("SharedSpace: error processing packet[" + pktId + "] (" + dataSize + " bytes) from " + sourceId + " on " + channel+": "+e);
      }
    }
    return result;
  }

  private int _getSlotIdForName(String name)
  {
    int slotId;
    // Slot ids start at 1 and stay fixed per name for this instance, even across removal, so
    // re-setting a name reuses its slot.
    if (_mySlots.containsKey(name))
    {
      slotId = ((IntegerValue) _mySlots.get(name)).value;
    }
    else
    {
      slotId = _nextSlotId++;
      _mySlots.put(name, new IntegerValue(slotId));
    }
    return slotId;
  }

  /**
   * Listeners are notified only of activity on the given name
   */
  public void registerListener(String name, ISharedSpaceListener listener)
  {
    // Null listeners are ignored. A listener may be registered under several names, but only once
    // per name.
    if (listener != null)
    {
      Vector listeners = (Vector) _listeners.get(name);
      if (listeners == null)
      {
        listeners = new Vector();
        _listeners.put(name, listeners);
      }
      else if (listeners.contains(listener))
      {
        throw new IllegalArgumentException("registerListener(): listener already registered.");
      }
      listeners.addElement(listener);
    }
  }

  public void unregisterListener(String name, ISharedSpaceListener listener)
  {
    if (listener != null)
    {
      Vector listeners = (Vector) _listeners.get(name);
      if (listeners != null)
      {
        // Removing a listener that is not registered does nothing, and an emptied vector stays in
        // _listeners.
        listeners.removeElement(listener);
      }
    }
  }
  
  private void _makeChannel()
  {
    // Both callers, the first set and the E2EsecReady handler, pass through this check, so the
    // channels are subscribed at most once while _myChannel stays set.
    if (_myChannel == null)
    {
      Log.info("SharedSpace subscribing to channels " + _orgChannelNum+" and "+_attChannelNum);
      _orgChannel = _msession.subscribe(0, _orgChannelNum, MChannelParams.eShared);
      // This object listens on both channels, so epochs on either one reach handleEpoch.
      _orgChannel.subscribe(this);
      _attChannel = _msession.subscribe(0, _attChannelNum, MChannelParams.eShared);
      _attChannel.subscribe(this);
      
      _myChannel = _isAttendee ? _attChannel : _orgChannel;
    }
  }
  
  private class SessionHandler extends EventListener
  {
    public void handleEvent(Event event)
    {
      // Subscribes as soon as the session signals readiness, so remote objects can arrive before
      // this user sets any.
      _makeChannel();
    }
  }

}
