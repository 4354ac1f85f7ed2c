package com.seltaren.platform.MCAPI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import com.seltaren.foundation.event.Event;
import com.seltaren.foundation.event.EventListener;
import com.seltaren.foundation.utils.DataBuffer;
import com.seltaren.foundation.utils.ServerDef;
import com.seltaren.foundation.utils.ServerUrl;
import com.seltaren.universal.helpers.G2MSchedulerDriver;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.After;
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
    private CollabServer server;
    private G2MSchedulerDriver driver;

    @BeforeClass
    public static void loadNativeLibrary() {
        System.loadLibrary("GoToMeetingJNI");
    }

    @Before
    public void start() throws Exception {
        server = new CollabServer();
        driver = new G2MSchedulerDriver();
        driver.run();
    }

    @After
    public void stop() {
        server.close();
        driver.cleanup();
    }

    /** Joins the meeting and records the session events. */
    static class Endpoint extends EventListener {
        final MSession session;
        final BlockingQueue<MSessionEvent> events = new ArrayBlockingQueue<MSessionEvent>(100);

        Endpoint(MSession session, CollabServer server, long meeting) {
            this.session = session;
            for (String type : new String[] {MSessionEvent.JOINED, MSessionEvent.JOIN_FAILED,
                    MSessionEvent.PARTICIPANT_STATUS, MSessionEvent.LEFT, MSessionEvent.LOST_CONNECTION}) {
                session.addEventListener(type, this);
            }
            MSessionParam param = new MSessionParam();
            param.sessionID = meeting;
            ServerDef def = new ServerDef(CollabServer.SERVER_ID, ServerDef.eOnline);
            def.urlList = new ServerUrl[] {new ServerUrl(1, server.getAddress(), server.getPort())};
            param.serverList = new ServerDef[] {def};
            session.join(param);
        }

        @Override
        public void handleEvent(Event event) {
            events.add((MSessionEvent) event);
        }

        MSessionEvent await(String type) throws InterruptedException {
            long end = System.currentTimeMillis() + 15000;
            for (MSessionEvent e; (e = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
                if (e.getType().equals(type)) return e;
            }
            throw new AssertionError("no " + type + " event");
        }

        /** Waits until the participant list shows pid as present. */
        void awaitPresent(int pid) throws InterruptedException {
            while (true) {
                ParticipantState p = (ParticipantState) ((ParticipantStatusEvent) await(MSessionEvent.PARTICIPANT_STATUS)).participants.get(pid);
                if (p != null && p.isActive) return;
            }
        }
    }

    @Test
    public void twoEndpointsJoinOneMeetingAndSeeEachOther() throws Exception {
        Endpoint a = new Endpoint(new MSession(), server, 4711);
        a.await(MSessionEvent.JOINED);
        Endpoint b = new Endpoint(new MSession(), server, 4711);
        b.await(MSessionEvent.JOINED);
        int pa = a.session.getParticipantId(), pb = b.session.getParticipantId();
        assertTrue(pa > 0 && pb > 0 && pa != pb);
        assertEquals(MSessionState.JOINED, a.session.getState());

        a.awaitPresent(pb);
        b.awaitPresent(pa);
    }

    /** Hands on what the channel listener gets. */
    static class Receiver implements IChannelListener {
        final BlockingQueue<String> received = new ArrayBlockingQueue<String>(10);
        final BlockingQueue<IMChannel> enabled = new ArrayBlockingQueue<IMChannel>(10);

        public void handleChannelEnable(IMChannel channel) {
            enabled.add(channel);
        }

        public void handleEpoch(IMChannel channel, MEpoch epoch) {
            try {
                MPacket packet = channel.getPacket(epoch.getStream(), epoch.working.any());
                received.add(packet.data.readUTF());
            } catch (Exception e) {
                received.add("error: " + e);
            }
        }
    }

    @Test
    public void packetSentOnChannelReachesTheOtherEndpoint() throws Exception {
        Endpoint a = new Endpoint(new MSession(), server, 815);
        Endpoint b = new Endpoint(new MSession(), server, 815);
        a.await(MSessionEvent.JOINED);
        b.await(MSessionEvent.JOINED);

        IMChannel sending = a.session.activate(30, MChannelParams.eMulticast);
        Receiver sender = new Receiver();
        sending.subscribe(sender);
        assertNotNull(sender.enabled.poll(15, TimeUnit.SECONDS));

        IMChannel receiving = b.session.subscribe(a.session.getParticipantId(), 30, MChannelParams.eMulticast);
        Receiver receiver = new Receiver();
        receiving.subscribe(receiver);
        assertNotNull(receiver.enabled.poll(15, TimeUnit.SECONDS));

        DataBuffer data = new DataBuffer();
        data.writeUTF("hello from a");
        data.rewind();
        MEpoch epoch = sending.createEpoch();
        MPacket packet = sending.createPacket(epoch, data);
        assertTrue(sending.sendEpoch(epoch));
        assertTrue(sending.sendPacket(packet));

        assertEquals("hello from a", receiver.received.poll(15, TimeUnit.SECONDS));
    }
}
