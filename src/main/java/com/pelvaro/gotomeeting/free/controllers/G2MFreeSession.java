/*
 * Drives one free session from join to leave. join reads the room's locked flag once, then
 * startDataModel builds a DataModel whose three inner listeners report authentication results,
 * reconnect needs and remote media. Those callbacks fill the remote webcam map and the single
 * screen-sharing slot with VideoStreams, and each change is passed on to the current session
 * listener. The synchronized methods share the data model, the cached local stream and the remote
 * streams. disposeDataModel empties all of them, and it runs on leave, on a failed authentication
 * and on every reconnect before a new DataModel is started.
 */
package com.pelvaro.gotomeeting.free.controllers;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.pelvaro.gotomeeting.free.datamodel.DataModel;
import com.pelvaro.gotomeeting.free.datamodel.IDataModel;
import com.pelvaro.gotomeeting.free.ui.VideoStream;

import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.VideoTrack;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A free session: joins the session's room through a DataModel and turns what the data model
 * reports into VideoStreams for the session listener. A room whose session node holds
 * locked = true is refused. A dropped signaling connection is reported as reconnecting, and when
 * it comes back the session joins again with a new DataModel.
 */
public class G2MFreeSession implements IG2MFreeSession {

    private static final String TAG = "G2MFreeSession";

    /**
     * Together these name the path sessions/<sessionId>/locked in the signaling database, which
     * holds the room's lock flag that join reads.
     */
    private static final String SESSIONS = "sessions";
    private static final String LOCKED = "locked";
    /**
     * Prefix of the free-session link; getWebUrl appends the URL-encoded session id to it.
     */
    private static final String LINK = "col-g2m-free-1://join?sessionId=";

    private final String _sessionId;
    private final String _signalingUrl;
    /**
     * Random for each session object and kept across reconnects, because reconnect passes the same
     * value to the new DataModel.
     */
    private final String _localPeerId;
    /**
     * Posts onto the main looper, so leave's onLeft runs on the main thread after leave has
     * returned.
     */
    private final Handler _mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Null before the room read succeeds and after any dispose; the state getters then return null
     * and the setters do nothing.
     */
    private DataModel _dataModel;
    private JoinListener _joinListener;
    private SessionListener _sessionListener;
    /**
     * True from reconnect until the next authentication result. It decides whether that result
     * goes to the session listener as a reconnect outcome or to the join listener.
     */
    private boolean _reconnecting;
    private VideoStream _localWebcamStream;
    /**
     * Insertion order makes a listener registered late hear the remote webcams in the order they
     * arrived.
     */
    private final Map<String, VideoStream> _remoteWebcamStreams = new LinkedHashMap<>();
    /**
     * Only one screen share is held; a new one overwrites it.
     */
    private VideoStream _screenSharingStream;

    public G2MFreeSession(String sessionId, String signalingUrl) {
        _sessionId = sessionId;
        _signalingUrl = signalingUrl;
        _localPeerId = UUID.randomUUID().toString();
    }

    @Override
    public void join(JoinListener listener) {
        _joinListener = listener;
        // A one-time read, so later changes to the flag do not affect this session. A null value
        // (no flag) or false lets the join go on; only true fails it.
        new Firebase(_signalingUrl).child(SESSIONS).child(_sessionId).child(LOCKED)
                .addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Boolean locked = dataSnapshot.getValue(Boolean.class);
                if (locked != null && locked) {
                    _joinListener.onJoinFailed(ErrorCode.ROOM_LOCKED);
                } else {
                    // The first DataModel gets null audio and video states; only a reconnect
                    // passes the states that were actually in use.
                    startDataModel(null, null);
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                Log.e(TAG, "Failed to read the room: " + firebaseError.getMessage());
                _joinListener.onJoinFailed(ErrorCode.SERVER_ERROR);
            }
        });
    }

    @Override
    public synchronized void leave() {
        // Disposing first reports every remote stream as removed before onLeft is sent.
        disposeDataModel();
        // Captured now, so the listener registered at leave time gets onLeft even if it is
        // unregistered before the posted task runs.
        final SessionListener listener = _sessionListener;
        // Reported after the leave's own signaling callbacks have run.
        _mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onLeft();
                }
            }
        });
    }

    /**
     * A listener registered after streams were added hears of each of them at once.
     */
    @Override
    public synchronized void registerSessionListener(SessionListener sessionListener) {
        // Passing null works like unregisterSessionListener and replays nothing.
        _sessionListener = sessionListener;
        if (sessionListener != null) {
            for (VideoStream videoStream : _remoteWebcamStreams.values()) {
                sessionListener.onRemoteWebcamStreamAdded(videoStream);
            }
            if (_screenSharingStream != null) {
                sessionListener.onRemoteScreensharingAdded(_screenSharingStream);
            }
        }
    }

    @Override
    public synchronized void unregisterSessionListener() {
        _sessionListener = null;
    }

    /**
     * Null while the local stream has no video track, e.g. on a device without a camera.
     */
    @Override
    public synchronized VideoStream getLocalWebcamVideoStream() {
        // Built once and cached until disposeDataModel clears it. With no data model, or a stream
        // without video, it stays null and the next call tries again.
        if (_localWebcamStream == null && _dataModel != null) {
            MediaStream localMediaStream = _dataModel.getLocalMediaStream();
            if (localMediaStream != null && !localMediaStream.videoTracks.isEmpty()) {
                Boolean audioState = _dataModel.getLocalStreamAudioState();
                Boolean videoState = _dataModel.getLocalStreamVideoState();
                // Only the first video track is used, and a null audio or video state from the
                // data model counts as enabled.
                _localWebcamStream = new VideoStream(_dataModel.getLocalStreamId(), localMediaStream.videoTracks.getFirst(),
                        audioState == null || audioState, videoState == null || videoState, VideoStream.ConnectionState.CONNECTED);
            }
        }
        return _localWebcamStream;
    }

    @Override
    public synchronized Boolean getLocalStreamAudioState() {
        return (_dataModel != null) ? _dataModel.getLocalStreamAudioState() : null;
    }

    @Override
    public synchronized Boolean getLocalStreamVideoState() {
        return (_dataModel != null) ? _dataModel.getLocalStreamVideoState() : null;
    }

    @Override
    public synchronized void setLocalStreamAudioState(Boolean enabled) {
        if (_dataModel != null) {
            _dataModel.setLocalStreamAudioState(enabled);
        }
    }

    @Override
    public synchronized void setLocalStreamVideoState(Boolean enabled) {
        if (_dataModel != null) {
            _dataModel.setLocalStreamVideoState(enabled);
        }
    }

    @Override
    public String getSessionId() {
        return _sessionId;
    }

    @Override
    public synchronized boolean isDocumentSharing() {
        return _dataModel != null && _dataModel.isDocumentSharing();
    }

    /**
     * The free-session link of this session, which the join page and the launcher open.
     */
    @Override
    public String getWebUrl() {
        // Uri.encode escapes the id, e.g. a space in it becomes %20.
        return LINK + Uri.encode(_sessionId);
    }

    private synchronized void startDataModel(Boolean audioState, Boolean videoState) {
        // The session id of the link is the room's credential.
        _dataModel = new DataModel(_sessionId, _signalingUrl, _sessionId, _localPeerId, audioState, videoState,
                new AuthenticationListener(), new MediaListener(), new ConnectionListener());
        _dataModel.startSignaling();
    }

    /**
     * Removed remote streams are reported to the session listener.
     */
    private synchronized void disposeDataModel() {
        if (_dataModel != null) {
            _dataModel.dispose();
            _dataModel = null;
        }
        // Cleared so that getLocalWebcamVideoStream builds a new stream from the next DataModel.
        _localWebcamStream = null;
        // Iterates over a copy because removeRemoteWebcam deletes from the map, which would break
        // an iterator over the map itself.
        for (VideoStream videoStream : new ArrayList<>(_remoteWebcamStreams.values())) {
            removeRemoteWebcam(videoStream.getStreamId());
        }
        if (_screenSharingStream != null) {
            removeScreenSharing(_screenSharingStream.getStreamId());
        }
    }

    private synchronized VideoStream findStream(String streamId) {
        VideoStream videoStream = _remoteWebcamStreams.get(streamId);
        // Webcam streams are looked up first; the screen share matches only when its id is equal.
        if (videoStream == null && _screenSharingStream != null && _screenSharingStream.getStreamId().equals(streamId)) {
            videoStream = _screenSharingStream;
        }
        return videoStream;
    }

    private synchronized void removeRemoteWebcam(String streamId) {
        // An unknown id removes nothing and sends no callback.
        VideoStream videoStream = _remoteWebcamStreams.remove(streamId);
        if (videoStream != null && _sessionListener != null) {
            _sessionListener.onRemoteWebcamStreamRemoved(videoStream);
        }
    }

    private synchronized void removeScreenSharing(String streamId) {
        // A removal for any id other than the current share's id is ignored, so a late removal of
        // an older share leaves the current one in place.
        if (_screenSharingStream != null && _screenSharingStream.getStreamId().equals(streamId)) {
            VideoStream videoStream = _screenSharingStream;
            _screenSharingStream = null;
            if (_sessionListener != null) {
                _sessionListener.onRemoteScreensharingRemoved(videoStream);
            }
        }
    }

    private class AuthenticationListener implements IDataModel.AuthenticationListener {

        @Override
        public void onAuthenticationSuccessful() {
            // The flag is cleared here so that a later authentication result is not mistaken for a
            // reconnect.
            if (_reconnecting) {
                _reconnecting = false;
                SessionListener listener = _sessionListener;
                if (listener != null) {
                    listener.onReconnectSuccessful();
                }
            } else {
                _joinListener.onJoinSuccessful();
            }
        }

        @Override
        public void onAuthenticationFailed() {
            // Dispose runs first, so the listener hears the stream removals before it hears of the
            // failure.
            disposeDataModel();
            if (_reconnecting) {
                _reconnecting = false;
                SessionListener listener = _sessionListener;
                if (listener != null) {
                    listener.onReconnectFailed();
                }
            } else {
                _joinListener.onJoinFailed(ErrorCode.FIREBASE_AUTHENTICATION_ERROR);
            }
        }
    }

    private class ConnectionListener implements IDataModel.ConnectionListener {

        @Override
        public void onReconnectNeeded() {
            // Only tells the listener; the data model is rebuilt later, in reconnect.
            SessionListener listener = _sessionListener;
            if (listener != null) {
                listener.onReconnecting();
            }
        }

        /**
         * While the connection was down the signaling server ran this peer's disconnect writes, so
         * the peer, its stream and its connections are posted again by a new DataModel.
         */
        @Override
        public void reconnect() {
            // The states are read before disposeDataModel nulls the data model, because the
            // getters would return null after that. The whole swap happens under one hold of the
            // monitor.
            synchronized (G2MFreeSession.this) {
                Boolean audioState = getLocalStreamAudioState();
                Boolean videoState = getLocalStreamVideoState();
                disposeDataModel();
                // Set before the new DataModel starts, so its authentication result is routed as a
                // reconnect outcome.
                _reconnecting = true;
                startDataModel(audioState, videoState);
            }
        }
    }

    private class MediaListener implements IDataModel.MediaListener {

        @Override
        public void updateRemoteStreamConnectionState(String streamId, PeerConnection.IceConnectionState connectionState) {
            // Ids with no held stream, e.g. an update that arrives after a removal, are ignored.
            VideoStream videoStream = findStream(streamId);
            if (videoStream != null) {
                videoStream.updateConnectionState(connectionState);
            }
        }

        @Override
        public void addRemoteWebcamVideoTrack(String streamId, VideoTrack videoTrack, boolean audioStateEnabled, boolean videoStateEnabled) {
            // A new remote webcam starts as CONNECTING until a connection-state update changes it.
            VideoStream videoStream = new VideoStream(streamId, videoTrack, audioStateEnabled, videoStateEnabled, VideoStream.ConnectionState.CONNECTING);
            SessionListener listener;
            synchronized (G2MFreeSession.this) {
                // An existing stream with the same id is replaced without a removal callback. The
                // listener is called only after the monitor is released.
                _remoteWebcamStreams.put(streamId, videoStream);
                listener = _sessionListener;
            }
            if (listener != null) {
                listener.onRemoteWebcamStreamAdded(videoStream);
            }
        }

        @Override
        public void updateRemoteStreamAudioState(String streamId, boolean audioStateEnabled) {
            VideoStream videoStream = findStream(streamId);
            if (videoStream != null) {
                videoStream.updateAudioState(audioStateEnabled);
            }
        }

        @Override
        public void updateRemoteStreamVideoState(String streamId, boolean videoStateEnabled) {
            VideoStream videoStream = findStream(streamId);
            if (videoStream != null) {
                videoStream.updateVideoState(videoStateEnabled);
            }
        }

        @Override
        public void removeRemoteWebcamVideoTrack(String streamId) {
            removeRemoteWebcam(streamId);
        }

        @Override
        public void addRemoteScreensharingVideoTrack(String streamId, VideoTrack videoTrack) {
            // A screen share gets no audio or video flags from the data model, so both start as
            // true.
            VideoStream videoStream = new VideoStream(streamId, videoTrack, true, true, VideoStream.ConnectionState.CONNECTING);
            SessionListener listener;
            synchronized (G2MFreeSession.this) {
                _screenSharingStream = videoStream;
                listener = _sessionListener;
            }
            if (listener != null) {
                listener.onRemoteScreensharingAdded(videoStream);
            }
        }

        @Override
        public void removeRemoteScreensharingVideoTrack(String streamId) {
            removeScreenSharing(streamId);
        }

        @Override
        public void addRemoteDocumentSharing() {
            // No stream is held for document sharing; these events only pass through, and
            // isDocumentSharing asks the data model.
            SessionListener listener = _sessionListener;
            if (listener != null) {
                listener.onRemoteDocumentSharingAdded();
            }
        }

        @Override
        public void removeRemoteDocumentSharing() {
            SessionListener listener = _sessionListener;
            if (listener != null) {
                listener.onRemoteDocumentSharingRemoved();
            }
        }
    }
}
