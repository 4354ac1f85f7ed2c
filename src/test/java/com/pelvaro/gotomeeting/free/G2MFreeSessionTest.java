package com.pelvaro.gotomeeting.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.Camera;
import android.os.Looper;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.firebase.client.ServerValue;
import com.pelvaro.gotomeeting.free.controllers.IG2MFreeSession;
import com.pelvaro.gotomeeting.free.datamodel.IModelComponent;
import com.pelvaro.gotomeeting.free.datamodel.connection.DataModelOutboundConnection;
import com.pelvaro.gotomeeting.free.datamodel.stream.DataModelLocalStream;
import com.pelvaro.gotomeeting.free.datamodel.stream.IDataModelStream;
import com.pelvaro.gotomeeting.free.datamodel.subscription.DataModelLocalStreamSubscriptions;
import com.pelvaro.gotomeeting.free.datamodel.subscription.IDataModelLocalStreamSubscriptions;
import com.pelvaro.gotomeeting.free.signaling.ISignalingComponent;
import com.pelvaro.gotomeeting.free.signaling.firebase.FirebaseDataModel;
import com.pelvaro.gotomeeting.free.signaling.firebase.FirebasePeer;
import com.pelvaro.gotomeeting.free.ui.VideoStream;
import com.pelvaro.gotomeeting.free.webrtc.RTCController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.UUID;

/**
 * Participants of one free session, each made by G2MFree as the program makes them, signaling each
 * other through the in-memory Firebase stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class G2MFreeSessionTest {

    /** Records what a session reports to the program. */
    private static class Recorder implements IG2MFreeSession.JoinListener, IG2MFreeSession.SessionListener {
        /**
         * Events are kept in the order they came in; the list's toString gives forms such as
         * "[joined, left]", which the assertions compare against.
         */
        final List<String> events = new ArrayList<>();
        /**
         * Remote webcam streams are tracked apart from the event strings, so tests can count them
         * and read their state.
         */
        final List<VideoStream> remoteWebcams = new ArrayList<>();

        @Override public void onJoinSuccessful() { events.add("joined"); }
        @Override public void onJoinFailed(IG2MFreeSession.ErrorCode errorCode) { events.add("failed " + errorCode); }
        @Override public void onLeft() { events.add("left"); }
        @Override public void onReconnecting() { events.add("reconnecting"); }
        @Override public void onReconnectSuccessful() { events.add("reconnected"); }
        @Override public void onReconnectFailed() { events.add("reconnect failed"); }
        @Override public void onRemoteWebcamStreamAdded(VideoStream videoStream) { remoteWebcams.add(videoStream); }
        @Override public void onRemoteWebcamStreamRemoved(VideoStream videoStream) { remoteWebcams.remove(videoStream); }
        @Override public void onRemoteScreensharingAdded(VideoStream videoStream) { events.add("screen added"); }
        @Override public void onRemoteScreensharingRemoved(VideoStream videoStream) { events.add("screen removed"); }
        @Override public void onRemoteDocumentSharingAdded() { events.add("document added"); }
        @Override public void onRemoteDocumentSharingRemoved() { events.add("document removed"); }
    }

    /**
     * A random id per test, so each test's nodes under sessions/ and sessionPeers/ hold none of
     * what earlier tests wrote.
     */
    private String _room;

    @Before
    public void setUp() {
        _room = UUID.randomUUID().toString();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 0;
        // One front-facing camera with id 0 and orientation 0, so that a session can start its
        // local webcam under Robolectric.
        ShadowCamera.addCameraInfo(0, front);
        // G2MFree needs the context before any createSession.
        G2MFree.setApplicationContext(RuntimeEnvironment.getApplication());
    }

    public static void idle() {
        // Runs the tasks already queued on the main looper; work posted from other threads after
        // this returns has to wait for the next call, which is why await loops.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; the heartbeat that announces a peer comes from a timer thread. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // A 5000 ms budget, checked between 5 ms sleeps, which gives roughly a thousand passes.
        long deadline = System.currentTimeMillis() + 5000;
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() >= deadline) {
                // Element 1 of the stack trace is the caller of await, so the error names the line
                // in the test that waited.
                StackTraceElement at = new Throwable().getStackTrace()[1];
                throw new AssertionError("waited 5000 ms in vain at " + at.getFileName() + ":" + at.getLineNumber());
            }
            Thread.sleep(5);
            idle();
        }
    }

    private int activePeers() {
        Object peers = read("sessions/" + _room + "/peerPresenceActivities");
        // peerPresenceActivities holds one child per active peer; a missing node reads as null,
        // which counts as 0.
        return (peers == null) ? 0 : ((Map<?, ?>) peers).size();
    }

    /** Joins as the program does, once the join screen has reported success. */
    private IG2MFreeSession join(Recorder recorder) throws InterruptedException {
        // The count is taken first, so join waits for exactly one more peer: 0 to 1 for the first
        // participant, 1 to 2 for the second.
        final int before = activePeers();
        IG2MFreeSession session = G2MFree.createSession(_room);
        session.join(recorder);
        // The queued join work runs here and reports to the recorder as JoinListener before the
        // SessionListener is added.
        idle();
        session.registerSessionListener(recorder);
        await(() -> activePeers() == before + 1);
        return session;
    }

    private Object read(String path) {
        // A one-element array, because the anonymous listener cannot assign to a local; it stays
        // null if no data event is delivered during idle.
        final Object[] value = new Object[1];
        new Firebase(G2MFree.SIGNALING_URL).child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot snapshot) { value[0] = snapshot.getValue(); }
            @Override public void onCancelled(FirebaseError error) { }
        });
        idle();
        return value[0];
    }

    @Test
    public void secondParticipantAppearsAsConnectedStreamAndLeaves() throws InterruptedException {
        Recorder first = new Recorder();
        IG2MFreeSession firstSession = join(first);
        // Only the join has been reported, since nobody else is in the room yet.
        assertEquals("[joined]", first.events.toString());
        assertTrue(first.remoteWebcams.isEmpty());
        VideoStream localWebcam = firstSession.getLocalWebcamVideoStream();
        // The state is a Boolean object; before a successful join, the local audio state reads as
        // null, as lockedRoomIsRefused checks.
        assertEquals(Boolean.TRUE, firstSession.getLocalStreamVideoState());

        Recorder second = new Recorder();
        IG2MFreeSession secondSession = join(second);
        // Both sides are awaited, because each session learns of the other on its own.
        await(() -> first.remoteWebcams.size() == 1 && second.remoteWebcams.size() == 1);

        // Each sees the other's webcam, connected through offer, answer and candidates in the signaling.
        assertEquals(1, first.remoteWebcams.size());
        assertEquals(1, second.remoteWebcams.size());
        // The first participant's local webcam is the very stream that the second sees as remote.
        assertEquals(localWebcam.getStreamId(), second.remoteWebcams.get(0).getStreamId());
        assertEquals(VideoStream.ConnectionState.CONNECTED, first.remoteWebcams.get(0).getConnectionState());
        assertEquals(VideoStream.ConnectionState.CONNECTED, second.remoteWebcams.get(0).getConnectionState());

        secondSession.leave();
        idle();
        assertEquals("[joined, left]", second.events.toString());
        // Emptied through onRemoteWebcamStreamRemoved once the second participant has left.
        assertTrue(first.remoteWebcams.isEmpty());
        // The presence count drops from 2 back to 1.
        assertEquals(1, activePeers());

        firstSession.leave();
        idle();
        assertEquals(0, activePeers());
    }

    @Test
    public void localWebcamStreamShowsVideoTurnedOff() throws InterruptedException {
        Recorder recorder = new Recorder();
        IG2MFreeSession session = join(recorder);
        session.setLocalStreamVideoState(false);
        idle();

        assertFalse(session.getLocalWebcamVideoStream().getVideoState());
        session.leave();
        idle();
    }

    @Test
    public void lockedRoomIsRefused() {
        // The room is locked before anyone joins.
        new Firebase(G2MFree.SIGNALING_URL).child("sessions").child(_room).child("locked").setValue(true);
        Recorder recorder = new Recorder();
        IG2MFreeSession session = G2MFree.createSession(_room);
        session.join(recorder);
        idle();

        // The join fails with ROOM_LOCKED, and nothing else is reported.
        assertEquals("[failed ROOM_LOCKED]", recorder.events.toString());
        // A refused join writes no peer entry for the room.
        assertNull(read("sessionPeers/" + _room));
        // No local stream exists, so the audio state is null.
        assertNull(session.getLocalStreamAudioState());
    }

    @Test
    public void remoteStreamAndSharingFollowSignaling() throws InterruptedException {
        Recorder first = new Recorder();
        IG2MFreeSession firstSession = join(first);
        Recorder second = new Recorder();
        IG2MFreeSession secondSession = join(second);
        await(() -> first.remoteWebcams.size() == 1);
        VideoStream secondAsSeenByFirst = first.remoteWebcams.get(0);
        // The remote stream object is kept; the later checks read the same object after it has
        // been updated in place.
        assertTrue(secondAsSeenByFirst.getAudioState());

        secondSession.setLocalStreamAudioState(false);
        secondSession.setLocalStreamVideoState(false);
        idle();
        assertFalse(secondAsSeenByFirst.getAudioState());
        assertFalse(secondAsSeenByFirst.getVideoState());

        Firebase content = new Firebase(G2MFree.SIGNALING_URL).child("sessions").child(_room).child("currentContent");
        content.setValue("document://" + UUID.randomUUID());
        idle();
        assertTrue(firstSession.isDocumentSharing());
        content.removeValue();
        idle();
        assertFalse(firstSession.isDocumentSharing());
        // No screen events appear, only the document pair after the join.
        assertEquals("[joined, document added, document removed]", first.events.toString());

        secondSession.leave();
        firstSession.leave();
        idle();
    }

    @Test
    public void droppedConnectionRejoins() throws InterruptedException {
        Recorder recorder = new Recorder();
        IG2MFreeSession session = join(recorder);
        try {
            // Going offline drops this session's presence, so the room counts 0 peers.
            Firebase.goOffline();
            idle();
            assertEquals(0, activePeers());
        } finally {
            // Done in finally, so that a failed assertion cannot leave Firebase offline for the
            // tests after this one.
            Firebase.goOnline();
        }
        // Once back online, the session's presence returns.
        await(() -> activePeers() == 1);

        // The drop and the recovery are reported in this order, with no second join.
        assertEquals("[joined, reconnecting, reconnected]", recorder.events.toString());
        session.leave();
        idle();
    }

    /**
     * A bare component whose start and dispose do nothing; it only supplies the signaling
     * component that the classes below need.
     */
    private static IModelComponent component(final ISignalingComponent signaling) {
        return new IModelComponent() {
            @Override public void startSignaling() { }
            @Override public void dispose() { }
            @Override public ISignalingComponent getSignalingComponent() { return signaling; }
        };
    }

    @Test
    public void remoteScreenSharingFollowsCurrentContent() throws InterruptedException {
        Recorder first = new Recorder();
        IG2MFreeSession firstSession = join(first);

        // Another client of the room shares its screen, publishing it with the project's own classes.
        Firebase root = new Firebase(G2MFree.SIGNALING_URL);
        // These writes fake the presence nodes that a joined peer named "sharer" would write: its
        // connected flag and a server timestamp.
        root.child("sessionPeers/" + _room + "/sharer/connected").setValue(true);
        root.child("sessions/" + _room + "/peerPresenceActivities/sharer").setValue(ServerValue.TIMESTAMP);
        final IModelComponent signaling = component(new FirebaseDataModel(G2MFree.SIGNALING_URL, "token", null));
        IModelComponent sharer = component(new FirebasePeer(signaling.getSignalingComponent(), _room, "sharer", null));
        // Publishes a stream with id "screen" and type SCREEN_SHARING under the peer "sharer".
        new DataModelLocalStream(sharer, "screen", IDataModelStream.Type.SCREEN_SHARING).postLocalStream();
        final RTCController rtcController = new RTCController(true, true);
        // When a subscription to the screen stream arrives, the listener answers it with an
        // outbound connection, which does the sharer's side of the signaling.
        new DataModelLocalStreamSubscriptions(signaling, _room, "sharer", "screen", new IDataModelLocalStreamSubscriptions.Listener() {
            @Override
            public void onRemoteSubscriptionAdded(String streamId, IDataModelLocalStreamSubscriptions.OutboundConnectionCreationListener listener) {
                // Each subscription gets a connection with a new random id.
                new DataModelOutboundConnection(signaling, _room, UUID.randomUUID().toString(), streamId, "sharer", listener, rtcController).startSignaling();
            }

            @Override
            public void onRemoteSubscriptionVoided(String subscriptionId) { }
        }).startSignaling();

        Firebase content = root.child("sessions/" + _room + "/currentContent");
        // The value names the peer and stream ids posted above, which makes the first session
        // report the screen as shared.
        content.setValue("shared-stream://sharer/screen");
        await(() -> first.events.contains("screen added"));
        // A screen share is reported as a screen and never added to the webcam list.
        assertTrue(first.remoteWebcams.isEmpty());
        content.removeValue();
        // Removing currentContent ends the screen share.
        await(() -> first.events.contains("screen removed"));

        firstSession.leave();
        idle();
    }
}
