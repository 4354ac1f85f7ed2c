package unnamed;

import com.seltaren.foundation.utils.DataBuffer;

import java.io.IOException;
import java.util.Vector;

/**
 * Sends chat containers as packets on one channel and passes each received container to the
 * listener. Sent packets can be scheduled for removal after pktDeleteInterval milliseconds.
 */
public class ChatChannel implements ChannelListener2,ChatEvents,PacketDeleteHandler.PacketDeleteListener
	{
	// Channel used to send and receive XML documents (containing chat messages).
	private Channel2 channel;
	
	private int startCounter = 1;
	
	private int messageSeq = 1;
	
	
	// The last working set received from each author.
	private IntKeyMap lastSetByAuthor = new IntKeyMap();
				
		
	// The epoch set that will be used for the next epoch that I send.
	private IntSet epochSet = new IntSet();
		
	private ChannelManager session;
	
	private ContainerListener listener;
	
	public int channelNum;
	
	private BuilderFactory xmlBuilderFactory;
	
	// How long to wait, in milliseconds, until deleting a packet.
	private int pktDeleteInterval;
	
	private PacketDeleteManager deleter;
	
	private static int DEFAULT_TIMEOUT_MS = 30000; //default 30 seconds
	
	
	public ChatChannel (
						ChannelManager session,
						int channelNum,
						int pktDeleteInterval,
						ContainerListener listener,
						BuilderFactory documentBuilderFactory
						)
		{
		this.session = session;
		this.listener = listener;
		this.channelNum = channelNum;
		this.xmlBuilderFactory = documentBuilderFactory;
		
		// A zero interval turns off scheduled deletion. The deleter then stays null, and every use
		// of it checks for null.
		this.pktDeleteInterval = pktDeleteInterval;
		if(pktDeleteInterval != 0) {
			deleter = new PacketDeleteManager();
		}
		}
	
	/**
	 * Deletion timers are disposed before the channel is released, because onDeleteTimeout sends
	 * on the channel.
	 */
	public void dispose2 ()
		{	
		// Remove all listeners. Dispose.
		if(deleter != null) {
			deleter.dispose();
			deleter = null;
		}
		
		if (channel != null)
			{
			// A failure here is only logged, so the listener is still cleared and the channel
			// dropped.
			try
				{
				if(!epochSet.isEmpty()) {
					channel.sendPackets((Vector<Packet>)null);
				}
				}
			catch (Exception e)
				{
				Log3.log("dispose() sendEpoch error", e);
				}
			channel.clearListener();
			channel = null;
			}
		}
	
	public void open() {
		channel = session.openChannel(0, channelNum, 3);
		
		// Without a container listener, received epochs have nowhere to go, so none are subscribed
		// to.
		if(listener != null) {
			channel.setListener(this);
		}
	}
	
	
	// Send a message by sending an epoch to the platform.
	public void send (XmlStruct container)
		{
		try
			{
			// Message sequence number.
			DataBuffer data = new DataBuffer();
			data.writeInt(messageSeq++);
			// The length is reserved and patched afterwards, because the payload size is only
			// known once it is written.
			int lenPos = data.getPosition(); //Remember length pos
			data.writeInt(0); //reserve length field
			int startPos = data.getPosition();
			data.write(container.toBytes());
			int endPos = data.getPosition();
			data.setPosition(lenPos);
			data.writeInt(endPos - startPos); //Write length of just the data
			//Reset position back to 0
			data.setPosition(0);
			
			// Set up the epoch with the current working set.
			Epoch epoch = channel.newEpoch();
			epoch.workingSet = epochSet;
			
			Packet pkt = channel.createPacket(epoch, data);
			
			//Send the epoch followed by the packet
			channel.sendEpoch(epoch);
			channel.sendPacket(pkt);
			
			if(deleter != null) {
				deleter.schedule(pkt.getPacketId(), this, pktDeleteInterval);
			}
			} catch(Exception e) {
				throw new RuntimeException(e.getMessage());
			}
		}
			
	
	// Handler for incoming channel enable.
	@Override
	public void onChannelReady(Channel2 channel) {
		// Do nothing.
	}

	
	/**
	* Update our local view of chat based on a new channel epoch.
	*/
	@Override
	public void onChannelEpoch(Channel2 channel, Epoch epoch) {
		try	{
			// Get the process that authored the packet.
			int author = epoch.getStreamId();
			IntSet currentSet;
			if(epoch.workingSet == null) {
				currentSet = new IntSet();
			} else {
				currentSet = epoch.workingSet;
			}
			
			/*
			* Calculate the difference between the previously received epoch and this epoch.
			* - Find the last set received from this author.
			* - Keep only the packets that are not already known.
			*/
			IntSet lastWorkingSet = (IntSet)(lastSetByAuthor).find(author);
			if(lastWorkingSet == null) {
				lastWorkingSet = new IntSet();
			}
			(lastSetByAuthor).store(author, currentSet);
			
			// Packets in this epoch that were not in the previous one.
			IntSet addedSet = currentSet.difference(lastWorkingSet);
		
			
			IntSet.IntIterator iterator = addedSet.iterator();
			while(iterator.hasNext()) {
				int pid = iterator.next();
				try {
				Packet pkt = this.channel.getPacket2(author, pid);
				
				DataBuffer pktData= pkt.data;
				
				// With fewer than 4 bytes left there is no sequence number to skip. A body needs
				// more than 4 bytes, for its length field plus data.
				if(pktData.remaining() >= 4) {
					pktData.readInt(); //skip message number
				}
				
				// Read the container carried by the packet.
				if(pktData.remaining() > 4) {
					int payloadSize = pktData.readInt();
					// The length must fit in the bytes left, so a bad value cannot over-read or
					// allocate a huge array.
					if(payloadSize < 0 || payloadSize > pktData.remaining()) {
						throw new IOException("Invalid payload size: " + payloadSize);
					}
					
					XmlStruct container = new XmlStruct(xmlBuilderFactory);
					byte[] rawContainer = new byte[payloadSize];
					pktData.readFully(rawContainer, 0, rawContainer.length);
					
					container.parseXml(rawContainer);
					
					listener.onContainer(author, channel.getChannelType(), container);
				}
				} catch (Exception e) {
					Log3.log("handleEpoch() packet " + pid + " on stream " + author, e);
				}
			}
		}
		catch (Exception e)
			{
			String prefix = "channel " + channel.getChannelId() + ":" + channel.getChannelType() + " epoch stream " + epoch.getStreamId();
			Exception e2 = new Exception("handleEpoch() (" + e.getMessage() + ")");
			Log3.log(prefix, e2);
			}
		}
	
	@Override
	public void onDeleteTimeout(int pktId) {
		// Clean up local epoch
		if(!epochSet.remove(pktId))
			{
			Log2.error("ChatChannel.deletePacket(): Chat packet ID {0} not found on channel {1}" + pktId + this.channel);
			}
		else
			{
			// Update the epoch to reflect this lack of packet.
			Epoch epoch = channel.newEpoch();
			epoch.workingSet = epochSet;
			channel.sendEpoch(epoch);
			}
	}

	}
