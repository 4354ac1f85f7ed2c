/*
 * Tests transport layers chained between Recorders. Frames produced by KeepAliveStack and
 * FramingStack are rebuilt whole when the byte stream arrives cut at arbitrary points.
 * RetransmitStack passes each incoming sequence only once, numbers outgoing packets and, after an
 * inbound event, resends only what is not acked. With small windows it sends an ack-only packet
 * once both windows are full. A Recorder above a layer supplies the packets to send and collects
 * what arrives, and a parent Recorder collects the outbound events the layers raise.
 */
package com.seltaren.platform.transportLayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import com.seltaren.foundation.utils.DataBuffer;
import java.util.ArrayList;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The rules of the transport layers that every session rests on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TransportRulesTest {
    @BeforeClass
    public static void loadNativeLibrary() {
        System.loadLibrary("GoToMeetingJNI");
    }

    /** Stands above or beside a layer: hands out what it is given to send and keeps what arrives. */
    static class Recorder extends AbstractAtomicStack {
        final PacketList toSend = new PacketList();
        final List<Packet> arrived = new ArrayList<Packet>();
        final List<Integer> events = new ArrayList<Integer>();

        public void push(PacketList list) {
            // shift returns null once the list is empty, so this drains the whole list.
            for (Packet p; (p = list.shift()) != null; ) arrived.add(p);
        }

        public void pull(PacketList list) {
            // Moves every queued packet out on the first pull; later pulls give nothing until send
            // is called again.
            for (Packet p; (p = toSend.shift()) != null; ) list.push(p);
        }

        public void handleOutBound(int event) {
            events.add(event);
        }

        void send(String text) throws Exception {
            DataBuffer data = new DataBuffer();
            data.writeUTF(text);
            data.rewind();
            toSend.push(new Packet(data));
        }
    }

    /**
     * Copies the bytes from index from up to, but not including, index to.
     */
    private static Packet bytes(byte[] data, int from, int to) throws Exception {
        DataBuffer buffer = new DataBuffer();
        buffer.write(data, from, to - from);
        buffer.rewind();
        return new Packet(buffer);
    }

    /** What a layer puts on the wire: the headers from their position, then the payload. */
    private static byte[] wire(Packet p) throws Exception {
        DataBuffer out = new DataBuffer();
        // Header bytes run from the header's position to its length; the payload adds only its
        // unread bytes.
        out.write(p.header.getBytes(), p.header.getPosition(), p.header.getLength() - p.header.getPosition());
        if (p.payload != null) out.write(p.payload.getBytes(), p.payload.getPosition(), p.payload.available());
        return out.toByteArray();
    }

    @Test
    public void framesSurviveBeingSplitAndJoinedByTheStream() throws Exception {
        Recorder sender = new Recorder(), parent = new Recorder();
        // Both layers report to the same parent Recorder; the chain is sender, keepAlive, framing,
        // so pulling from framing draws the sender's packets down through keepAlive.
        KeepAliveStack keepAlive = new KeepAliveStack(parent);
        FramingStack framing = new FramingStack(parent);
        TransportStack.connectStacks(sender, keepAlive);
        TransportStack.connectStacks(keepAlive, framing);
        keepAlive.handleInBound(1);
        sender.send("first");
        sender.send("second, a bit longer");
        PacketList pulled = new PacketList();
        framing.pull(pulled);
        DataBuffer stream = new DataBuffer();
        // The wire bytes of each pulled packet are joined into one continuous stream, as a socket
        // would carry them.
        for (int i = 0; i < pulled.getPacketCount(); i++) stream.write(wire(pulled.get(i)));
        byte[] all = stream.toByteArray();

        Recorder receiver = new Recorder();
        KeepAliveStack keepAlive2 = new KeepAliveStack(parent);
        FramingStack framing2 = new FramingStack(parent);
        TransportStack.connectStacks(receiver, keepAlive2);
        TransportStack.connectStacks(keepAlive2, framing2);
        // the stream arrives cut in the middle of the first frame's size and of the second frame
        int[] cuts = {0, 2, 9, all.length - 3, all.length};
        // With cuts 0, 2, 9, len-3, len the stream arrives as four pieces: the first two bytes,
        // the next seven, all but the last three, then the last three.
        for (int i = 0; i + 1 < cuts.length; i++) {
            PacketList in = new PacketList();
            in.push(bytes(all, cuts[i], cuts[i + 1]));
            framing2.push(in);
        }
        // framing2 has to buffer the partial pieces and pass exactly two whole frames up through
        // keepAlive2.
        assertEquals(2, receiver.arrived.size());
        assertEquals("first", receiver.arrived.get(0).payload.readUTF());
        assertEquals("second, a bit longer", receiver.arrived.get(1).payload.readUTF());
        // None of these steps may raise an outbound event at the parent.
        assertTrue(parent.events.isEmpty());
        keepAlive.handleInBound(4);
    }

    /**
     * Layout: a two-byte ack, a two-byte sequence and, unless text is null, a UTF payload.
     */
    private static Packet sequenced(int ack, int seq, String text) throws Exception {
        DataBuffer data = new DataBuffer();
        data.writeShort(ack);
        data.writeShort(seq);
        if (text != null) data.writeUTF(text);
        data.rewind();
        return new Packet(data);
    }

    /**
     * Reads the first four header bytes as one int; keeping the low 16 bits gives the sequence,
     * e.g. ack 2 and seq 3 read as 0x00020003, and masking leaves 3.
     */
    private static int sequenceOf(Packet p) throws Exception {
        DataBuffer header = new DataBuffer();
        header.write(p.header.getBytes(), p.header.getPosition(), 4);
        header.rewind();
        return header.readInt() & 0xffff;
    }

    @Test
    public void retransmitPassesEachSequenceOnceAndResendsOnlyWhatIsNotAcked() throws Exception {
        Recorder top = new Recorder(), parent = new Recorder();
        RetransmitStack retransmit = new RetransmitStack(parent);
        retransmit.configure(new RetransmitOption());
        TransportStack.connectStacks(top, retransmit);

        PacketList in = new PacketList();
        in.push(sequenced(0, 1, "one"));
        // Sequence 1 arrives twice; the copy is dropped, so only 2 packets go up and the second is
        // "two".
        in.push(sequenced(0, 1, "one again"));
        in.push(sequenced(0, 2, "two"));
        retransmit.push(in);
        assertEquals(2, top.arrived.size());
        assertEquals("two", top.arrived.get(1).payload.readUTF());

        top.send("a");
        top.send("b");
        top.send("c");
        PacketList out = new PacketList();
        retransmit.pull(out);
        assertEquals(3, out.getPacketCount());
        // Outgoing packets are numbered 1, 2, 3 in send order, so the third carries 3.
        assertEquals(3, sequenceOf(out.get(2)));

        // the peer acks 2: after a reconnect only 3 goes again
        in.push(sequenced(2, RetransmitStack.ACK_ONLY_SEQ, null));
        // An ack of 2 covers sequences 1 and 2; ACK_ONLY_SEQ marks this packet as carrying no new
        // sequence.
        retransmit.push(in);
        retransmit.handleInBound(1);
        PacketList again = new PacketList();
        retransmit.pull(again);
        assertEquals(1, again.getPacketCount());
        // After the inbound event only sequence 3, the one still unacked, is pulled again.
        assertEquals(3, sequenceOf(again.get(0)));
        assertTrue(!parent.events.contains(6));
    }

    @Test
    public void anAckGoesOutWhenBothWindowsAreFull() throws Exception {
        Recorder top = new Recorder(), parent = new Recorder();
        RetransmitStack retransmit = new RetransmitStack(parent);
        // With these options two unacked outgoing and two unacked incoming packets fill the
        // windows, as the steps below show.
        retransmit.configure(new RetransmitOption(2, 2, 10));
        TransportStack.connectStacks(top, retransmit);

        // both ends send at once: two packets fill this end's send window, unacked
        top.send("a");
        top.send("b");
        PacketList out = new PacketList();
        retransmit.pull(out);
        // Both packets go out and neither is acked.
        assertEquals(2, out.getPacketCount());

        // the peer's two packets, acking none of ours, fill the receive window
        PacketList in = new PacketList();
        in.push(sequenced(0, 1, "x"));
        in.push(sequenced(0, 2, "y"));
        // The peer's sequences 1 and 2 carry ack 0, so this end's send window stays full.
        retransmit.push(in);

        PacketList ack = new PacketList();
        retransmit.pull(ack);
        assertEquals(1, ack.getPacketCount());
        // Nothing new was queued above, so the one packet pulled is an ack-only packet, which is
        // marked by ACK_ONLY_SEQ in its sequence field.
        assertEquals(RetransmitStack.ACK_ONLY_SEQ, sequenceOf(ack.get(0)));
    }
}
