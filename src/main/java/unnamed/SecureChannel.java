/*
 * A channel variant that passes outgoing packets and epochs through a ChannelListener before
 * transmitting them, and asks that listener to accept incoming epochs. The mode derived from the
 * channel type is passed along with each packet call.
 */
package unnamed;

/**
 * A secure channel.
 */
public class SecureChannel extends ChannelImpl {

	private int mode = -1;
	private boolean checkEpochs = true;
	private ChannelListener securityPolicy;

	/**
	 * Create a secure channel.
	 * 
	 * @param type
	 *            Channel type.
	 * @param key
	 *            Unique channel identifier.
	 * @param owner
	 *            Security Policy.
	 * @param sc
	 *            Schedule container.
	 */
	public SecureChannel(int type, ChannelId key, ChannelListener owner, 
                       ScheduleContainer sc) {
		super(type, key, sc);
		this.securityPolicy = owner;
		// Type 2 gives mode 0 and type 3 gives mode 1, and both skip the check on epoch 0. Other
		// types keep mode -1 with checks on.
		switch (type) {
		case 2:
			this.mode = 0;
			this.checkEpochs = false;
			break;
		case 3:
			this.mode = 1;
			this.checkEpochs = false;
			break;
		}

	}

	@Override
	public Packet getPacket2(int epoch, int flags) {
		synchronized (this.lock) {
			Packet result = null;
			DataPacket packet = findPacket(epoch, flags);
			if (packet != null) {
				// Flag 256 marks a packet that has already been passed to onRequest, so each
				// packet is handled once even if it is fetched again.
				if (packet.flags != 256) {
					this.securityPolicy.onRequest(packet, this.mode);
					packet.flags = 256;
				}
				try {
					result = Packet.fromPacket(packet);
				} catch (Exception err) {
					throw new SetException(this, "Cannot get packet", err);
				}
			}
			return result;
		}
	}

	@Override
	public boolean sendEpoch(Epoch epoch) {
		synchronized (this.lock) {
			boolean result = false;
			// A negative id from nextEpochId means nothing is sent and false is returned.
			int nextNum = nextEpochId();
			if (nextNum >= 0) {
				Epoch2 epoch2 = epoch.toMessage(nextNum);
				this.securityPolicy.onMessage(this.channelKey, epoch2);
				result = transmitEpoch(epoch2);
			}
			return result;
		}
	}

	@Override
	public boolean sendPacket(Packet packet) {
		boolean result;
		synchronized (this.lock) {
			DataPacket dataPacket = packet.toPacket();
			this.securityPolicy.onChannelEvent(this.channelKey.id, dataPacket,
					this.mode);
			result = transmitPacket(dataPacket);
		}
		return result;
	}

	@Override
	protected Epoch toEpochHeader(Epoch2 epoch) {
		Epoch result = null;
		// With checks off, epoch 0 passes unchecked. Otherwise canHandle must accept the epoch, or
		// null is returned after logging.
		if ((!this.checkEpochs && epoch.epochNumber == 0)
				|| this.securityPolicy.canHandle(this.channelKey, epoch)) {
			result = Epoch.fromEpoch(epoch);
		} else {
			Log2.error("E2Esec: Epoch check-sum mismatch on " + this.channelKey);
		}
		return result;
	}

}
