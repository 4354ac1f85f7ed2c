/*
 * Adds a reliability layer between the stack above and the stack below: each outgoing packet gets
 * a 4-byte header holding the peer's last received sequence (high 16 bits) and its own sequence
 * (low 16 bits). Sent packets are kept in _retransPackets until a received ack removes them, and
 * the send and receive SlidingWindows limit how many packets may be in flight or received before
 * an ack. push reads incoming headers and forwards in-order packets up, while pull fills outgoing
 * lists. Retransmit mode, entered by inbound event 1, makes pull resend the kept packets in
 * batches of at most _maxRetransmit until the queue is drained or acked.
 */
package com.seltaren.platform.transportLayer;

import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.foundation.colException.COLException;

import java.io.DataOutput;
import java.util.Vector;

/**
 * Retransmit stack class.
 * 
 */
public class RetransmitStack extends AbstractAtomicStack {
    public RetransmitStack(IStack bottomStack) {
        super(headerLen, bottomStack);
    }
    
    /**
     * Replaces both windows with fresh ones, so any window state built up before this call is
     * discarded.
     */
    public void configure(RetransmitOption retransmitOption) {
        _sendWindow = new SlidingWindow(retransmitOption.sendWindow);
        _recvWindow = new SlidingWindow(retransmitOption.ackWindow);
        _maxRetransmit = retransmitOption.maxRetransmit;
    }
    
    public void startRetransmit() {
        Log.debug("Entering Retransmit Mode");
        _isRetransmit = true;
        // Restarts resending from the oldest unacknowledged packet.
        _nextRetransId = 0;
        _raiseNotify();		
    }
    
    public void _stopRetransmit() {
        Log.debug("Exiting Retransmit Mode");
        _isRetransmit = false;
        _raiseNotify();
    }
    
    /**
     * Methods from IStack
     */
    /**
     * Process packet list pushed in from stack below.
     * 
     * @param pushList Packet list provided by lower layer.
     */
    public void push(PacketList pushList) {
        // Starting from ACK_ONLY_SEQ means the first packet's ack is processed unless it equals
        // 0xffff; later packets repeating the same ack are skipped.
        int lastAck = ACK_ONLY_SEQ;
        while (!pushList.empty()) {
            Packet p = pushList.shift();
            if (p == null) {
                continue;
            }
            int ack;
            int seq;
            try {
                ack = p.payload.readUnsignedShort();
                seq = p.payload.readUnsignedShort();
            } catch(Exception e) {
                _raiseError("RetransmitStack error reading header: " + e);
                return;
            }
            // ACK_ONLY_SEQ (0xffff) lies above the window's 0..32767 sequence space, so it never
            // collides with a real sequence.
            if ((seq != ACK_ONLY_SEQ) && _validateSeq(seq)) {
                _pushList.push(p);
            }
            if (ack != lastAck) {
                _processAck(ack);
                lastAck = ack;
            }
        }
        // Asks for a pull when queued data can now be sent or when the receive window is full and
        // the peer needs an ack.
        if ((!_pending.empty() && _sendWindow.canSlide()) ||
            !_recvWindow.canSlide()) {
            _raiseNotify();
        }
        if (!_pushList.empty()) {
            getTopStack().push(_pushList);
        }    	
    }

    /**
     * Fill the pullList with more packets as applicable.
     * 
     * @param pullList Packet list to be filled
     */
    public void pull(PacketList pullList) {
        // The newest in-order sequence received is piggybacked as the ack on everything sent.
        int ack = _recvWindow.getEnd();
        if (_isRetransmit) {
            _prepareRetransmitPackets(ack, pullList);
            if (!pullList.empty()) {
                // Moving the receive cursor records that this ack has been sent, which lets the
                // receive window slide again.
                _recvWindow.setCursor(ack);
            }
            return;
        }
        
        // With the send window full, nothing is sent unless an ack is owed because the receive
        // window is also full.
        if (!_sendWindow.canSlide() && _recvWindow.canSlide()) {
            Log.warn("pull: send window is full: " + _sendWindow);
            return;
        }

        _prepareSendPackets(ack, pullList);
        if (_sendWindow.canSlide()) {
            if (_pending.empty()) {
                getTopStack().pull(_pending);
            }
            // The second call sends whatever the top stack just supplied, if the window still has
            // room.
            _prepareSendPackets(ack, pullList);
        }
    	
        if (pullList.empty() && !_recvWindow.canSlide()) {
            // send Ack only if window is (almost) full.
            Packet ackpacket = new Packet(null);
            // Ack-only packets carry the current ack in the high half and ACK_ONLY_SEQ as the
            // sequence, so the receiver does not pass them up.
            _appendHeader(ackpacket, new Integer(ack << 16 | ACK_ONLY_SEQ));
            pullList.push(ackpacket);
        }

        if (!pullList.empty()) {
            _recvWindow.setCursor(ack);
        }
    }

    /**
     * Handle event dispatches.
     */
    public void handleInBound(int eventid) {
        if (eventid == 1) {
            this.startRetransmit();
        }
    }
    /**
     * Methods from AbstractAtomicStack
     */
    /**
     * Serialize the header
     * 
     * @param header The DataOutput instance to write to
     * @param headerVal Sequence
     */
    protected void _serializeHeader(DataOutput header, Object headerVal) {
        try {
            header.writeInt(((Integer) headerVal).intValue());
        } catch(Exception e) {
            throw new COLException(this, "Excpetion Serializing Header", e);
        }
    }

    /**
     * Private stuff
     */
    /**
     * Process acks and free packets.
     */
    private void _processAck(int ack) {
        // Acks outside the send window are ignored, leaving the retransmit queue unchanged.
        if (!_sendWindow.contains(ack)) {
            Log.warn("_processAck: out of range ACK "
                      + ack + ", send window: " + _sendWindow);
            return;
        }
        boolean ackFound = false;
        for (int i = _retransPackets.size() - 1; i >= 0; --i) {
            if (ackFound) {
                // clean up all lower sequenced packets
                _retransPackets.removeElementAt(0);
            } else {
                Packet p = (Packet)_retransPackets.elementAt(i);
                try {
                    // Reads the sequence bytes at the offset fixed by _validateHeaderPos.
                    int hi = (p.header.getAt(_headerPos + 2)) & 0xff;
                    int lo = (p.header.getAt(_headerPos + 3)) & 0xff;
                    ackFound = ((hi << 8 | lo) == ack);
                } catch (Exception e) {
                    throw new COLException(this, "Error Reading Sequence", e);
                }
            }
        }
        if (ackFound) {
            _retransPackets.removeElementAt(0);
        }
        // Indices into the queue shift after removals, so any retransmit batch restarts from the
        // new head.
        _nextRetransId = 0;
        _sendWindow.setCursor(ack);
        if (_isRetransmit && (_retransPackets.isEmpty())) {
            this._stopRetransmit();
        }
    }
    
    /**
     * Check seq is in expected range.
     * @return returns true if packet to be sent up the stack
     */
    private boolean _validateSeq(int seq) {
        int end = _recvWindow.getEnd();
        boolean packetToUpload = false;
        // Only the next expected sequence is accepted and slides the receive window. Example: end
        // 9 accepts 10; a duplicate 7 is dropped silently.
        if (SlidingWindow.increment(end) == seq) {
            _recvWindow.slide();
            packetToUpload = true;
        } else {
            // Sequences within one send-window capacity behind end count as duplicates; anything
            // else raises an error.
            int start = SlidingWindow.subtract(end,
                                               _sendWindow.getCapacity());
            if (!SlidingWindow.isInRange(seq, start, end)) {
                _raiseError("Received packet "
                            + seq + " out of range " + start + ".." + end);
            }
        }
        return packetToUpload;    	
    }
    
    /**
     * Resend packets
     */
    private void _prepareRetransmitPackets(int ack, PacketList pullList) {
        int numPackets = _retransPackets.size();
        // Example with _maxRetransmit 10 and 25 queued packets: successive pulls resend 0..9,
        // 10..19, then 20..24 and leave retransmit mode.
        int end = _nextRetransId + _maxRetransmit;
        if (numPackets < end) {
            end = numPackets;
        }
        Log.debug("Retransmit packets " + _nextRetransId +
                  " .. " + (end - 1) + " of " + numPackets);
        for (int i = _nextRetransId; i < end; ++i) {
            Packet p = (Packet)_retransPackets.elementAt(i);
            p.header.setPosition(_headerPos);
            try {
                // Only the ack half of the header is rewritten so a resent packet carries the
                // latest ack; the position is reset afterwards so the header is read from its
                // start.
                p.header.writeShort(ack);
            } catch (Exception e) {
                _raiseError("RetransmitStack: memory corruption: " + e);
                return;
            }
            p.header.setPosition(_headerPos);
            pullList.push(p);
        }
        _nextRetransId = end;
        if (end == _retransPackets.size()) {
            this._stopRetransmit();
        }
    }

    /**
     * Assign sequence number to the payload and prepare for
     * retransmission.
     */
    private void _prepareSendPackets(int ack, PacketList pullList) {
        while (_sendWindow.canSlide() && !_pending.empty()) {
            _sendWindow.slide();
            Packet p = _pending.shift();
            // The slide above advanced end, so each packet takes the next sequence, wrapping from
            // 32767 to 0.
            int seq = ack << 16 | _sendWindow.getEnd();
            _appendHeader(p, new Integer(seq));
            _validateHeaderPos(p);
            pullList.push(p);
            // Packets stay queued for resending until an ack covering their sequence arrives.
            _retransPackets.addElement(p);
        }
    }
    
    /**
     * Ensure that the header position in a packet is consistent with
     * other packets.
     */
    private void _validateHeaderPos(Packet p) {
        int pos = p.header.getPosition();
        // The first packet sets the offset; every later packet must match it because acks and
        // resends read and write header bytes there.
        if (_headerPos < 0) {
            _headerPos = pos;
        }
        if (_headerPos != pos) {
            throw new COLException(
                    this,
                    "Header position changed from "
                        + _headerPos
                        + " to "
                        + pos);
        }
    }
    
    /**
     * Negative until the first packet is sent.
     */
    private int _headerPos = -1;
    private SlidingWindow _sendWindow = new SlidingWindow(256);
    private SlidingWindow _recvWindow = new SlidingWindow(128);
    private int _maxRetransmit = 10;
    private boolean _isRetransmit = false;
    /**
     * Index into _retransPackets where the next retransmit batch starts.
     */
    private int _nextRetransId = 0;
    private Vector _retransPackets = new Vector();
    private PacketList _pending = new PacketList();
    private PacketList _pushList = new PacketList();
    
    public static final int headerLen = 4;
    public static final int ACK_ONLY_SEQ = 0xffff;

}
