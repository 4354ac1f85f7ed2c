/*
 * Sends chat messages between two ChatChannel instances whose channel ends share one map of packet
 * bytes, and checks that each message reaches the listener once and is later withdrawn. Sent
 * epochs wait on the sending end until deliver() hands them to the other end. Time comes from
 * clock[0] through an installed TimeProvider, and the Scheduler is run by hand, so the tests
 * decide when delayed work happens. Each test sets up the scheduler and time again, and the
 * previous provider is put back afterwards. Further tests cover a malformed packet, closing a
 * channel with messages still pending, and restarting a recurring TimerTask.
 */
package com.seltaren.sharedlib;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import com.seltaren.foundation.scheduler.Scheduler;
import com.seltaren.foundation.scheduler.TimerTask;
import com.seltaren.foundation.timeUtils.ITimeProvider;
import com.seltaren.foundation.timeUtils.TimeProvider;
import com.seltaren.foundation.utils.DataBuffer;
import com.seltaren.foundation.utils.ECContainer;
import com.seltaren.foundation.utils.IntegerSet;
import com.seltaren.platform.MCAPI.MEpoch;
import com.seltaren.sharedlib.chat.ChatChannel;
import com.seltaren.sharedlib.chat.IChatChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Chat messages between two participants' channels: each arrives once, old ones are withdrawn. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChatChannelTest {
    /**
     * Passed to both channels as the delay before a message is withdrawn; the first test moves the
     * clock forward by exactly this amount.
     */
    private static final int DELETE_AFTER = 500;
    private final long[] clock = {1000};
    private final List<String> received = new ArrayList<>();
    /**
     * Packet bytes keyed "stream:packetId". Both ends share this map, so Bob's end can read
     * packets that Alice's end sent by their id.
     */
    private final Map<String, byte[]> wire = new HashMap<>();
    /**
     * The stream numbers match the participant ids of the sessions built in connect, 7 for Alice
     * and 8 for Bob.
     */
    private final Wire.Channel aliceEnd = new Wire.Channel(7, wire);
    private final Wire.Channel bobEnd = new Wire.Channel(8, wire);
    private ChatChannel alice;
    private ChatChannel bob;
    /**
     * Saved so restoreTime can put it back and later tests do not read this test's clock.
     */
    private ITimeProvider previousTime;

    @BeforeClass
    public static void loadNativeLibrary() {
        System.loadLibrary("GoToMeetingJNI");
    }

    @Before
    public void connect() throws InterruptedException {
        // A scheduler driver stopped by an earlier test cancels every task as its thread ends.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("CommLibs")) {
                // Waits up to 1000 for each such thread before init, so the old thread cannot
                // cancel tasks of the scheduler started below.
                thread.join(1000);
            }
        }
        previousTime = TimeProvider.getProvider();
        // From here on, every time the library reads comes from clock[0].
        TimeProvider.installProvider(() -> clock[0]);
        Scheduler.getScheduler().init();
        // The ends are linked before any delivery, because deliver() calls the remote end's
        // listener.
        aliceEnd.remote = bobEnd;
        bobEnd.remote = aliceEnd;
        // 20 is the channel number, the same as Channel.getNumber returns. Alice gets no listener
        // because she only sends.
        alice = new ChatChannel(Wire.session(7, clock, aliceEnd), 20, DELETE_AFTER, null);
        alice.start();
        bob = new ChatChannel(Wire.session(8, clock, bobEnd), 20, DELETE_AFTER, new IChatChannel.Listener() {
            public void onReceive(int stream, int channelNum, ECContainer message) {
                // Recorded as "stream/channel text", so "7/20" shows a message came from Alice's
                // stream on channel 20.
                received.add(stream + "/" + channelNum + " " + message.getString("text"));
            }
        });
        bob.start();
    }

    @After
    public void restoreTime() {
        TimeProvider.installProvider(previousTime);
    }

    @Test
    public void eachMessageArrivesOnceAndIsWithdrawnAfterItsTime() throws Exception {
        // Each deliver hands over only the epochs sent since the last one, because the sent list
        // is cleared, so each message should be reported once.
        alice.send(text("hello"));
        aliceEnd.deliver();
        alice.send(text("again"));
        aliceEnd.deliver();
        assertEquals(List.of("7/20 hello", "7/20 again"), received);

        // Moving the clock by exactly DELETE_AFTER and running the scheduler makes Alice send an
        // epoch with an empty working set, which means no packet is current any more.
        clock[0] += DELETE_AFTER;
        Scheduler.getScheduler().run();
        assertEquals(new IntegerSet(), lastEpochOf(aliceEnd).working);
        // Delivering that empty epoch must not report either message again.
        aliceEnd.deliver();
        assertEquals(2, received.size());
    }

    @Test
    public void aPacketWithABadLengthIsSkippedAndTheNextOneRead() throws Exception {
        // A twelve-byte packet made of three ints is put on the wire under stream 7, id 1, before
        // the real message; the receiver is expected to skip it and still report "fine".
        DataBuffer bad = new DataBuffer();
        bad.writeInt(1);
        bad.writeInt(1000);
        bad.writeInt(0);
        wire.put("7:1", bad.toByteArray());
        alice.send(text("fine"));
        aliceEnd.deliver();

        assertEquals(List.of("7/20 fine"), received);
    }

    @Test
    public void closingWithMessagesPendingWithdrawsThem() throws Exception {
        alice.send(text("bye"));
        aliceEnd.deliver();
        // Disposing after delivery is expected to send a last epoch whose working set is null,
        // unlike the empty set sent when messages expire.
        alice.dispose();

        assertEquals(null, lastEpochOf(aliceEnd).working);
    }

    @Test
    public void aRecurringTimerStoppedAndStartedAgainFires() {
        int[] fired = {0};
        // Stopping the task before its period passes means the first run fires nothing. After the
        // restart and another 100, one firing is expected, so the count is 1.
        TimerTask timer = new TimerTask(() -> fired[0]++, 100, false);
        timer.start();
        timer.stop();
        clock[0] += 100;
        Scheduler.getScheduler().run();
        timer.start();
        clock[0] += 100;
        Scheduler.getScheduler().run();
        assertEquals(1, fired[0]);
    }

    private static MEpoch lastEpochOf(Wire.Channel end) {
        // The last epoch that the end has sent since its last deliver(); this throws if none was
        // sent.
        return end.sent.get(end.sent.size() - 1);
    }

    private static ECContainer text(String text) {
        // Bob's listener reads the same "text" key.
        ECContainer message = new ECContainer();
        message.setString("text", text);
        return message;
    }
}
