/*
 * Checks that epochs pushed through the server peer's carry state reach the user channel's
 * listener only after every packet in their working set has arrived, and that an epoch with a
 * lower id than one already delivered is dropped. The test wires an engine with a local peer and a
 * server peer, creates a multicast channel for AUTHOR's channel 30, and feeds message vectors in a
 * set order. After each push it checks the ids the listener has recorded.
 */
package com.seltaren.platform.routingLayer;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import com.seltaren.foundation.utils.DataBuffer;
import com.seltaren.foundation.utils.IntegerSet;
import com.seltaren.platform.transportLayer.ChannelUUId;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** What the network hands on reaches the channel as whole epochs, newest only. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EpochOrderTest {
    /**
     * The same author id is used for every epoch and packet and for the channel's UUID.
     */
    private static final int AUTHOR = 100001;

    @BeforeClass
    public static void loadNativeLibrary() {
        System.loadLibrary("GoToMeetingJNI");
    }

    /**
     * Each epoch here lists exactly one packet id in its working set.
     */
    private static Epoch epoch(int id, int packet) {
        Epoch epoch = new Epoch(id, AUTHOR);
        epoch.working = new IntegerSet(new int[] {packet});
        return epoch;
    }

    private static EpochPacket packet(int id, String text) throws Exception {
        EpochPacket packet = new EpochPacket(id, AUTHOR);
        packet.payload = new DataBuffer();
        packet.payload.writeUTF(text);
        packet.payload.rewind();
        return packet;
    }

    /**
     * The carry state's push takes a raw Vector of messages.
     */
    private static void arrive(ICarryState network, EpochMessage... messages) {
        Vector v = new Vector();
        for (EpochMessage m : messages) v.addElement(m);
        network.push(v);
    }

    @Test
    public void epochIsDeliveredWhenItsPacketsAreInAndStaleEpochsAreDropped() throws Exception {
        EngineFactory factory = new EngineFactory();
        IMCastEngine engine = factory.createEngine();
        IMCastPeer me = factory.createPeer(engine.createPeerId(), 100002, false);
        engine.addPeer(me);
        IUserPeer user = factory.createUserPeer(me, engine);
        // The server peer is the only one created with the boolean flag set to true; messages
        // enter through its carry state below.
        IMCastPeer server = factory.createPeer(engine.createPeerId(), 1, true);
        engine.addPeer(server);
        ChannelUUId chuu = new ChannelUUId(AUTHOR, 30);
        user.createChannel(chuu, new DeliveryProperties(DeliveryProperties.eMulticast));
        final List<Integer> delivered = new ArrayList<Integer>();
        user.setListener(chuu, new IRawEpochListener() {
            public void handleEpoch(Epoch epoch) {
                delivered.add(epoch.getID());
            }
        });
        ICarryState network = server.getCarryState(chuu);

        arrive(network, epoch(2, 7));
        assertEquals(0, delivered.size());          // its packet is still missing
        arrive(network, packet(7, "second"));
        assertEquals("[2]", delivered.toString());
        // Epoch 1 and its packet arrive together and are complete, yet nothing is delivered
        // because 1 is below the already delivered 2.
        arrive(network, epoch(1, 5), packet(5, "first, late"));
        assertEquals("[2]", delivered.toString());  // older than what the channel has
        // Epoch 3 and its packet 8 arrive in the same push, so 3 is delivered at once.
        arrive(network, epoch(3, 8), packet(8, "third"));
        assertEquals("[2, 3]", delivered.toString());
        // After delivery the packet can still be fetched by channel, author and packet id, and its
        // payload reads from the start.
        assertEquals("third", user.getPacket(chuu, AUTHOR, 8).payload.readUTF());
    }
}
