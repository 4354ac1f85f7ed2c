/*
 * Stand-in for the collaboration server that the conference protocol stack (com.seltaren.platform.*)
 * connects to; the real server can't be had. It is no rebuild of that server: it listens on
 * 127.0.0.1, answers the join handshake, keeps the transport protocol of each connection going
 * (framing, keep-alive, sequence numbers and acks), tells the endpoints of a meeting who is in it
 * (participant channel) and which channels are active (channel channel), answers their flow
 * requests (control channel), and hands on the epochs and packets that one endpoint sends on a
 * channel to the other endpoints of the meeting that asked for that channel's flow, replaying the
 * last epoch of each stream to late subscribers, and tells them when their session is shut down
 * (endSession, when the meeting is ended). It uses the project's own packet classes.
 * Two listeners take the same connections: a plain one (getPort) and a TLS one (getTlsPort), the one
 * that the app's MCSConnector reaches. The TLS listener shows the stand-in's own self-signed
 * certificate (CN and IP 127.0.0.1; key store collab.p12 beside this file, made with the JDK's
 * keytool), which the app's test trust store (res/raw/keystore_test) holds; it speaks what the JVM's
 * first TLS provider offers (in the Robolectric host, Conscrypt).
 */
package standin.collab;

import com.seltaren.foundation.utils.DataBuffer;
import com.seltaren.foundation.utils.IntegerSet;
import com.seltaren.platform.routingLayer.DeliveryProperties;
import com.seltaren.platform.routingLayer.Epoch;
import com.seltaren.platform.routingLayer.EpochMessage;
import com.seltaren.platform.routingLayer.EpochPacket;
import com.seltaren.platform.sessionLayer.ChannelElement;
import com.seltaren.platform.sessionLayer.GroupElement;
import com.seltaren.platform.sessionLayer.P2PChannelElement;
import com.seltaren.platform.sessionLayer.ParticipantElement;
import com.seltaren.platform.sessionLayer.SessionElement;
import com.seltaren.platform.transportLayer.ChannelUUId;
import com.seltaren.platform.transportLayer.ConnectRequest;
import com.seltaren.platform.transportLayer.ConnectResponse;
import com.seltaren.platform.transportLayer.JoinHandler;
import com.seltaren.platform.transportLayer.KeepAliveStack;
import com.seltaren.platform.transportLayer.RetransmitStack;
import com.seltaren.platform.transportLayer.SlidingWindow;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CollabServer implements Closeable {
    /** The id this server has in the server list the client is given. */
    public static final int SERVER_ID = 1;
    /** Channel numbers of the session state the client listens to. */
    static final int SESSION = 921, PARTICIPANTS = 923, PARTICIPANT_REQUESTS = 943, GROUPS = 924, GROUP_REQUESTS = 944, CHANNELS = 925;
    /** The groups of the presenter and of the keeper of the meeting's end-to-end salt. */
    static final int PRESENTER_GROUP = 5, KEY_GROUP = 6;
    static final int CONTROL = ConnectRequest.controlChannelNumber;

    /** The TLS listener's key and certificate, found from the project's root. */
    static final String KEY_STORE = "stubs/standin/collab/collab.p12";
    static final char[] KEY_STORE_PASSWORD = "standin-collab".toCharArray();

    private final ServerSocket _listener;
    private final ServerSocket _tlsListener;
    private final Map<Long, Meeting> _meetings = new HashMap<Long, Meeting>();
    private int _nextPid = 100001;
    private volatile boolean _closed = false;

    /** Starts listening on 127.0.0.1 at two ephemeral ports, plain and TLS. */
    public CollabServer() throws IOException {
        _listener = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        _tlsListener = _tlsContext().getServerSocketFactory().createServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        for (final ServerSocket listener : new ServerSocket[] { _listener, _tlsListener }) {
            Thread t = new Thread(new Runnable() {
                public void run() { _accept(listener); }
            }, "standin-collab");
            t.setDaemon(true);
            t.start();
        }
    }

    private static SSLContext _tlsContext() throws IOException {
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, KEY_STORE_PASSWORD);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, KEY_STORE_PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException("TLS listener: " + e, e);
        }
    }

    /** Runs the stand-in until the process ends, printing where it listens. */
    public static void main(String[] args) throws Exception {
        CollabServer server = new CollabServer();
        System.out.println("collaboration stand-in on " + server.getAddress() + ":" + server.getPort()
            + ", TLS on port " + server.getTlsPort() + " (server id " + SERVER_ID + ")");
        Thread.currentThread().join();
    }

    public String getAddress() {
        return "127.0.0.1";
    }

    public int getPort() {
        return _listener.getLocalPort();
    }

    public int getTlsPort() {
        return _tlsListener.getLocalPort();
    }

    public void close() {
        _closed = true;
        try { _listener.close(); } catch (IOException e) { }
        try { _tlsListener.close(); } catch (IOException e) { }
        synchronized (this) {
            for (Meeting m : _meetings.values())
                for (Connection c : new ArrayList<Connection>(m.connections)) c.close();
        }
    }

    /**
     * Shuts a session down, as the server does when its meeting is ended: each endpoint in it is
     * told on the session channel that the session has shut down.
     */
    public synchronized void endSession(long sessionId) {
        Meeting m = _meetings.remove(sessionId);
        if (m == null)
            return;
        SessionElement el = new SessionElement();
        el.sid = sessionId;
        el.type = SessionElement.eUser;
        el.state = SessionElement.eShutDown;
        el.endReason = SessionElement.eEndShutDown;
        for (Connection c : m.connections)
            c._sendElements(new ChannelUUId(SERVER_ID, SESSION), c._cpv > 17 ? 3 : 1, new Object[] { el });
    }

    private void _accept(ServerSocket listener) {
        while (!_closed) {
            try {
                final Connection c = new Connection(listener.accept());
                Thread t = new Thread(new Runnable() {
                    public void run() { c.run(); }
                }, "standin-collab-connection");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** The last epoch of one stream of a channel and the packets it keeps alive. */
    static class StreamState {
        byte[] epoch;
        IntegerSet alive;
        final Map<Integer, byte[]> packets = new LinkedHashMap<Integer, byte[]>();
    }

    static class Meeting {
        final List<Connection> connections = new ArrayList<Connection>();
        final Map<Integer, ParticipantElement> participants = new LinkedHashMap<Integer, ParticipantElement>();
        final Map<ChannelUUId, DeliveryProperties> advertised = new LinkedHashMap<ChannelUUId, DeliveryProperties>();
        final Map<Integer, GroupElement> groups = new LinkedHashMap<Integer, GroupElement>();
        final Map<ChannelUUId, Map<Integer, StreamState>> streams = new HashMap<ChannelUUId, Map<Integer, StreamState>>();
    }

    class Connection {
        private final Socket _socket;
        private final DataInputStream _in;
        private final OutputStream _out;
        private Meeting _meeting;
        private int _pid;
        private int _cpv;
        private int _sendSeq = 0;     // last sequence sent
        private int _recvSeq = 0;     // last in-order sequence received
        private boolean _ackDue = false;
        private boolean _controlAnswered = false;
        private int _nextId = 1;      // epoch and packet ids of what this server authors
        private final Set<ChannelUUId> _flows = new HashSet<ChannelUUId>();

        Connection(Socket socket) throws IOException {
            _socket = socket;
            _socket.setTcpNoDelay(true);
            _in = new DataInputStream(socket.getInputStream());
            _out = socket.getOutputStream();
        }

        void run() {
            try {
                if (!_join())
                    return;
                while (true) {
                    int size = _in.readInt();
                    byte[] frame = new byte[size - 4];
                    _in.readFully(frame);
                    _handleFrame(frame);
                    if (_in.available() == 0)
                        _sendAckIfDue();
                }
            } catch (Exception e) {
                // connection gone
            } finally {
                close();
                _left();
            }
        }

        void close() {
            try { _socket.close(); } catch (IOException e) { }
        }

        // ------------------------------------------------------------ join handshake

        private boolean _join() throws Exception {
            byte[] signature = new byte[JoinHandler.JOIN_SIGNATURE.length];
            _in.readFully(signature);
            int length = _in.readUnsignedShort();
            byte[] body = new byte[length - ConnectRequest.LENGTH_SIZE];
            _in.readFully(body);
            DataBuffer in = new DataBuffer();
            in.writeShort(length);
            in.write(body);
            in.rewind();
            ConnectRequest req = new ConnectRequest();
            req.deserialize(in);

            ConnectResponse resp = new ConnectResponse();
            resp.protoVersion = req.protoVersion;
            resp.type = req.type;
            resp.serverId = req.serverId;
            resp.serverTime = System.currentTimeMillis();
            resp.chuu = new ChannelUUId(SERVER_ID, CONTROL);
            resp.cookie = new byte[16];
            new Random().nextBytes(resp.cookie);
            boolean ok = req.type == ConnectRequest.eJoin && req.serverId == SERVER_ID
                && req.protoVersion >= ConnectRequest.minCommProtoVersion
                && req.protoVersion <= ConnectRequest.maxCommProtoVersion;
            resp.resultCode = ok ? ConnectResponse.eNoError
                : (req.type == ConnectRequest.eJoin ? ConnectResponse.eBadProtocol : ConnectResponse.eNotFound);
            synchronized (CollabServer.this) {
                if (ok) {
                    _cpv = req.protoVersion;
                    _pid = _nextPid++;
                    resp.partId = _pid;
                    _meeting = _meetings.get(req.sessionId);
                    if (_meeting == null) {
                        _meeting = new Meeting();
                        _meetings.put(req.sessionId, _meeting);
                    }
                }
                DataBuffer out = new DataBuffer();
                out.write(JoinHandler.JOIN_SIGNATURE);
                resp.serialize(out);
                _write(out.toByteArray());
                if (!ok)
                    return false;
                ParticipantElement me = new ParticipantElement();
                me.pid = _pid;
                me.entity = req.entity;
                me.role = req.role;
                me.state = ParticipantElement.eActive;
                me.joinTime = (int) (resp.serverTime / 1000);
                _meeting.participants.put(_pid, me);
                _meeting.connections.add(this);
                for (Map.Entry<ChannelUUId, DeliveryProperties> e : _meeting.advertised.entrySet())
                    _sendElements(new ChannelUUId(SERVER_ID, CHANNELS), 1, new Object[] { new ChannelElement(e.getKey(), e.getValue(), null, null) });
                _broadcastParticipants();
                // The first organizer presents and keeps the salt of the meeting.
                if (req.role == ParticipantElement.eSuperuser && _meeting.groups.isEmpty()) {
                    for (int id : new int[] { PRESENTER_GROUP, KEY_GROUP }) {
                        GroupElement group = new GroupElement();
                        group.id = id;
                        group.setMembers(SERVER_ID, new IntegerSet(new int[] { _pid }));
                        _meeting.groups.put(id, group);
                        for (Connection c : _meeting.connections)
                            c._sendElements(new ChannelUUId(SERVER_ID, GROUPS), 1, new Object[] { group });
                    }
                } else if (!_meeting.groups.isEmpty()) {
                    _sendElements(new ChannelUUId(SERVER_ID, GROUPS), 1, _meeting.groups.values().toArray());
                }
            }
            return true;
        }

        private void _left() {
            synchronized (CollabServer.this) {
                if (_meeting == null || !_meeting.connections.remove(this))
                    return;
                ParticipantElement me = _meeting.participants.get(_pid);
                me.state = ParticipantElement.eGone;
                me.leaveTime = (int) (System.currentTimeMillis() / 1000);
                _broadcastParticipants();
            }
        }

        // ------------------------------------------------------------ transport

        private void _handleFrame(byte[] frame) throws Exception {
            // frame: header length, keep-alive id, then ack and sequence, channel id and message
            if ((frame[1] & 0xff) == KeepAliveStack.PROTOCOL_ID) {
                _write(new byte[] { 0, 0, 0, 6, 1, (byte) KeepAliveStack.PROTOCOL_ID });
                return;
            }
            DataBuffer in = new DataBuffer();
            in.write(frame);
            in.setPosition(2);
            in.readUnsignedShort(); // ack: everything this server sends arrives over TCP
            int seq = in.readUnsignedShort();
            if (seq == RetransmitStack.ACK_ONLY_SEQ)
                return;
            if (seq != SlidingWindow.increment(_recvSeq))
                return; // a repeat
            _recvSeq = seq;
            _ackDue = true;
            ChannelUUId chuu = new ChannelUUId();
            chuu.deserialize(in);
            byte[] message = new byte[in.available()];
            in.readFully(message);
            synchronized (CollabServer.this) {
                _handleMessage(chuu, message);
            }
        }

        private synchronized void _sendAckIfDue() throws IOException {
            if (!_ackDue)
                return;
            _ackDue = false;
            DataOutputStream frame = _frame(10, 5);
            frame.writeShort(_recvSeq);
            frame.writeShort(RetransmitStack.ACK_ONLY_SEQ);
        }

        /** Sends one channel message with the next sequence number and the current ack. */
        synchronized void send(ChannelUUId chuu, byte[] message) {
            try {
                _sendSeq = SlidingWindow.increment(_sendSeq);
                _ackDue = false;
                DataOutputStream frame = _frame(18 + message.length, 13);
                frame.writeShort(_recvSeq);
                frame.writeShort(_sendSeq);
                frame.writeInt(chuu.anchor);
                frame.writeInt(chuu.number);
                frame.write(message);
                frame.flush();
            } catch (IOException e) {
                close();
            }
        }

        /** Starts a frame of the given size: size, header length and the data keep-alive id. */
        private DataOutputStream _frame(int size, int headerLength) throws IOException {
            DataOutputStream frame = new DataOutputStream(_out);
            frame.writeInt(size);
            frame.writeByte(headerLength);
            frame.writeByte(0);
            return frame;
        }

        private synchronized void _write(byte[] data) throws IOException {
            _out.write(data);
        }

        // ------------------------------------------------------------ session

        private void _handleMessage(ChannelUUId chuu, byte[] message) throws Exception {
            DataBuffer in = new DataBuffer();
            in.write(message);
            in.rewind();
            EpochMessage m = EpochMessage.createMessage(in);
            if (chuu.anchor == _pid && chuu.number == CONTROL) {
                if (m instanceof EpochPacket)
                    _handleFlows(_elements((EpochPacket) m, CONTROL));
                return;
            }
            if (chuu.anchor == _pid && chuu.number == PARTICIPANT_REQUESTS) {
                if (m instanceof EpochPacket)
                    _handleParticipantRequests(_elements((EpochPacket) m, PARTICIPANT_REQUESTS));
                return;
            }
            if (chuu.anchor == _pid && chuu.number == GROUP_REQUESTS) {
                if (m instanceof EpochPacket) {
                    for (Object o : _elements((EpochPacket) m, GROUP_REQUESTS)) {
                        GroupElement group = (GroupElement) o;
                        _meeting.groups.put(group.id, group);
                        for (Connection c : _meeting.connections)
                            c._sendElements(new ChannelUUId(SERVER_ID, GROUPS), 1, new Object[] { group });
                    }
                }
                return;
            }
            if (chuu.anchor == SERVER_ID)
                return; // heartbeats and the other fan-in state channels need no answer
            _keep(chuu, m, message);
            for (Connection c : _meeting.connections)
                if (c != this && c._flows.contains(chuu))
                    c.send(chuu, message);
        }

        /** Reads the header of a state packet (version, element id, count) and the elements of the channel. */
        private List<Object> _elements(EpochPacket packet, int channel) throws Exception {
            DataBuffer data = packet.payload;
            List<Object> result = new ArrayList<Object>();
            int cpv = data.readUnsignedShort();
            int scheme = data.readUnsignedShort();
            int count = data.readUnsignedShort();
            for (int i = 0; i < count; i++) {
                if (channel == CONTROL)
                    result.add(P2PChannelElement.create(cpv, data));
                else if (channel == GROUP_REQUESTS)
                    result.add(GroupElement.create(cpv, data));
                else
                    result.add(ParticipantElement.create(cpv, data, scheme));
            }
            return result;
        }

        private void _handleFlows(List<Object> elements) {
            List<Object> replies = new ArrayList<Object>();
            for (Object o : elements) {
                P2PChannelElement el = (P2PChannelElement) o;
                ChannelUUId chuu = el.getChuu();
                if (chuu.number == CONTROL)
                    continue; // the control channels themselves
                if (el.isAdvertised() && (chuu.anchor == _pid || chuu.anchor == CONTROL)
                    && !_meeting.advertised.containsKey(chuu)) {
                    _meeting.advertised.put(chuu, el.getProperties());
                    for (Connection c : _meeting.connections)
                        c._sendElements(new ChannelUUId(SERVER_ID, CHANNELS), 1,
                            new Object[] { new ChannelElement(chuu, el.getProperties(), null, null) });
                }
                if (_flows.add(chuu))
                    _replay(chuu);
                if (el.isRequest()) {
                    el.makeRequest(false);
                    replies.add(el);
                }
            }
            if (!replies.isEmpty() || !_controlAnswered) {
                _controlAnswered = true;
                _sendElements(new ChannelUUId(SERVER_ID, CONTROL), 3, replies.toArray());
            }
        }

        private void _handleParticipantRequests(List<Object> elements) {
            for (Object o : elements) {
                ParticipantElement el = (ParticipantElement) o;
                if (el.pid == _pid && el.state == ParticipantElement.eLeaving) {
                    _left();
                    close();
                    return;
                }
                ParticipantElement target = _meeting.participants.get(el.pid);
                if (target == null)
                    continue;
                if (el.dismissal == ParticipantElement.eDismiss) {
                    for (Connection c : _meeting.connections)
                        if (c._pid == el.pid) c.close();
                } else if (el.role != 0) {
                    target.role = el.role;
                    _broadcastParticipants();
                }
            }
        }

        /** Keeps the last epoch of each stream and the packets alive in it, for late subscribers. */
        private void _keep(ChannelUUId chuu, EpochMessage m, byte[] message) {
            Map<Integer, StreamState> streams = _meeting.streams.get(chuu);
            if (streams == null) {
                streams = new HashMap<Integer, StreamState>();
                _meeting.streams.put(new ChannelUUId(chuu), streams);
            }
            StreamState s = streams.get(m.getStreamId());
            if (s == null) {
                s = new StreamState();
                streams.put(m.getStreamId(), s);
            }
            if (m instanceof Epoch) {
                s.epoch = message;
                s.alive = ((Epoch) m).getAlive();
                s.packets.keySet().retainAll(_members(s.alive));
            } else if (m instanceof EpochPacket) {
                s.packets.put(m.getID(), message);
            }
        }

        private void _replay(ChannelUUId chuu) {
            Map<Integer, StreamState> streams = _meeting.streams.get(chuu);
            if (streams == null)
                return;
            for (StreamState s : streams.values()) {
                if (s.epoch == null)
                    continue;
                send(chuu, s.epoch);
                for (byte[] packet : s.packets.values())
                    send(chuu, packet);
            }
        }

        private Set<Integer> _members(IntegerSet set) {
            Set<Integer> result = new HashSet<Integer>();
            if (set != null)
                for (int id : set.toArray(false))
                    result.add(id);
            return result;
        }

        private void _broadcastParticipants() {
            Object[] all = _meeting.participants.values().toArray();
            for (Connection c : _meeting.connections)
                c._sendElements(new ChannelUUId(SERVER_ID, PARTICIPANTS), c._cpv > 17 ? 3 : 1, all);
        }

        /**
         * Sends one epoch authored by this server on a state channel, with one packet that holds
         * the elements, or with none when there are no elements.
         */
        void _sendElements(ChannelUUId chuu, int scheme, Object[] elements) {
            try {
                Epoch epoch = new Epoch(_nextId++, SERVER_ID);
                EpochPacket packet = null;
                if (elements.length > 0) {
                    packet = new EpochPacket(_nextId++, SERVER_ID);
                    DataBuffer data = new DataBuffer();
                    data.writeShort(_cpv);
                    data.writeShort(scheme);
                    data.writeShort(elements.length);
                    for (Object el : elements) {
                        if (el instanceof ParticipantElement)
                            ((ParticipantElement) el).serialize(_cpv, data, scheme);
                        else if (el instanceof GroupElement)
                            ((GroupElement) el).serialize(_cpv, data);
                        else if (el instanceof SessionElement)
                            ((SessionElement) el).serialize(_cpv, data, scheme);
                        else
                            ((ChannelElement) el).serialize(_cpv, data);
                    }
                    data.rewind();
                    packet.payload = data;
                    epoch.working = new IntegerSet(new int[] { packet.getID() });
                }
                send(chuu, _bytes(epoch));
                if (packet != null)
                    send(chuu, _bytes(packet));
            } catch (Exception e) {
                close();
            }
        }

        private byte[] _bytes(EpochMessage m) throws IOException {
            DataBuffer out = new DataBuffer();
            m.serialize(out);
            return out.toByteArray();
        }
    }
}
