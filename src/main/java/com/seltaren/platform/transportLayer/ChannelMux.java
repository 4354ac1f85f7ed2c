/*
 * Multiplexes many upper stacks over one lower stack, keyed by a ChannelUUId carried as an 8-byte
 * header on each packet. On push, the header is read off each packet, the packet goes into its
 * channel's push list, and then each non-empty list is handed to its upper stack. On pull, each
 * upper stack first fills its own pull list. Those lists are then drained round robin into the
 * outgoing list, with every packet getting its channel header prepended and each stack capped per
 * pass. Both paths share the channel map, which inbound event 4 replaces wholesale.
 */
package com.seltaren.platform.transportLayer;

import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.foundation.colException.COLException;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Enumeration;

public class ChannelMux extends AbstractAtomicStack {

    /**
     * Equals the two 4-byte ints that ChannelUUId writes.
     */
    public final static int headerLen = 8;

    private int _byteCountLimit = 1000; // Hard coded limits
    private int _packetCountLimit = 5;
    private ChuuMap _topStacks = new ChuuMap();

    private int _pullListsPending = 0;
    /**
     * A scratch key that each incoming header overwrites; it serves only for map lookups.
     */
    private ChannelUUId _chuu = new ChannelUUId();

    public ChannelMux(IStack parent) {
        super(headerLen, parent);
    }

    public IStack getTopStackUsingId(Object id) {
        TopStack top = (TopStack)_topStacks.getItem((ChannelUUId)id);
        // Returns null when no stack is registered for the id.
        return top != null ? top.stack : null;
    }

    public void setTopStackUsingId(IStack top, Object id) {

        ChannelUUId chuu = (ChannelUUId)id;
        _topStacks.put(chuu, new TopStack(top, chuu));
    }

    //-----------------------------------------------------------------
    // IStack interface

    public void handleInBound(int event) {
        // Reset the top stacks on event 4
        if (event == 4) {
            // Drops every registration, so push discards packets for those channels until stacks
            // register again.
            _topStacks = new ChuuMap();
        }
    }

    public void push(PacketList list) {

        if (list.getPacketCount() == 0) {
            return; // nothing to do
        }
        try {
            _sortPacketsToBuckets(list);
            _pushPackets();
        }
        catch (IOException exp) {
            Log.error("ChannelMux.push(): error. " + exp);
            throw new COLException(this, "push", exp);
        }
    }

    /**
     * Round robin through the multiplexed stacks until there are no
     * packets left or we have reached a limit.
     */
    public void pull(PacketList list) {
        try {
            _pullPackets();
            // _pullPackets runs only once, so later passes just drain what was already pulled. The
            // loop ends after a pass in which no stack hit a limit.
            do {
                _processOnce(list);
            }
            while (_pullListsPending != 0);
        }
        catch (IOException exp) {
            _raiseError("ChannelMux error pulling packets: " + exp);
        }
    }

    protected void _serializeHeader(DataOutput buffer, Object key) {
        try {
            ((ChannelUUId)key).serialize(buffer);
        }
        catch (IOException exp) {
            throw new COLException(this, "serializing header", exp);
        }
    }

    //-----------------------------------------------------------------
    // ChannelMux methods

    public void setRoundRobinLimits(int packets, int bytes) {

        _byteCountLimit = bytes;
        _packetCountLimit = packets;

    }

    //-----------------------------------------------------------------
    // private methods

    private void _sortPacketsToBuckets(PacketList list) throws IOException {

        Packet packet = null;

        // Pop up the packet stack one header at a time and distribute to
        // the push lists
        while ((packet = list.shift()) != null) {
            // The packet already shifted is dropped and the rest stay in list; whatever was sorted
            // so far is still pushed.
            if (packet.payload.available() < headerLen) {
                _raiseError("ChannelMux insufficient header length " + packet.payload.available());
                return;
            }
            _chuu.deserialize(packet.payload);
            TopStack top = (TopStack)_topStacks.getItem(_chuu);
            if (top == null) {
                // Presume the stack closed and just drop the packet
                Log.warn("ChannelMux.push(): non-existing " + _chuu);
                continue;
            }

            top.pushList.push(packet);
        }
    }

    private void _pushPackets() throws IOException {

        Enumeration iter = _topStacks.elements();

        while(iter.hasMoreElements()) {
            TopStack top = (TopStack)iter.nextElement();
            // Push to only stacks with packets ready
            if (top.pushList.getPacketCount() > 0) {
                top.stack.push(top.pushList);
            }
        }
    }

    private void _pullPackets() throws IOException {

        Enumeration iter = _topStacks.elements();

        while(iter.hasMoreElements()) {
            TopStack top = (TopStack)iter.nextElement();
            if (top.stack != null) {
                top.stack.pull(top.pullList);
            }
        }
    }

    private void _processOnce(PacketList list) {

        _pullListsPending = 0;

        Enumeration iter = _topStacks.elements();

        while(iter.hasMoreElements()) {
            TopStack top = (TopStack)iter.nextElement();
            _processStack(top, list);
        }
    }

    /**
     * Process one stack for this cycle.
     * Stop when no packets are left or a round robin limit is reached.
     */
    private void _processStack(TopStack top, PacketList list) {

        int packetCount = 0;
        int byteCount = 0;
        Packet packet = null;

        if (top != null) {
            while (top.pullList.getPacketCount() > 0) {
                packet = top.pullList.shift();
                packetCount++;
                if (packet.payload != null) {
                    // Only payload bytes count toward the byte limit, not headers.
                    byteCount += packet.payload.available();
                }
                // Needs at least 8 bytes of free space before the current header position, or
                // _appendHeader throws.
                _appendHeader(packet, top.chuu);
                list.push(packet);
                // The check comes after the packet is added, so one pass may go past the byte
                // limit by one packet. Example with limits 5 and 1000: 600-byte payloads stop
                // after the second packet (1200 bytes), and 100-byte payloads stop after the
                // fifth. Either way, this stack waits for the next pass.
                if (packetCount >= _packetCountLimit || byteCount >= _byteCountLimit) {
                    _pullListsPending++;
                    return;
                }
            }
        }
    }
}
