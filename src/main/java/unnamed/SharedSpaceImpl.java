/*
 * Implements a shared space over an organizer channel and an attendee channel. Both are listened
 * to when open, but objects are sent only on the channel chosen by this side's role. Sending puts
 * one compressed packet per object name into this side's working set and announces it with an
 * epoch. Receiving compares each source's epoch with that source's previous working set. Added
 * packets are decoded and packets that left are mapped back to object names. The listener registry
 * and both factories are static, so all instances share them. Listeners must register before
 * start5, and objects can be sent only after it.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class SharedSpaceImpl implements ChannelListener2, SharedSpace
	{
	/**
	 * Maps an object name to a Vector of its listeners. Because it is static, every
	 * SharedSpaceImpl instance notifies the same listeners.
	 */
	private static Hashtable listenersByName = new Hashtable();
	/**
	 * Static, and overwritten by each constructor, so the factories of the newest instance serve
	 * every instance.
	 */
	private static CompressorFactory compressorFactory = null;
	private static BuilderFactory xmlBuilderFactory = null;
	
	private Channel2 orgChannel;
	private Channel2 attChannel;
	/**
	 * The channel used for sending, chosen by role in start5; null means not started.
	 */
	private Channel2 activeChannel;
	
	private int orgChannelNum = 0;
	
	private int attChannelNum = 0;
	
	/**
	 * For each source stream id, maps packet id to the object name that packet carried. It is used
	 * to name an object once its packet leaves the source's working set.
	 */
	private IntKeyMap		pktNamesBySource = new IntKeyMap();
	
	/**
	 * For each source, the last working set seen, kept to compare against that source's next
	 * epoch.
	 */
	private IntKeyMap		epochBySource = new IntKeyMap();
	
	/**
	 * Packet ids this side currently announces; it holds at most one id per object name.
	 */
	private IntSet			sentSet = new IntSet();
	
	/**
	 * Maps an object name to an IntBox holding its current packet id in sentSet.
	 */
	private Hashtable		pktIdByName = new Hashtable();
	
	/**
	 * Maps an object name to its slot id, which is assigned once from nextSlotId and reused on
	 * later sends.
	 */
	private Hashtable		slotByName = new Hashtable();
	
	private int				nextSlotId = 1;
		
	private ChannelManager  session;
	
	private boolean iAmAttendee;
	
	public SharedSpaceImpl (ChannelManager session, int orgChannelNum, int attChannelNum, boolean iAmAttendee, CompressorFactory compressorFactory, BuilderFactory documentBuilderFactory)
		{
		// Only the channel for this side's role must be non-zero; the other may be 0 and is then
		// never opened.
		if (iAmAttendee) {
			if(attChannelNum == 0) {
				throw new IllegalArgumentException("No attendee channel specified");
			}
		} else {
			if(orgChannelNum == 0) {
				throw new IllegalArgumentException("No organizer channel specified");
			}
		}
		this.session = session;
		this.attChannelNum = attChannelNum;
		this.orgChannelNum = orgChannelNum;
		this.iAmAttendee = iAmAttendee;
		
		SharedSpaceImpl.compressorFactory = compressorFactory;
		SharedSpaceImpl.xmlBuilderFactory = documentBuilderFactory;
		}
	
	@Override
	public void start5 ()
		{
		if(orgChannelNum != 0) {
			orgChannel = session.openChannel(0, orgChannelNum, 3);
			orgChannel.setListener(this);
		}
		if(attChannelNum != 0) {
			attChannel = session.openChannel(0,attChannelNum, 3);
			attChannel.setListener(this);
		}
		
		// Both open channels deliver epochs, but sends go only to this side's channel.
		activeChannel = this.iAmAttendee ? attChannel : orgChannel;
		
		Log2.debug("SharedSpace.start() - subscribed to channel: {0} " + activeChannel.getChannelType());
		}
	
	@Override
	public boolean isStarted ()
		{
		return activeChannel != null;
		}
	
	@Override
	public void stop ()
		{
		// Cleared first so that isStarted turns false. After that, sendObject throws and listener
		// registration is allowed again.
		activeChannel = null;
		
		if (orgChannel != null)
			{
			orgChannel.clearListener();
			orgChannel = null;
			}
		
		if (attChannel != null)
			{
			attChannel.clearListener();
			attChannel = null;
			}
		}

	@Override
	public void sendObject (String name, XmlStruct container) throws IOException
		{
		if (container == null)
			{
			throw new IllegalArgumentException("container is null");
			}
		else
			{
			sendObjectInternal(name, container);
			}
		}


	@Override
	public void onChannelReady (Channel2 channel)
		{
		//Only send if we have a channel
		if (channel != null)
			{
			// When either channel becomes ready, every listener of every name gets onSpaceReset.
			notifySpaceReset();
			Log2.debug("SharedSpace::handleChannelEnable() channel: " + channel.getChannelType());
			}
		}

	
	@Override
	public void onChannelEpoch (Channel2 channel, Epoch epoch)
		{
		Log2.debug("SharedSpace::handleEpoch() channel: " + channel.getChannelType());
		
		if (epoch != null)
			{
			try
				{
				// Get the process that authored the packet.
				int source = epoch.getStreamId();
				IntKeyMap pktNames;
				
				// Looks up or creates the name map under the map's lock, so concurrent epochs from
				// one source share a single map.
				synchronized (pktNamesBySource)
				{
					pktNames = (IntKeyMap)pktNamesBySource.find(source);
					if (pktNames == null)
						{
						pktNamesBySource.store(source, new IntKeyMap());
						pktNames = (IntKeyMap)pktNamesBySource.find(source);
						}
				}
				
				IntSet currentSet;
				IntSet lastWorkingSet;
				
				synchronized (epochBySource)
					{
					if (epoch.workingSet != null)
						{
						currentSet = epoch.workingSet;
						}
					else
						{
						currentSet = new IntSet();
						}
					/*
					* Calculate the difference between the previously received epoch and this epoch.
					* - Find the last set received from this source.
					* - Find both the packets that were added (workingSet - lastSet) and the packets
					*   that were removed (lastSet - workingSet).
					*/
					lastWorkingSet = (IntSet)epochBySource.find(source);
					if (lastWorkingSet == null)
						{
						lastWorkingSet = new IntSet();
						}
					
					// The new set is stored before its packets are processed, so a failure below
					// still moves this source's baseline forward.
					epochBySource.store(source, currentSet);
					}
				
				// Packets in this epoch that were not in the previous one.
				IntSet addedSet = currentSet.difference(lastWorkingSet);
				
				// Packets in the previous epoch that are not in this one.
				// - any of these packets should be removed from the client.
				IntSet removedSet = lastWorkingSet.difference(currentSet);
				
				// Collect the added objects, handle removals, then notify the remaining additions.
				Hashtable addedContainers = collectAddedObjects (channel, source, addedSet, pktNames);
				handleRemovedObjects (source, removedSet, addedContainers, pktNames);
				notifyRemoteObjects (source, addedContainers);	
				}
			catch (Exception e)
				{
				Log3.log("SharedSpace.handleEpoch() channel: " + channel + " epoch: " + epoch, e);
				}
			}
		}
	
	private void sendObjectInternal (String name, XmlStruct container) throws IOException
		{
		if (!isStarted())
			{
			throw new IllegalStateException("SharedSpace not start()'ed. Name: " + name + " org channel:" + this.orgChannelNum);
			}
		
		// Drops this name's previous packet from sentSet so the epoch lists only the newest one.
		// Receivers then see the old id as removed and the new id as added.
		if (pktIdByName.containsKey(name))
			{
			IntBox oldPktId = (IntBox)pktIdByName.get(name);
			
			pktIdByName.remove(name);
			this.sentSet.remove(oldPktId.value);
			}
		
		Epoch epoch = activeChannel.newEpoch();
		epoch.workingSet = this.sentSet;
		
		Packet pkt = null;
		// sendObject already rejects null, so this branch always builds a packet.
		if (container != null)
			{	
			// getSlotId assigns the name's slot on its first send, and the session time becomes
			// the timestamp embedded in the payload.
			pkt = activeChannel.createPacket(epoch, SharedObjectPacket.buildPayload(name, getSlotId(name), session.getCurrentTime(), container, compressorFactory));
				
			// Remember the packet ID so it can be dropped from the sent set when the object is sent again.
			pktIdByName.put(name, new IntBox(pkt.getPacketId()));
			}
		
		// The epoch listing the new packet id goes out before the packet itself.
		activeChannel.sendEpoch(epoch);
		
		if(pkt != null) {
			activeChannel.sendPacket(pkt);
		}
		
		// Notify local listeners directly of the change.
		notifyLocalChanged(name, session.getLocalParticipantId(), container);
		}


	/**
	 * Reports each added object still left after removal handling as a remote change from its
	 * source.
	 */
	private void notifyRemoteObjects (int participantId, Hashtable addedContainers)
		{
		Enumeration keys = addedContainers.keys();
		while (keys.hasMoreElements())
			{
			String objName = (String)keys.nextElement();
			XmlStruct container = (XmlStruct)addedContainers.get(objName);
			
			notifyRemoteChanged(objName, participantId, container);
			}
		}
	
	private void notifyRemoteChanged (String objName, int participantId, XmlStruct container)
		{
		// Names with no registered listeners are ignored.
		if (listenersByName.containsKey(objName))
			{
			Vector vec = (Vector)listenersByName.get(objName);
			for (int i = 0; i < vec.size(); i++)
				{
				((SharedSpaceListener)vec.elementAt(i)).onRemoteObjectChanged(objName, participantId, container);
				}
			}
		}
	
	private void notifyLocalChanged (String objName, int participantId, XmlStruct container)
		{
		if (listenersByName.containsKey(objName))
			{
			Vector vec = (Vector)listenersByName.get(objName);
			for (int i = 0; i < vec.size(); i++)
				{
				((SharedSpaceListener)vec.elementAt(i)).onLocalObjectChanged(objName, participantId, container);
				}
			}
		}
	
	/**
	 * Static because it reads only the static registry; the same applies to notifySpaceReset.
	 */
	private static void notifyObjectRemoved (String objName, int participantId)
		{
		if (listenersByName.containsKey(objName))
			{
			Vector vec = (Vector)listenersByName.get(objName);
			for (int i = 0; i < vec.size(); i++)
				{
				((SharedSpaceListener)vec.elementAt(i)).onObjectRemoved(objName, participantId);
				}
			}
		}


	private static void notifySpaceReset ()
		{
		Enumeration keys = listenersByName.keys();
		while (keys.hasMoreElements())
			{
			String objName = (String)keys.nextElement();
			Vector vec = (Vector)listenersByName.get(objName);
			for (int i = 0; i < vec.size(); i++)
				{
				((SharedSpaceListener)vec.elementAt(i)).onSpaceReset();
				}
			}
		}
	
	/**
	 * Handles each packet id that left a source's working set. Ids with no recorded name are
	 * skipped. If the same name arrived in a new packet in this epoch, the change is a replacement
	 * and is reported through onLocalObjectChanged. Otherwise the object is reported removed.
	 * Example: packets 3 and 5 both carry "volume", with 3 removed and 5 added, so "volume" is
	 * taken out of addedContainers and reported once as a change.
	 */
	private void handleRemovedObjects (int source, IntSet removedSet, Hashtable addedContainers, IntKeyMap pktNames)
		{
		IntSet.IntIterator iter = removedSet.iterator();
		while (iter.hasNext())
			{
			int pktId = iter.next();
			String objName;
			
			//WARNING: THIS CODE ASSUMES THAT EACH PACKET THAT IS RECEIVED BY A CHANNEL IS PART OF AN OBJECT STREAM
			objName = (String)pktNames.find(pktId);
			if (objName == null)
				continue;
			
			// Forgets the id so the name map holds only packets still in the source's set.
			pktNames.removeKey(pktId);
			
			// Is this object in our added containers (i.e., still there).  If this is true remove it from added containers so it is not notified again
			XmlStruct container = (XmlStruct)addedContainers.get(objName);
			if (container != null)
				addedContainers.remove(objName);
			
			if (container == null)
				{
				notifyObjectRemoved(objName, source);
				}
			else
				{
				notifyLocalChanged(objName, source, container);
				}
			}
		}

	/**
	 * Decodes each added packet the channel returns and records its id-to-name mapping for later
	 * removal. It also builds a table of name to container, where a later packet with the same
	 * name overwrites an earlier one. Packets the channel does not return are skipped. A decode
	 * error is thrown out to onChannelEpoch, which logs it, and the rest of the epoch is dropped.
	 */
	private Hashtable collectAddedObjects (Channel2 srcChannel, int source, IntSet addedSet, IntKeyMap pktNames) throws IOException
		{
		Hashtable addedContainers = new Hashtable();
		
		IntSet.IntIterator iter = addedSet.iterator();
		while (iter.hasNext())
			{
			int pktId = iter.next();
			
			Packet pkt = srcChannel.getPacket2(source, pktId);
			if (pkt != null)
				{
				SharedObjectPacket sharedObject = new SharedObjectPacket(pkt, compressorFactory, xmlBuilderFactory);
				pktNames.store(pktId, sharedObject.name);
				addedContainers.put(sharedObject.name, sharedObject.container);
				}
			}
		
		return addedContainers;
		}

	/**
	 * Example: names "a" then "b" get slots 1 and 2, and sending "a" again keeps slot 1.
	 */
	private int getSlotId (String name)
		{	
		int slotId;
		if (!slotByName.containsKey(name))
			{
			slotId = nextSlotId++;
			slotByName.put(name, new IntBox(slotId));
			}
		else
			{
			slotId = ((IntBox)slotByName.get(name)).value;
			}
		return slotId;
		}
	
	@Override
	public void registerListener2 (String objName, SharedSpaceListener listener)
		{
		if (this.isStarted())
			{
			// Prevent listeners that register after channel start.  This could lead to missing an event.
			throw new IllegalStateException("You must register all listeners before start() so you don't miss any events.");
			} 
		
		if (listener == null)
			{
			throw new IllegalArgumentException("registerListener(): listener is null.");
			}
		else if (listenersByName.containsKey(objName))
			{
			Vector vec = (Vector)listenersByName.get(objName);
			
			// One listener may serve several names but appears only once per name.
			if (vec.contains(listener))
				{
				throw new IllegalArgumentException("registerListener(): listener already registered.");
				}
			else
				{
				vec.addElement(listener);
				}
			}
		else
			{
			Vector vec = new Vector();
			vec.addElement(listener);
			listenersByName.put(objName, vec);
			}
		}
	
	@Override
	public void unregisterListener (String objName, SharedSpaceListener listener)
		{
		// Unknown names and listeners are ignored, and a Vector emptied here stays in the
		// registry.
		if (listenersByName.containsKey(objName))
			{
			Vector vec = (Vector)listenersByName.get(objName);
			
			if (vec.contains(listener))
				{
				vec.removeElement(listener);
				}
			}
		//else just quietly fail
		}
	}
