package unnamed;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Enumeration;

// Multiplexes/demultiplexes channels to upper layer.
// ChannelMux uses the raw ChannelUUId as the header
// to multiplex from, so the ids have to be precise.
//
public class ChannelMultiplexer extends AbstractChannelHandler {

    /**
     * Maximum number of bytes to pull down at once from
     * each channel layer
     */
    private int maxBytes = 1000;
    /**
     * Maximum number of packets to pull down at once
     */
    private int maxCount = 5;
    /**
     * Channel entries by channel id
     */
    private ChannelTable channels = new ChannelTable();
    /**
     * Number of pending channels on current pull
     */
    private int pending = 0;
    /**
     * Reuse header to limit garbage
     */
    private ChannelId header = new ChannelId();

    /**
     * Construct a channel multiplexer.
     *
     * @param handler Upper channel handler
     */
    public ChannelMultiplexer(Stack2 handler) {
        // The 8-byte header is the ChannelId, written as group then id.
        super(8, handler);
    }

    // Take the raw uuid as the incoming demuxer.

    private ChannelId toChannelId(Object channel) {
        // Lookup relies on ChannelId equals and hashCode, so only ChannelId keys are accepted.
        if (!(channel instanceof ChannelId))
            throw new CryptoException(this, "channel id type is not ChannelUUId");
        return (ChannelId) channel;
    }

    // Deliver to the channel handler.

    @Override
    public void deliver(Stack2 handler, Object channel) {
        ChannelId channelUUId = toChannelId(channel);
        // Registering the same channel again replaces its entry.
        channels.put(channelUUId, new ChannelEntry(handler, channelUUId));
    }

    @Override
    public void onEvent(int event) {
        // Event 4 drops every registered channel. Other events are ignored.
        if (event == 4) {
            channels = new ChannelTable();
        }
    }

    @Override
    public void push(PacketQueue packetQueue) {
        if (packetQueue.size() != 0) {
            // Demultiplex stream to proper channel layer
            try {
                demux(packetQueue);
                flushOutbound();
            } catch (IOException ex) {
                Log2.error("ChannelMux.push(): error. " + ex);
                throw new CryptoException(this, "push", ex);
            }
        }
    }

    @Override
    public void pull(PacketQueue packetQueue) {
        try {
            resetInbound();
            // Repeats while any channel hit its count or byte cap. Each pass takes at most
            // maxCount packets, or about maxBytes, from each channel in turn, until no cap is hit.
            do {
                pullAll(packetQueue);
                // Loop until no more channels pending...
            } while (pending != 0);
        } catch (IOException ex) {
            Log2.error("ChannelMux.pull(): error. " + ex);
            // A failure while owners fill their queues is logged and a resume event raised. The
            // exception does not propagate.
            sendResume();
        }
    }

    @Override
    protected void writeHeader(DataOutput txbuf, Object structure) {
        try {
            ((ChannelId) structure).write(txbuf);
        } catch (IOException ex) {
            throw new CryptoException(this, "serializing header", ex);
        }
    }

    // Demultiplex incoming queue

    private void demux(PacketQueue queue) throws IOException {
        while (true) {
            Packet3 pkt = queue.poll();
            if (pkt == null) {
                break;
            }

            // Construct entry and prepare for lookup
            if (pkt.payload.remaining() < 8) {
                // Error formatting demux, reject it
                Log2.error("ChannelMux.push(): error reading ChannelMux header");
                // A packet shorter than the header stops demultiplexing, and the rest of the queue
                // is left unread. Push still flushes what was already sorted.
                sendResume();
                return;
            }

            // Reading moves past the header, so owners receive only the channel data. The shared
            // header is overwritten for every packet.
            header.read(pkt.payload);

            // Look-up on header.
            ChannelEntry e = (ChannelEntry) channels.get(header);

            // Found, forward to channel layer
            if (e != null) {
                e.inbound.add(pkt);
            } else {
                // Non-existing channel layer: warn and discard packet.
                Log2.warn("ChannelMux.push(): received packet for non-existing "
                        + header);
            }
        }
    }

    // Push each channel's pending inbound packets to its owner

    private void flushOutbound() throws IOException {
        Enumeration e = channels.values();
        while (e.hasMoreElements()) {
            ChannelEntry entry = (ChannelEntry) e.nextElement();
            if (entry.inbound.size() != 0) {
                entry.owner.push(entry.inbound);
            }
        }
    }

    // Let each owner fill its outbound queue

    private void resetInbound() throws IOException {
        int count = channels.size();
        Enumeration entryEnum = channels.values();

        // Iterates by count, so the table must not change size while owners pull.
        while (count > 0) {
            ChannelEntry e = (ChannelEntry) entryEnum.nextElement();
            if (e.owner != null) {
                e.owner.pull(e.outbound);
            }
            count--;
        }
    }

    // Pull all outbound connections

    private void pullAll(PacketQueue packetQueue) {
        ChannelEntry channel;
        pending = 0;
        Enumeration e = channels.values();
        while (e.hasMoreElements()) {
            channel = (ChannelEntry) e.nextElement();
            pullChannel(channel, packetQueue);

        }
    }

    // Pull down a set number of packets from each channel.

    private void pullChannel(ChannelEntry channel, PacketQueue queue) {
        int count = 0;
        if (channel != null) {
            int size = 0;
            while (channel.outbound.size() > 0) {
                Packet3 pkt = channel.outbound.poll();
                ++count;
                if (pkt.payload != null) {
                    // Size counts payload bytes before the header is added, and the cap is checked
                    // after adding. One pass can therefore exceed maxBytes by one packet.
                    size += pkt.payload.remaining();
                }
                writeWithHeader(pkt, channel.channel);
                queue.add(pkt);
                // Halt after maximum number to pull down
                if (count >= maxCount || size >= maxBytes) {
                    // A capped channel sets pending so pull makes another pass. For example, with
                    // maxCount 5 a channel holding 12 packets needs three passes.
                    pending += 1;
                    break;
                }
            }
        }
    }
}
