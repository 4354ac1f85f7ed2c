/*
 * Sets up and runs a private message link with one remote participant, built on a ChannelManager.
 * addListener opens a receive channel on the channel number the remote side asked for, with this
 * object as its listener. ensureChannels then opens a control channel and an epoch-based data
 * channel, and sends a request naming this object's own channel number. send stamps routing
 * members onto an XmlStruct and writes it to the data channel as a length-prefixed packet inside a
 * new epoch. Incoming epochs are read back the same way and passed to the SharedObjectListener
 * with their port.
 */
package unnamed;

import com.seltaren.foundation.utils.DataBuffer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

public class PeerChannel implements ChannelListener2, SharedObjectSender {

    private Channel2 controlChannel;
    private Channel2 dataChannel;
    private Channel2 channel;
    private SharedObjectSender.SharedObjectListener listener;
    /**
     * Used as the working set of every epoch sent by sendMessage2; nothing in this class adds ids
     * to it.
     */
    private IntSet ackSet = new IntSet(); //empty
    /**
     * Working set of the last non-empty epoch received; onChannelEpoch combines it with the next
     * one.
     */
    private IntSet receivedPids = new IntSet();

    private ChannelManager session;
    private int participantId;
    private int channelNum;
    private BuilderFactory documentBuilderFactory;

    public PeerChannel(ChannelManager session, int participant, int channelNum, BuilderFactory documentBuilderFactory) {
        this.session = session;
        this.participantId = participant;
        this.channelNum = channelNum;
        this.documentBuilderFactory = documentBuilderFactory;
    }

    /**
     * Detaches this object and drops each channel and the session; the channels themselves are not
     * closed here.
     */
    public void close() {
        if (channel != null) {
            channel.clearListener();
            channel = null;
        }

        if (controlChannel != null) {
            controlChannel.clearListener();
            controlChannel = null;
        }

        if (dataChannel != null) {
            dataChannel.clearListener();
            dataChannel = null;
        }

        session = null;
    }

    @Override
    public void send(String port, XmlStruct container) {
        ensureChannels();
        sendMessage2(port, container);
    }

    @Override
    public void addListener(int channelNum, SharedObjectListener listener) {
        // The listener is replaced on every call, and onChannelEpoch needs it to be set, because
        // it is called for every packet.
        this.listener = listener;

        // Only the first call opens the receive channel. Later calls keep the channel number from
        // that call and ignore the one passed in.
        if (channel == null) {
            channel = session.openChannel(participantId, channelNum, 1);
            channel.setListener(this);
        }
        
        ensureChannels();
    }

    @Override
    public void onChannelReady(Channel2 channel) {
    }

    /**
     * Each epoch's working set lists packet ids from the remote participant's stream; an empty or
     * missing set yields nothing.
     */
    @Override
    public void onChannelEpoch(Channel2 channel, Epoch epoch) {
        try {
            if(epoch.workingSet == null || epoch.workingSet.isEmpty() ) {
                return;
            }

            IntSet workingSet = epoch.workingSet;
            // The loop covers the union of the new working set and the previous one, and
            // receivedPids then holds only the new set.
            IntSet addedPkts = workingSet.union(receivedPids);
            receivedPids = workingSet;

            IntIterator iterator = addedPkts.iterator();
            while( iterator.hasNext() ) {
                int pid = iterator.next();
                Packet pkt = channel.getPacket2(participantId, pid);
                DataBuffer pktData = pkt.data;
                // Each packet is an int byte count followed by that many bytes of XML, the same
                // framing that sendMessage2 writes.
                int containerLen = pktData.readInt();
                XmlStruct container = new XmlStruct(documentBuilderFactory);
                byte[] rawContainer = readBlock(pktData, containerLen);
                container.parseXml(rawContainer);

                // The sender's id is read but not used. Only _partId and _port are removed, so
                // _msgType, _timestamp and _ackPids stay in the container handed on.
                container.getInt("_partId");
                container.removeMember("_partId");

                String port = container.getString("_port");
                container.removeMember("_port");

                listener.onObject(this.participantId, port, container);
            }
        } catch (Exception e) {
            // Any failure is logged, and the remaining packets of this epoch are skipped.
            Log3.log("channel " + channel.getChannelId() + ":" + channel.getChannelType() + " epoch stream " + epoch.getStreamId(),
                new CryptoException(this, "handleEpoch()", e));
        }
    }

    /**
     * Copies exactly length bytes in chunks of at most 8192. For example, 20000 is read as 8192,
     * 8192 and 3616, while 0 gives an empty array without reading, and a negative length is
     * rejected before any allocation.
     */
    private static byte[] readBlock(DataBuffer data, int length) throws IOException {
        if (length < 0) {
            throw new IOException("invalid block length " + length);
        }
        byte[] chunk = new byte[Math.min(length, 8192)];
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
        int remaining = length;
        while (remaining > 0) {
            int n = Math.min(remaining, chunk.length);
            data.readFully(chunk, 0, n);
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * A null dataChannel is the only test, so the control channel, the data channel and the single
     * request are set up together, once.
     */
    private void ensureChannels() {
        if(dataChannel == null) {
            openControlChannel();
            openDataChannel();
            sendRequest2();
        }
    }

    private void openControlChannel() {
        if(controlChannel == null) {
            // Channel 100, type 2, is the control channel that PeerManager.start listens on.
            controlChannel = session.openChannel(participantId, 100, 2);
            controlChannel.setListener((ChannelListener2)null);
        }
    }

    private void openDataChannel() {
        if(dataChannel == null) {
            IntSet acl = new IntSet();
            acl.add(participantId);

            // The ACL holds only the remote participant, so epochs on this channel are meant for
            // that peer alone.
            dataChannel = session.openChannelWithEpoch(channelNum, 1, acl);
            dataChannel.setListener((ChannelListener2)null);
        }
    }

    /**
     * Uses the same length-prefixed framing as data packets; the receiving PeerManager reads
     * sendChannel from it to pick its receive channel. Failures are rethrown as CryptoException.
     */
    private void sendRequest2() { //this is called to request the particular channel we're trying to talk on
        try {
            XmlStruct request = new XmlStruct(documentBuilderFactory);
            request.setInt("sendChannel", this.channelNum);

            DataBuffer dataBufferContainer = new DataBuffer();
            byte[] content = request.toBytes();
            dataBufferContainer.writeInt(content.length);
            dataBufferContainer.write(content);
            dataBufferContainer.setPosition(0);

            Vector payload = new Vector();
            payload.addElement(dataBufferContainer);
            controlChannel.sendPackets(payload);
        } catch (Exception e) {
            throw new CryptoException(this, "sendRequest()", e);
        }
    }

    /**
     * Adds the local participant id, the port, a "send" type, the session timestamp and an empty
     * _ackPids set to the caller's container, changing that container in place.
     */
    private void sendMessage2(String port, XmlStruct msgToSend) {
        try {
            msgToSend.setInt("_partId", this.session.getParticipantId());
            msgToSend.setString("_port", port);
            msgToSend.setString("_msgType", "send");

            msgToSend.setLong("_timestamp", this.session.currentTimestamp());
            msgToSend.setIntegerSet("_ackPids", new IntSet());
            
            DataBuffer payload = new DataBuffer();
            byte[] content = msgToSend.toBytes();
            payload.writeInt(content.length);
            payload.write(content);
            payload.setPosition(0);

            // The epoch carrying the packet's working set is sent before the packet.
            Epoch epoch = dataChannel.newEpoch();
            epoch.workingSet = ackSet;

            Packet pkt = dataChannel.createPacket(epoch, payload);

            dataChannel.sendEpoch(epoch);
            dataChannel.sendPacket(pkt);
        } catch (Exception e) {
            throw new CryptoException(this, "sendMessage() port " + port, e);
        }
    }
}
