/*
 * Routes named-port XML messages between the local participant and remote peers, with one
 * PeerChannel per remote participant, created on first use. start listens on control channel 100
 * for a peer's request, which names the channel that peer sends on. The matching PeerChannel is
 * then told to listen there and report back through onObject. onObject dispatches each received
 * container to the StreamListener registered for its port. deliver sends outgoing containers
 * through the same per-participant PeerChannel.
 */
package unnamed;

import com.seltaren.foundation.utils.DataBuffer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class PeerManager implements ChannelListener2, SharedObjectSender.SharedObjectListener, SharedObjectStream {

    private Channel2 channel;
    /**
     * Channel number given to the next peer created. Each new peer advances it by 5, so peers get
     * 1001, 1006, 1011 and so on.
     */
    private int nextChannelNum = 1000 + 1;
    private IntKeyMap peers = new IntKeyMap();
    /**
     * Maps port names to StreamListener. Hashtable also rejects a null port, throwing
     * NullPointerException.
     */
    private Hashtable listeners = new Hashtable();
    private ChannelManager session;
    private BuilderFactory documentBuilderFactory;

    public PeerManager(ChannelManager session, BuilderFactory documentBuilderFactory) {
        this.session = session;
        this.documentBuilderFactory = documentBuilderFactory;
    }

    /**
     * The listener is cleared and the session dropped before each peer is closed;
     * PeerChannel.close drops its own session reference as well.
     */
    @Override
    public void stop() {
        if (channel != null) {
            channel.clearListener();
            channel = null;
        }

        session = null;

        Enumeration enu = peers.keyList();
        while (enu.hasMoreElements()) {
            PeerChannel peer = (PeerChannel)peers.find((IntBox)enu.nextElement());
            peer.close();
        }
    }

    /**
     * Opens the control channel with a null ACL and registers this object, so requests from any
     * participant arrive in onChannelEpoch. This must run before requests can be received.
     */
    @Override
    public void start() {
        // Listen on the control channel for requests to open a peer channel.
        channel = session.openChannelWithEpoch(100, 2, (IntSet)null);
        channel.setListener(this);
    }

    /**
     * Each port takes exactly one non-null listener. A second registration throws instead of
     * replacing the first.
     */
    @Override
    public void addListener(String port, StreamListener listener) {
        if (listener == null) {
            throw new RuntimeException("Listener function for \"" + port
                    + "\" must not be null");
        }
        if (listeners.get(port) != null) {
            throw new RuntimeException("Listener for \"" + port + "\" already set");
        }
        listeners.put(port, listener);
    }

    @Override
    public void deliver(int participant, String port, XmlStruct container) {
        SharedObjectSender peer = getPeer(participant);
        peer.send(port, container);
    }

    //////////////////////////////////////////////////
    // Private Functions
    //////////////////////////////////////////////////
    private SharedObjectSender getPeer(int participant) {
        // Lazily creates and caches the peer. For example, the first unknown participant gets
        // channel 1001, and the counter moves to 1006.
        SharedObjectSender peer = (SharedObjectSender)peers.find(participant);

        if (peer == null) {
            peer = createPeer(participant);
            peers.store(participant, peer);
            nextChannelNum += 5;
        }

        return peer;
    }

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

    private PeerChannel createPeer(int participant) {
        PeerChannel channel = new PeerChannel(session, participant, nextChannelNum, documentBuilderFactory);

        return channel;
    }

    //////////////////////////////////////////////////
    // Channel Listener
    //////////////////////////////////////////////////
    @Override
    public void onChannelReady(Channel2 channel) {
    }

    // Receiving a request to open a peer
    @Override
    public void onChannelEpoch(Channel2 channel, Epoch epoch) {
        // The Error thrown for an empty working set is not an Exception, so the catch below does
        // not log it, and it reaches the caller.
        try {
            if(epoch.workingSet == null || epoch.workingSet.isEmpty() ) {
                throw new Error("unexpected: working set is null or empty");
            }
                        
            int source = epoch.getStreamId();
            // Only the first packet id of the working set is read as the request.
            int pktId = epoch.workingSet.first();
            
            Packet pkt = this.channel.getPacket2(source, pktId);
            DataBuffer pktData = pkt.data;
                    
                    int len = pktData.readInt();
                    XmlStruct container = new XmlStruct(this.documentBuilderFactory);
                    byte[] rawContainer = readBlock(pktData, len);
                    container.parseXml(rawContainer);
                    
                    int recvChannelNum = container.getInt("sendChannel");
                    // The request's sender becomes the peer, and the peer then listens on the
                    // channel number the sender asked for, reporting to this object.
                    SharedObjectSender peer = getPeer(source);
                    peer.addListener(recvChannelNum, this);
        } catch (Exception e) {            
            Log3.log("channel " + channel.getChannelId() + ":" + channel.getChannelType() + " epoch stream " + epoch.getStreamId(), 
                    new Exception("handleEpoch() (" + e.getMessage() + ")"));
        }
    }

    //////////////////////////////////////////////////
    // PeerConnection Listener
    //////////////////////////////////////////////////
    //called by PeerChannel to pass up received data objects
    @Override
    public void onObject(int participant, String port, XmlStruct container) {
        // A container for a port with no registered listener is logged and dropped.
        StreamListener listener = (StreamListener)listeners.get(port);

        if (listener == null) {
            Log2.error("No one listening for port " + port);
        } else {
            listener.onObject(participant, port, container);
        }
    }
}
