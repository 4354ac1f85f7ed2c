/*
 * Binds a packet channel to a transport and moves epochs and packets between them under the
 * scheduler's lock. To send, createPacket adds transport-issued packet IDs to an epoch's working
 * set, sendEpoch sends that epoch, and sendPacket then sends each packet; sendPackets runs that
 * whole sequence. On receipt, onEpoch (registered with the transport in attach) caches the epoch's
 * packets and queues the epoch. refresh, dispatched on the scheduler, then hands queued epochs to
 * the listener, which can pull packets through getPacket2.
 */
package unnamed;

import com.seltaren.foundation.utils.DataBuffer;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A packet channel bound to a transport link.
 */
public class ChannelImpl implements Channel2, EpochListener, Refreshable {

	/**
	 * Set only by the constructor; attach's newChannelNumber changes channelKey.group instead,
	 * which is what getChannelId returns.
	 */
	protected int channelNumber;
	protected ChannelId channelKey;
	protected Object lock;
	protected ScheduleContainer scheduler;
	protected int epochCounter = 0;
	
	private UserPeerApi transport = null;
	private ChannelListener2 listener = null;
	private boolean started = false;
	private IntKeyMap incoming = new IntKeyMap();
	/**
	 * Maps a stream ID to an Epoch2 waiting for refresh, which delivers them all and then clears
	 * the map.
	 */
	private IntKeyMap epochs = new IntKeyMap();
	private CallbackTask epochTask;
	
	public ChannelImpl(int channelNumber, ChannelId channelKey,
			ScheduleContainer scheduler) {
		this.channelNumber = channelNumber;
		this.channelKey = channelKey;
		this.scheduler = scheduler;
		this.lock = this.scheduler.getLock();
		this.epochTask = new CallbackTask(this);
	}
	
	
	
	public int getChannelNumber()
	{
		return channelNumber;
	}
	
	public boolean isStarted()
	{
		return started;
	}
	
	/** Binds this channel to a transport. Returns false if one is already bound.
	 * A value of -1 keeps the current channel number or epoch counter.
	 */
	public boolean attach(UserPeerApi transport, int newChannelNumber, int newEpochCounter) {
		// The bound check comes first, so a false return leaves the key group and the epoch
		// counter unchanged.
		synchronized (lock) {
			if (this.transport != null) {
				return false;
			}
			if (newChannelNumber != -1) {
				this.channelKey.group = newChannelNumber;
			}
			if (newEpochCounter != -1) {
				this.epochCounter = newEpochCounter;
			}
			this.transport = transport;
			this.transport.setEpochListener(this.channelKey, this);
			return true;
		}
	}
	
	/** Marks the channel as started, once, and tells the listener it is ready.
	 */
	public void start() {
		synchronized (lock) {
			if (!started) {
				started = true;
				scheduleReady();
			}
		}
	}
	
	private void scheduleReady() {
		final ChannelImpl channel = this;
		CallbackTask callbackTask = new CallbackTask(new Refreshable() {
			@Override
			public void refresh() {
				// listener is read when the task runs, so whichever listener is set at that moment
				// gets onChannelReady, and none does if it was cleared meanwhile.
				if (listener != null) {
					listener.onChannelReady(channel);
				}
			}
		});
		scheduler.dispatchAll(callbackTask);
	}
	
	
	/** Unbinds the channel from its transport; no further epochs reach it.
	 */
	public void detach() {
		synchronized (lock) {
			if (transport != null) {
				transport.setEpochListener(channelKey, (EpochListener) null);
			}
			transport = null;
		}
	}
	
	@Override
	public String toString() {
		return channelKey.toString() + "," + channelNumber;
	}
	
	@Override
	public void setListener(ChannelListener2 listener) {
		synchronized (lock) {
			// Readiness is re-announced only on an actual change after start; setting the same
			// listener again fires nothing, and before start, start itself announces it.
			boolean changedListener = this.listener != listener;
			this.listener = listener;
			if (changedListener && started) {
				scheduleReady();
			}
		}
	}
	
	@Override
	public void clearListener() {
		synchronized (lock) {
			listener = null;
		}
	}
	
	@Override
	public int getChannelId() {
		synchronized (lock) {
			return channelKey.group;
		}
	}
	
	@Override
	public int getChannelType() {
		synchronized (lock) {
			return channelKey.id;
		}
	}
	
	/**
	 * Called from sendEpoch inside lock; returns -1 on an unbound channel, and sendEpoch treats
	 * any value not above 0 as failure.
	 */
	protected int nextEpochId() {
		int epochNumber;
		if (transport == null) {
			Log2.error("Generate epoch ID on inactive channel " + this.channelKey);
			epochNumber = -1;
		} else {
			epochNumber = transport.nextEpochId(this.channelKey);
		}
		return epochNumber;
	}
	
	protected boolean transmitEpoch(Epoch2 msgH) {
		boolean success = false;
		if (transport == null) {
			Log2.error("Send Epoch on inactive channel " + this.channelKey);
		} else {
			try {
				transport.sendEpoch2(msgH, channelKey);
				success = true;
			} catch (Exception e) {
				Log2.error("Error sending Epoch: " + e.toString());
			}
		}
		return success;
	}
	
	protected boolean transmitPacket(DataPacket packet) {
		boolean result = false;
		if (transport == null) {
			Log2.error("Send packet on inactive channel " + this.channelKey);
		} else {
			try {
				transport.sendPacket(packet, channelKey);
				result = true;
			} catch (Exception e) {
				Log2.error("Error sending packet: " + e.toString());
			}
		}
		return result;
	}

	@Override
	public Packet getPacket2(int streamId, int packetId) {
		Packet msg = null;
		
		synchronized (lock) {
			try {
				DataPacket packet = findPacket(streamId, packetId);
				if (packet != null) {
					// 256 marks a packet already rewritten by an earlier call, so the cached
					// packet is wrapped directly; any other nonzero flags give null.
					if (packet.flags == 256) {
						msg = Packet.fromPacket(packet);
					} else if (packet.flags != 0) {
						Log2.error("Encrypted packet unsupported.");
					} else {
						// Copy the remaining payload into a fresh buffer and mark the packet as 256
						DataBuffer nbuf = new DataBuffer(packet.payload.g());
						nbuf.a(0);
						try {
							nbuf.a(packet.payload);
						} catch (Exception e) {
							Log2.error("MChannel.getPacket() : Error removing header " + e);
							return msg;
						}
						// Writing back into the cached DataPacket makes the rewrite happen once;
						// later calls for the same IDs take the 256 branch.
						packet.payload = nbuf;
						packet.flags = 256;
						msg = Packet.fromPacket(packet);
					}
				}
			} catch (Exception e) {
				throw new CryptoException(this, "getPacket()", e);
			}
		}
		return msg;
	}

	protected DataPacket findPacket(int streamId, int packetId) {
		IntKeyMap ids = (IntKeyMap) incoming.find(streamId);
		return (ids == null) ? null : (DataPacket) ids.find(packetId);
	}

	
	
	public int nextPacketId() {
		synchronized (lock) {
			int packetNumber;
			if (transport == null) {
				Log2.error("Generate packet ID on inactive channel " + this.channelKey);
				packetNumber = -1;
			} else {
				packetNumber = transport.nextPacketId2(this.channelKey);
			}
			return packetNumber;
		}
	}
	
	@Override
	public Epoch newEpoch() {
		synchronized (lock) {
			return new Epoch(epochCounter);
		}
	}
	
	@Override
	public Packet createPacket(Epoch epoch, DataBuffer data) {
		synchronized (lock) {
			// A negative ID, such as -1 from an unbound channel, returns null and leaves the epoch
			// unchanged; nextPacketId's synchronized block reenters the same monitor.
			int packetId = nextPacketId();
			if (packetId < 0) {
				return null;
			}
			if (epoch.workingSet == null) {
				epoch.workingSet = new IntSet();
			}
			// The ID joins the working set first, so the header sent by sendEpoch names every
			// packet that follows; for example, epochCounter 5 and ID 12 yield stream 5, packet
			// 12, kind 0.
			epoch.workingSet.add(packetId);
			try {
				return new Packet(epochCounter, packetId, data);
			} catch (Exception e) {
				throw new CryptoException(this, "new MPacket()", e);
			}
		}
	}
	
	@Override
	public boolean sendEpoch(Epoch epoch) {
		synchronized (lock) {
			int epochNumber = nextEpochId();
			if (epochNumber > 0) {
				Epoch2 msg = epoch.toMessage(epochNumber);
				return transmitEpoch(msg);
			}
			return false;
		}
	}
	
	@Override
	public boolean sendPacket(Packet packet) {
		synchronized (lock) {
			return transmitPacket(packet.toPacket());
		}
	}
	
	@Override
	public boolean sendPackets(Vector packets) {
		synchronized (lock) {
			// All packets are created before the epoch is sent, so its working set lists every
			// one. A creation failure returns false with nothing sent, and a send failure stops
			// after the earlier packets went out. A null or empty vector still sends an epoch with
			// no working set.
			Epoch epoch = new Epoch(epochCounter);
			Vector mpkts = new Vector();
			if (packets != null && packets.size() > 0) {
				Enumeration blobs = packets.elements();
				while (blobs.hasMoreElements()) {
					Packet packet = createPacket(epoch, (DataBuffer) blobs.nextElement());
					if (packet == null) {
						return false;
					}
					mpkts.addElement(packet);
				}
			}
			if (sendEpoch(epoch)) {
				Enumeration e = mpkts.elements();
				while (e.hasMoreElements()) {
					if (!sendPacket((Packet) e.nextElement())) {
						return false;
					}
				}
				return true;
			}
			return false;
		}
	}
	
	protected Epoch toEpochHeader(Epoch2 epoch2) {
		Epoch epoch;
		// Any nonzero packedChannelIcv gives null, and refresh then skips that epoch.
		if (epoch2.packedChannelIcv != 0L) {
			Log2.error("MChannel " + channelKey + ": secured Epoch unsupported");
			epoch = null;
		} else {
			epoch = Epoch.fromEpoch(epoch2);
		}
		return epoch;
	}

	@Override
	public void onEpoch(Epoch2 epoch) {
		synchronized (lock) {
			// Epochs arriving with no listener or no transport are dropped, not queued.
			if (listener == null || transport == null) {
				return;
			}
			IntKeyMap ids = new IntKeyMap();
			incoming.store(epoch.streamId(), ids);
			// Packets are fetched from the transport now, under lock, so getPacket2 can serve them
			// later; IDs for which the transport returns null are left out.
			if (epoch.workingSet != null) {
				IntSet.IntIterator p = epoch.workingSet.iterator();
				while (p.hasNext()) {
					int packetId = p.next();
					DataPacket packet = transport.getPacket(channelKey, epoch.streamId(), packetId);
					if (packet != null) {
						ids.store(packetId, packet);
					}
				}
			}
			epochs.store(epoch.streamId(), epoch);
			// Dispatch is skipped while the task's state is 1; epochs stored meanwhile stay in the
			// epochs map for the next refresh.
			if (epochTask.getState() != 1) {
				scheduler.dispatchAll(epochTask);
			}
		}
	}

	@Override
	public void refresh() {
		synchronized (lock) {
			// onChannelEpoch runs under lock, so onEpoch calls wait until every queued epoch is
			// handled and the map is cleared, including epochs that toEpochHeader turned into
			// null.
			Enumeration headers = epochs.elementValues();
			while (headers.hasMoreElements()) {
				Epoch2 epoch2 = (Epoch2) headers.nextElement();
				Epoch epoch = toEpochHeader(epoch2);
				if (epoch != null && listener != null) {
					listener.onChannelEpoch(this, epoch);
				}
			}
			epochs.removeAll();
		}
	}

}
