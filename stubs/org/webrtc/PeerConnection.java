// Plain stand-in for the WebRTC media engine (org.webrtc): the served builds carry only native code.
// A peer connection writes its local streams into its offer or answer as SDP text, gathers one local
// (127.0.0.1) candidate per media section once its local description is set, and builds the remote
// streams from the remote SDP, so both ends of a call learn of each other only through what the
// signaling carries. It reports CHECKING and then CONNECTED once it has both descriptions and a remote
// candidate; no media flows. Callbacks arrive, in order, on the main looper.
package org.webrtc;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class PeerConnection {

    public enum IceConnectionState {
        NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED
    }

    public enum IceGatheringState {
        NEW, GATHERING, COMPLETE
    }

    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
    }

    /**
     * Kept only as data; this stub contacts no server.
     */
    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();
    }

    private static final Random RANDOM = new Random();

    private final Observer _observer;
    /**
     * Callbacks run on the main looper here, whereas the engine calls observers on its own
     * signaling thread.
     */
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private final List<MediaStream> _localStreams = new LinkedList<>();
    private SessionDescription _localDescription;
    private SessionDescription _remoteDescription;
    private IceConnectionState _iceState = IceConnectionState.NEW;
    private boolean _hasRemoteCandidate;
    private volatile boolean _disposed;

    PeerConnection(Observer observer) {
        _observer = observer;
    }

    public boolean addStream(MediaStream stream) {
        return _localStreams.add(stream);
    }

    public void removeStream(MediaStream stream) {
        _localStreams.remove(stream);
    }

    public SessionDescription getLocalDescription() {
        return _localDescription;
    }

    /**
     * The constraints are ignored here, and in createAnswer too.
     */
    public void createOffer(final SdpObserver observer, MediaConstraints constraints) {
        post(new Runnable() {
            @Override
            public void run() {
                observer.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, writeSdp(null)));
            }
        });
    }

    public void createAnswer(final SdpObserver observer, MediaConstraints constraints) {
        post(new Runnable() {
            @Override
            public void run() {
                if (_remoteDescription == null || _remoteDescription.type != SessionDescription.Type.OFFER) {
                    observer.onCreateFailure("CreateAnswer can't be called before SetRemoteDescription with an offer.");
                } else {
                    observer.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, writeSdp(_remoteDescription.description)));
                }
            }
        });
    }

    public void setLocalDescription(final SdpObserver observer, final SessionDescription sdp) {
        post(new Runnable() {
            @Override
            public void run() {
                _localDescription = sdp;
                // No signaling state is checked here, so an out-of-order description still
                // succeeds where the engine would call onSetFailure.
                _observer.onSignalingChange(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
                observer.onSetSuccess();
                gatherCandidates();
                checkConnection();
            }
        });
    }

    public void setRemoteDescription(final SdpObserver observer, final SessionDescription sdp) {
        post(new Runnable() {
            @Override
            public void run() {
                _remoteDescription = sdp;
                _observer.onSignalingChange(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
                for (MediaStream stream : readStreams(sdp.description)) {
                    _observer.onAddStream(stream);
                }
                observer.onSetSuccess();
                checkConnection();
            }
        });
    }

    /** Needs the remote description first, as the real engine does. */
    public boolean addIceCandidate(IceCandidate candidate) {
        if (_remoteDescription == null || candidate == null) {
            return false;
        }
        post(new Runnable() {
            @Override
            public void run() {
                _hasRemoteCandidate = true;
                checkConnection();
            }
        });
        return true;
    }

    /** After this no callback is made. */
    public void dispose() {
        // Only stops later callbacks and drops the local streams; the engine also closes the
        // connection and frees its native objects.
        _disposed = true;
        _localStreams.clear();
    }

    private void post(final Runnable task) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                if (!_disposed) {
                    task.run();
                }
            }
        });
    }

    private void gatherCandidates() {
        _observer.onIceGatheringChange(IceGatheringState.GATHERING);
        int index = 0;
        for (String line : _localDescription.description.split("\r\n")) {
            if (line.startsWith("a=mid:")) {
                // Each candidate is a loopback host candidate on a random port; no network
                // interface is read.
                int port = 49152 + RANDOM.nextInt(16383);
                _observer.onIceCandidate(new IceCandidate(line.substring(6), index++,
                        "candidate:" + index + " 1 udp 2122260223 127.0.0.1 " + port + " typ host"));
            }
        }
        _observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    }

    private void checkConnection() {
        // Connectivity is never tested: both states are reported back to back once the three
        // inputs exist, and FAILED or DISCONNECTED never occur.
        if (_iceState == IceConnectionState.NEW && _localDescription != null && _remoteDescription != null && _hasRemoteCandidate) {
            _iceState = IceConnectionState.CHECKING;
            _observer.onIceConnectionChange(_iceState);
            _iceState = IceConnectionState.CONNECTED;
            _observer.onIceConnectionChange(_iceState);
        }
    }

    /**
     * An offer has a media section for each local track. An answer has one for each section of the offer,
     * sending the local track of that kind where there is one.
     */
    private String writeSdp(String offer) {
        // The SDP carries no ICE credentials, fingerprint or rtpmap lines, which the engine's
        // descriptions do.
        StringBuilder sdp = new StringBuilder("v=0\r\no=- ").append(Math.abs(RANDOM.nextLong()))
                .append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        List<String[]> localTracks = new ArrayList<>();
        for (MediaStream stream : _localStreams) {
            for (AudioTrack track : stream.audioTracks) {
                localTracks.add(new String[] { "audio", stream.label(), track.id() });
            }
            for (VideoTrack track : stream.videoTracks) {
                localTracks.add(new String[] { "video", stream.label(), track.id() });
            }
        }
        if (offer == null) {
            for (String[] track : localTracks) {
                writeSection(sdp, track[0], track[0] + localTracks.indexOf(track), track);
            }
        } else {
            String kind = null;
            for (String line : offer.split("\r\n")) {
                if (line.startsWith("m=")) {
                    kind = line.substring(2, line.indexOf(' '));
                } else if (line.startsWith("a=mid:")) {
                    String[] sending = null;
                    for (String[] track : localTracks) {
                        if (track[0].equals(kind)) {
                            sending = track;
                            localTracks.remove(track);
                            break;
                        }
                    }
                    writeSection(sdp, kind, line.substring(6), sending);
                }
            }
        }
        return sdp.toString();
    }

    private static void writeSection(StringBuilder sdp, String kind, String mid, String[] track) {
        sdp.append("m=").append(kind).append(kind.equals("audio") ? " 9 UDP/TLS/RTP/SAVPF 111\r\n" : " 9 UDP/TLS/RTP/SAVPF 100\r\n");
        sdp.append("a=mid:").append(mid).append("\r\n");
        if (track != null) {
            sdp.append("a=sendrecv\r\na=msid:").append(track[1]).append(' ').append(track[2]).append("\r\n");
        } else {
            sdp.append("a=recvonly\r\n");
        }
    }

    /** The streams the other end sends, from the msid lines of its description. */
    private static List<MediaStream> readStreams(String sdp) {
        Map<String, MediaStream> streams = new LinkedHashMap<>();
        String kind = null;
        for (String line : sdp.split("\r\n")) {
            if (line.startsWith("m=")) {
                kind = line.substring(2, line.indexOf(' '));
            } else if (line.startsWith("a=msid:")) {
                String[] ids = line.substring(7).split(" ");
                MediaStream stream = streams.get(ids[0]);
                if (stream == null) {
                    stream = new MediaStream(ids[0]);
                    streams.put(ids[0], stream);
                }
                if ("audio".equals(kind)) {
                    stream.addTrack(new AudioTrack(ids[1]));
                } else {
                    stream.addTrack(new VideoTrack(ids[1]));
                }
            }
        }
        return new ArrayList<>(streams.values());
    }
}
