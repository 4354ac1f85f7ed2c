/*
 * Integration tests that join endpoints to a local CollabServer through MSession, driven by one
 * shared scheduler. They check that two joined endpoints see each other's presence and departure,
 * and that on a secured meeting a channel's packet can be read only by an endpoint whose keys come
 * from the same password. Each test gets a fresh server. Every session it creates is recorded so
 * that teardown can leave those still joined. Endpoint queues the session events, and its await
 * discards events of other types until the wanted one arrives or fifteen seconds pass.
 */
package com.seltaren.platform.MCAPI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import com.seltaren.foundation.event.Event;
import com.seltaren.foundation.event.EventListener;
import com.seltaren.foundation.utils.DataBuffer;
import com.seltaren.foundation.utils.ServerDef;
import com.seltaren.foundation.utils.ServerUrl;
import com.seltaren.platform.MCAPI.E2ESec.SecurityPolicy;
import com.seltaren.universal.helpers.G2MSchedulerDriver;
import com.seltaren.universal.helpers.KeyGenerator;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import standin.collab.CollabServer;

/** Endpoints join one meeting on the stand-in collaboration server through the whole stack. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MeetingSessionTest {
    /**
     * A single driver serves all tests; it starts after the native library loads and is cleaned up
     * once, after the last test.
     */
    private static G2MSchedulerDriver driver;
    private CollabServer server;
    /**
     * Each session made through join is added here before joining, so stop can leave it even when
     * the test fails.
     */
    private final List<MSession> sessions = new ArrayList<MSession>();

    @BeforeClass
    public static void startScheduler() {
        System.loadLibrary("GoToMeetingJNI");
        driver = new G2MSchedulerDriver();
        driver.run();
    }

    @AfterClass
    public static void stopScheduler() throws InterruptedException {
        // After cleanup, each thread named "CommLibs" is joined for up to five seconds, so the
        // class does not finish while those threads are still running.
        driver.cleanup();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("CommLibs")) t.join(5000);
        }
    }

    @Before
    public void start() throws Exception {
        server = new CollabServer();
    }

    @After
    public void stop() {
        for (MSession s : sessions) {
            // Only sessions still in JOINED are left; the server is closed afterwards whatever
            // their states.
            if (s.getState().equals(MSessionState.JOINED)) s.leave();
        }
        server.close();
    }

    private Endpoint join(long meeting) {
        return join(new MSession(), meeting);
    }

    private Endpoint join(MSession session, long meeting) {
        // The session is recorded before the Endpoint constructor starts the join.
        sessions.add(session);
        return new Endpoint(session, server, meeting);
    }

    /** Joins the meeting and records the session events. */
    static class Endpoint extends EventListener {
        final MSession session;
        final BlockingQueue<MSessionEvent> events = new ArrayBlockingQueue<MSessionEvent>(100);

        Endpoint(MSession session, CollabServer server, long meeting) {
            this.session = session;
            // Listeners for all five event types are added before join, so no event the join
            // produces can be missed.
            for (String type : new String[] {MSessionEvent.JOINED, MSessionEvent.JOIN_FAILED,
                    MSessionEvent.PARTICIPANT_STATUS, MSessionEvent.LEFT, MSessionEvent.LOST_CONNECTION}) {
                session.addEventListener(type, this);
            }
            MSessionParam param = new MSessionParam();
            param.sessionID = meeting;
            // One server definition, listed online, whose URL list points at the local server's
            // address and port.
            ServerDef def = new ServerDef(CollabServer.SERVER_ID, ServerDef.eOnline);
            def.urlList = new ServerUrl[] {new ServerUrl(1, server.getAddress(), server.getPort())};
            param.serverList = new ServerDef[] {def};
            session.join(param);
        }

        @Override
        public void handleEvent(Event event) {
            // The queue holds 100 events; add throws IllegalStateException once it is full.
            events.add((MSessionEvent) event);
        }

        MSessionEvent await(String type) throws InterruptedException {
            long end = System.currentTimeMillis() + 15000;
            // The deadline is shared by all discarded events; poll with a zero or negative timeout
            // returns null at once, which ends the loop and raises the AssertionError.
            for (MSessionEvent e; (e = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
                if (e.getType().equals(type)) return e;
            }
            throw new AssertionError("no " + type + " event");
        }

        /** Waits until the participant list shows pid as present, or as gone. */
        void awaitPresent(int pid, boolean present) throws InterruptedException {
            while (true) {
                // Each pass waits for the next PARTICIPANT_STATUS event and looks pid up in its
                // participants map; a missing entry or a different isActive value keeps it
                // waiting, and each await brings its own fifteen-second limit.
                ParticipantState p = (ParticipantState) ((ParticipantStatusEvent) await(MSessionEvent.PARTICIPANT_STATUS)).participants.get(pid);
                if (p != null && p.isActive == present) return;
            }
        }
    }

    @Test
    public void twoEndpointsJoinOneMeetingAndSeeEachOther() throws Exception {
        Endpoint a = join(4711);
        a.await(MSessionEvent.JOINED);
        Endpoint b = join(4711);
        b.await(MSessionEvent.JOINED);
        int pa = a.session.getParticipantId(), pb = b.session.getParticipantId();
        // Participant ids are positive and different for the two sessions.
        assertTrue(pa > 0 && pb > 0 && pa != pb);
        assertEquals(MSessionState.JOINED, a.session.getState());

        a.awaitPresent(pb, true);
        b.awaitPresent(pa, true);

        a.session.leave();
        a.await(MSessionEvent.LEFT);
        // After a's LEFT event, b must still list pa, with isActive false; an entry that simply
        // vanished would never match.
        b.awaitPresent(pa, false);
    }

    /** Hands on what the channel listener gets. */
    static class Receiver implements IChannelListener {
        final BlockingQueue<String> received = new ArrayBlockingQueue<String>(10);
        final BlockingQueue<IMChannel> enabled = new ArrayBlockingQueue<IMChannel>(10);

        /**
         * Enabled channels are queued so activate and subscribe can wait for the enable before
         * sending.
         */
        public void handleChannelEnable(IMChannel channel) {
            enabled.add(channel);
        }

        public void handleEpoch(IMChannel channel, MEpoch epoch) {
            try {
                // Reads the packet named by any id in the epoch's working set and expects its
                // payload to start with a UTF string; any failure is queued as text instead of
                // escaping the callback.
                MPacket packet = channel.getPacket(epoch.getStream(), epoch.working.any());
                received.add(packet.data.readUTF());
            } catch (Exception e) {
                received.add("error: " + e);
            }
        }
    }

    private static IMChannel activate(Endpoint a, int number) throws InterruptedException {
        // The sender subscribes its own Receiver to the channel it activates and waits up to
        // fifteen seconds for the enable.
        IMChannel sending = a.session.activate(number, MChannelParams.eMulticast);
        Receiver sender = new Receiver();
        sending.subscribe(sender);
        assertNotNull(sender.enabled.poll(15, TimeUnit.SECONDS));
        return sending;
    }

    private static Receiver subscribe(Endpoint b, Endpoint a, int number) throws InterruptedException {
        // The channel is addressed by the publisher's participant id and the same channel number.
        IMChannel receiving = b.session.subscribe(a.session.getParticipantId(), number, MChannelParams.eMulticast);
        Receiver receiver = new Receiver();
        receiving.subscribe(receiver);
        assertNotNull(receiver.enabled.poll(15, TimeUnit.SECONDS));
        return receiver;
    }

    private static void send(IMChannel sending, String text) throws Exception {
        DataBuffer data = new DataBuffer();
        data.writeUTF(text);
        // Rewinding makes the packet carry the text from its start.
        data.rewind();
        MEpoch epoch = sending.createEpoch();
        MPacket packet = sending.createPacket(epoch, data);
        // The epoch is sent before its packet, and both sends must return true.
        assertTrue(sending.sendEpoch(epoch));
        assertTrue(sending.sendPacket(packet));
    }

    /** Installs the meeting's key sets as E2EAuthenticator does once a password is accepted. */
    private static final byte[] SECRET = "session secret".getBytes();

    private static void keys(Endpoint e, String password, byte[] salt) {
        // Every endpoint gets two security associations: 1 with integrity only (HMAC-SHA1, no
        // encryption) and 2 with AES-128 CTR plus HMAC-SHA1. The keys are derived from SECRET, the
        // password and the salt, so endpoints given the same password and salt derive the same
        // keys.
        SecureSession s = (SecureSession) e.session;
        KeyGenerator g = new KeyGenerator(SECRET, password, salt);
        s.createSA(1, SecurityPolicy.eCryptoNone, null, SecurityPolicy.eIntegrityHMAC_SHA1, g.getIntegrityKey(1));
        s.createSA(2, SecurityPolicy.eCryptoAES128_CTR, g.getEncryptionKey(2), SecurityPolicy.eIntegrityHMAC_SHA1, g.getIntegrityKey(2));
        s.setDefaultSAs(1, 2);
    }

    @Test
    public void onlyKeysFromTheMeetingPasswordReadTheSecuredMeeting() throws Exception {
        Endpoint a = join(new SecureSession(), 916);
        Endpoint right = join(new SecureSession(), 916);
        Endpoint wrong = join(new SecureSession(), 916);
        // All three must be joined before keys are installed and channels are opened.
        for (Endpoint e : new Endpoint[] {a, right, wrong}) e.await(MSessionEvent.JOINED);
        byte[] salt = "0123456789abcdef".getBytes();
        keys(a, "opensesame", salt);
        keys(right, "opensesame", salt);
        // This password differs only by a space, so its derived keys differ from the other two
        // endpoints' keys.
        keys(wrong, "open sesame", salt);

        IMChannel sending = activate(a, 30);
        Receiver readable = subscribe(right, a, 30);
        Receiver unreadable = subscribe(wrong, a, 30);
        send(sending, "for members only");
        assertEquals("for members only", readable.received.poll(15, TimeUnit.SECONDS));
        // Within a second the wrong-key endpoint queues neither the text nor an error string; its
        // handleEpoch is never reached with a readable packet.
        assertNull(unreadable.received.poll(1, TimeUnit.SECONDS));
    }
}
