// Stand-in for the native library GoToMeetingJNI, the device's voice engine (a device: not
// rebuilt). It carries no audio. It checks the connect parameters that VoipSession serializes and
// reports what the engine reports back through the dispatch handler, with the event ids and
// fields that G2MVoIPDispatchHandler reads: the network connect, the association of a VoIP
// connection when audio is both received and sent, each mute and unmute, drops and the network
// disconnect. As the engine does, it reports on its own thread, in order, after the call that
// caused the report has returned. A PSTN leg is never associated: no phone line calls in here.
package standin.gotomeetingjni;

import com.seltaren.universal.foundation.debugging.ECError;
import com.seltaren.universal.helpers.voice.IJNIDispatchHandler;
import com.seltaren.universal.util.TContainer;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class GoToMeetingJNI {
    // Event ids as the dispatch handler maps them.
    private static final int EVENT_ASSOCIATION = 3;
    private static final int EVENT_DROP = 4;
    private static final int EVENT_MUTE = 6;
    private static final int EVENT_CONNECT = 11;
    private static final int EVENT_DISCONNECT = 12;
    // Mute states as EMuteState numbers them.
    private static final int UNMUTED = 0;
    private static final int RELAXED = 1;
    private static final int VOIP_TYPE = 1;
    private static final int PIPE_ID = 1;

    private static IJNIDispatchHandler _handler;
    private static int _channelId = 0;
    private static int _nextConnectionId = 1;
    /** Per connection id: {selfState, orgState}. */
    private static final Map<Integer, int[]> _muteStates = new HashMap<Integer, int[]>();
    private static boolean _echoCancellation;
    private static boolean _echoSuppression;
    private static final ExecutorService _engineThread = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "GoToMeetingJNI");
            thread.setDaemon(true);
            return thread;
        }
    });

    private GoToMeetingJNI() {
    }

    /** A failure in the handler is printed and does not stop the engine. */
    private static void report(final IJNIDispatchHandler handler, final int eventId, TContainer event) {
        final String args = event.toString();
        _engineThread.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    handler.handleDispatch(eventId, args);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private static boolean flag(TContainer container, String key) {
        return container != null && "1".equals(String.valueOf((Object) container.get(key)));
    }

    public static int connect(String params, IJNIDispatchHandler handler) {
        TContainer tc = new TContainer();
        if (params == null || handler == null
                || tc.unserialize(new StringReader(params)).code() != ECError.eNoError.code()) {
            return ECError.eBadParameter.code();
        }
        TContainer conference = tc.get("ConferenceParams");
        TContainer vcb = (conference != null) ? (TContainer) conference.get("VCBParams") : null;
        if (vcb == null || !tc.has("CommParams") || !vcb.has("Codec")) {
            return ECError.eBadParameter.code();
        }
        TContainer options = vcb.get("Options");
        boolean withAudio = flag(options, "recv") && flag(options, "send");

        int channelId;
        int connectionId = 0;
        synchronized (GoToMeetingJNI.class) {
            if (_handler != null) {
                return ECError.eBadState.code();
            }
            _handler = handler;
            channelId = ++_channelId;
            if (withAudio) {
                connectionId = _nextConnectionId++;
                _muteStates.put(connectionId, new int[] {UNMUTED, UNMUTED});
            }
        }

        TContainer connect = new TContainer();
        connect.set("currentState", 1);
        connect.set("channelId", channelId);
        report(handler, EVENT_CONNECT, connect);

        if (connectionId != 0) {
            TContainer association = new TContainer();
            association.set("pipeId", PIPE_ID);
            association.set("VoIPConnID", connectionId);
            association.set("PSTNConnID", 0);
            association.set("type", VOIP_TYPE);
            association.set("selfState", UNMUTED);
            association.set("orgState", UNMUTED);
            report(handler, EVENT_ASSOCIATION, association);
        }
        return ECError.eNoError.code();
    }

    /**
     * As the voice client (vc) it sets the self state of its own connection; otherwise it is an
     * organizer's mute of any connection, which the conference reports back to everyone.
     */
    public static int mute(boolean mute, int connectionId, boolean vc, int sequence) {
        IJNIDispatchHandler handler;
        int[] state;
        synchronized (GoToMeetingJNI.class) {
            handler = _handler;
            if (handler == null) {
                return ECError.eBadState.code();
            }
            state = _muteStates.get(connectionId);
            if (state == null) {
                if (vc) {
                    return ECError.eNotFound.code();
                }
                state = new int[] {UNMUTED, UNMUTED};
                _muteStates.put(connectionId, state);
            }
            state[vc ? 0 : 1] = mute ? RELAXED : UNMUTED;
        }
        TContainer event = new TContainer();
        event.set("pipeId", PIPE_ID);
        event.set("connId", connectionId);
        event.set("orgState", state[1]);
        event.set("selfState", state[0]);
        report(handler, EVENT_MUTE, event);
        return ECError.eNoError.code();
    }

    public static int drop(int connectionId) {
        IJNIDispatchHandler handler;
        synchronized (GoToMeetingJNI.class) {
            handler = _handler;
            if (handler == null) {
                return ECError.eBadState.code();
            }
            _muteStates.remove(connectionId);
        }
        TContainer event = new TContainer();
        event.set("pipeId", PIPE_ID);
        event.set("size", 1);
        event.set("0", connectionId);
        report(handler, EVENT_DROP, event);
        return ECError.eNoError.code();
    }

    public static synchronized int enableEchoCancellation(boolean enable) {
        _echoCancellation = enable;
        return ECError.eNoError.code();
    }

    public static synchronized int enableEchoSuppression(boolean enable) {
        _echoSuppression = enable;
        return ECError.eNoError.code();
    }

    public static int disconnect() {
        IJNIDispatchHandler handler;
        int channelId;
        synchronized (GoToMeetingJNI.class) {
            handler = _handler;
            if (handler == null) {
                return ECError.eBadState.code();
            }
            _handler = null;
            _muteStates.clear();
            channelId = _channelId;
        }
        TContainer event = new TContainer();
        event.set("currentState", 0);
        event.set("channelId", channelId);
        report(handler, EVENT_DISCONNECT, event);
        return ECError.eNoError.code();
    }
}
