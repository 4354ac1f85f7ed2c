/*
 * Publishes chat containers as packets on one shared session channel and turns packets newly
 * announced by other streams into listener callbacks. start subscribes to the channel and must run
 * before send, handleEpoch or deletePacket use it. send frames each container with a message
 * number and a byte length, sends an epoch carrying this side's working set, then sends the packet
 * and optionally schedules it for deletion. handleEpoch keeps the last working set seen for each
 * stream and reads only the packet ids added since then. dispose stops the deletion manager and
 * unsubscribes.
 */
package com.seltaren.sharedlib.chat;

import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.foundation.utils.DataBuffer;
import com.seltaren.foundation.utils.ECContainer;
import com.seltaren.foundation.utils.IntKeyedHashtable;
import com.seltaren.foundation.utils.IntegerSet;
import com.seltaren.platform.MCAPI.IChannelListener;
import com.seltaren.platform.MCAPI.IMChannel;
import com.seltaren.platform.MCAPI.IMSession;
import com.seltaren.platform.MCAPI.MChannelParams;
import com.seltaren.platform.MCAPI.MEpoch;
import com.seltaren.platform.MCAPI.MPacket;
import com.seltaren.sharedlib.shared.ExceptionLogger;
import com.seltaren.sharedlib.shared.IPacketDeletionMgr;
import com.seltaren.sharedlib.shared.PacketDeletionMgr;

/**
 * A chat channel: sends chat messages as packets on a session channel and
 * reports newly announced packets of other streams to a listener.
 */

public class ChatChannel implements IChatChannel, IChannelListener,
	IPacketDeletionMgr.Listener {
    
    /* Public methods */
    
	public ChatChannel(IMSession msession, int channelNumOffset, int pktDeleteInterval, 
		IChatChannel.Listener listener) {
        _msession = msession;
        _listenerRef =listener;
        channelNum = channelNumOffset;
        _pktDeleteInterval = pktDeleteInterval;
		
		// An interval of 0 disables deletion: no manager is created, and send and dispose skip it
		// because they test for null.
		if (_pktDeleteInterval != 0) {
			_packetDeleter = new PacketDeletionMgr();
		}
    }
    
    public void dispose() {
		if (_packetDeleter != null) {
			_packetDeleter.dispose();
			_packetDeleter = null;
		}
		
        // Does nothing before start or after an earlier dispose, since only start sets _channel
        // and this block clears it.
        if (_channel != null) {
            try {
                // The atomic epoch is sent only while the working set is non-empty; a failure is
                // logged so that unsubscribe still runs.
                if (!_myWorkingSet.isEmpty()) _channel.sendEpochAtomic(null);
            } catch (Exception e) {
                ExceptionLogger.log("dispose() sendEpoch error", e);
            }
            _channel.unsubscribe();
            _channel = null;
        }
    }
    
	public void start() {
		/* Start channel */
		_channel = _msession.subscribe(0, channelNum, MChannelParams.eShared);
		
		// Registers for epochs only when a listener exists, because handleEpoch passes every
		// decoded message to _listenerRef without a null check.
		if(null != _listenerRef) {
			_channel.subscribe(this);
		}
	}
    
    public void send(ECContainer message) {
        try {
			
			// Wire layout is [message number][length][serialized bytes]; for a 10-byte container,
			// start is 8 and end is 18, so the slot at offset 4 is patched to 10.
			DataBuffer data = new DataBuffer();
            
            /* Header: message number, then the byte length of the serialized container (4 bytes each). */
            data.writeInt(_nextSlot++);
            
            /* Serialize data */
            int bytePosition = data.getPosition();
            data.writeInt(0); // Reserve length bytes
            int start = data.getPosition();
            data.write(message.serializeToByteArray());
            int end = data.getPosition();
            // Goes back to the reserved slot to write the real length, then rewinds the buffer to
            // the frame start.
            data.setPosition(bytePosition);
            data.writeInt(end - start);
            data.setPosition(0);
            
            // Epoch:  my working set + ID
            MEpoch myEpoch = _channel.createEpoch();
            // The epoch holds the same IntegerSet object as _myWorkingSet, not a copy.
            myEpoch.working = _myWorkingSet;
            // Packet with my ID and serialized message
            MPacket sendPkt = _channel.createPacket(myEpoch, data);
            
            _channel.sendEpoch(myEpoch);
            _channel.sendPacket (sendPkt);
			
			if (_packetDeleter != null) {
				// Registers this packet id for deletion after _pktDeleteInterval, with this object
				// as the listener.
				_packetDeleter.addDeleter(sendPkt.getId(), this, _pktDeleteInterval);
			}
			
        } catch (Exception e) {
            // Any failure, including a NullPointerException when start has not run, is rethrown
            // unchecked with only the original message text attached.
            throw new RuntimeException(e.getMessage());
        }
		
    }
    
    public void handleChannelEnable(IMChannel ch) {
    }
    
    /* Implement callback function required 	*/
    /* to get notified of channels state events	*/
    public void handleEpoch(IMChannel ch, MEpoch epoch) {
        try {
            int stream = epoch.getStream();
            
            IntegerSet newSet;
            // A null working set counts as empty, so nothing is read from that epoch.
            if (epoch.working == null) newSet = new IntegerSet();
            else newSet = epoch.working;    
            IntegerSet oldSet = (IntegerSet)_participantWorkingSet.get(stream);
            if (oldSet == null) oldSet = new IntegerSet();
            // The new set is stored before the packets are read. A packet that throws is logged and
            // skipped, and the rest of this batch is still delivered.
            _participantWorkingSet.put(stream, newSet);
            // Only ids in the new set but not the old one are fetched: if a stream had {1,2} and
            // now announces {2,3}, only packet 3 is read.
            IntegerSet.Iterator iter = newSet.difference(oldSet).getIterator();
            while(iter.hasNext()) {
                int mid = iter.next();
                try {
                MPacket pkt = _channel.getPacket(stream,mid);
            
                DataBuffer dbuf = pkt.data;
            
                /* Read header. */
                if (dbuf.available() >= 4) {
                    // Reads and discards the 4-byte message number written by send; a shorter
                    // buffer goes straight to the length check.
                    dbuf.readInt(); // skip message number
                }
                            
                // A length field plus at least one byte must remain, so a frame whose container
                // serialized to zero bytes is never delivered.
                if (dbuf.available() > 4) {
                    int sz = dbuf.readInt();
                    // A negative length, or one larger than the bytes left, would break the array
                    // allocation or readFully, so the packet is logged and skipped.
                    if (sz < 0 || sz > dbuf.available()) {
                        Log.error("ChatChannel.handleEpoch(): invalid chat packet length " + sz + " on stream " + stream);
                        continue;
                    }
                    ECContainer m = new ECContainer();
                    byte[] buf = new byte[sz];
                    dbuf.readFully(buf, 0, sz);
                    m.unserializeFromByteArray(buf);
                
                    _listenerRef.onReceive(stream, ch.getNumber(), m);
                }
                } catch (Exception e) {
                    ExceptionLogger.log("handleEpoch() packet " + mid + " on stream " + stream, e);
                }
            }
        } catch (Exception e) {
            // Errors outside the per-packet loop are logged with the channel anchor, the channel
            // number and the stream, and are not rethrown.
            ExceptionLogger.log("channel " + ch.getAnchor() + ":" + ch.getNumber() + 
                " epoch stream " + epoch.getStream(), new Exception("handleEpoch() (" + e.getMessage() + ")"));
        }
    }
    
	public void send() {
	}
	
	public void deletePacket(int pktId) {
		// Delete packet from working set
		if(false == _myWorkingSet.remove(pktId)) {
			Log.error("ChatChannel.deletePacket(): Chat packet ID {0} not found on channel {1}" + pktId + _channel);
		} else {
			// Announce the reduced working set on the channel
			MEpoch epoch = _channel.createEpoch();
			epoch.working = _myWorkingSet;
			_channel.sendEpoch(epoch);
		}
	}
    
    /* Public data */
    public int channelNum;
        
    /* -- Package or private members -- */
    private IMSession _msession;
    private IChatChannel.Listener _listenerRef;
    private static int NETWORK_DELAY = 30000;
	private int _pktDeleteInterval;
	private PacketDeletionMgr _packetDeleter; 
    
    private IMChannel _channel;
    private IntegerSet _myWorkingSet; 
    private IntKeyedHashtable _participantWorkingSet;
    /**
     * Message numbers start at 1 and advance on every send call, even one that later fails.
     */
    private int _nextSlot = 1;
    private int _nextEpochId = 1;
    
    {
        _participantWorkingSet = new IntKeyedHashtable();
        _myWorkingSet = new IntegerSet();
    }
    
}
