/*
 * Owns the WebRTC PeerConnectionFactory and one local media stream with an audio track and, if a
 * camera opens, a video track, which RTCConnection adds to its peer connections. The constructor
 * only posts setup to the main looper, so the factory and stream stay null until that task runs.
 * The stream and sources are static, so every instance shares them and a later instance replaces
 * them. Each track starts enabled unless its constructor flag is false, and the getters and
 * setters act on the first track of each kind.
 */
package com.pelvaro.gotomeeting.free.webrtc;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.LinkedList;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public class RTCController
{    
	private static final String TAG = "RTCController";
    
	/**
	 * These are static fields, shared by every instance and overwritten by each instance's setup
	 * task.
	 */
	private static AudioSource _localAudioSource;
	private static MediaStream _localMediaStream;
	private static VideoSource _localVideoSource;

    
	private static final String TURN_PASSWORD = "TURN_PASSWORD_PLACEHOLDER";
	private static final String TURN_SERVER = "turn:turn.example:5060";
	private static final String TURN_USERNAME = "TURN_USERNAME_PLACEHOLDER";
    
	private PeerConnectionFactory _peerConnectionFactory;
    
	/**
	 * A null value is treated as true when the tracks are created.
	 */
	private final Boolean _initialAudioState;
	private final Boolean _initialVideoState;

    // ctor
	public RTCController(Boolean startWithAudio, Boolean startWithVideo)
    {
		_initialAudioState = startWithAudio;
		_initialVideoState = startWithVideo;

		// the factory and local stream are created on the main thread
		Handler mainHandler = new Handler(Looper.getMainLooper());
		// createPeerConnection must not be called before this task runs, because the factory is
		// still null until then.
		mainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				_peerConnectionFactory = new PeerConnectionFactory();
				createLocalMediaStream();
			}
		});
	}

    // create local stream, audio and video
	private synchronized MediaStream createLocalMediaStream()
    {
        // create local stream
		_localMediaStream = _peerConnectionFactory.createLocalMediaStream("ARDAMS");
        
		// AUDIO
        
        // add local audio stream to master stream
        _localAudioSource = _peerConnectionFactory.createAudioSource(new MediaConstraints());
		AudioTrack localAudioTrack = _peerConnectionFactory.createAudioTrack("ARDAMSa0", _localAudioSource);
		// null or true starts the track enabled; only false starts it disabled.
		localAudioTrack.setEnabled(_initialAudioState == null || _initialAudioState == true);
		_localMediaStream.addTrack(localAudioTrack);

		// A video failure is logged and swallowed, leaving an audio-only stream;
		// getLocalStreamVideoState then returns null.
		try
        {
			// VIDEO
            
            // get video capturer
			VideoCapturer videoCapturer = getVideoCapturer();
            
            // add local video stream to master stream
			_localVideoSource = _peerConnectionFactory.createVideoSource(videoCapturer, new MediaConstraints());
			
			VideoTrack localVideoTrack = _peerConnectionFactory.createVideoTrack("ARDAMSv0", _localVideoSource);
			localVideoTrack.setEnabled(_initialVideoState == null || _initialVideoState == true);
			_localMediaStream.addTrack(localVideoTrack);
		}
        catch (Exception e)
        {
			Log.e(TAG, "Failed to create video capturer!", e);
		}

		return _localMediaStream;
	}

    // get local audio track
	private AudioTrack getLocalAudioTrack()
    {
		AudioTrack localAudioTrack = null;
        
        // check master stream
		if (_localMediaStream != null)
        {
            // check audio track array... if track array is valid, returns first track
			LinkedList<AudioTrack> localAudioTracks = _localMediaStream.audioTracks;
			if (localAudioTracks != null && !localAudioTracks.isEmpty()) {
				localAudioTrack = localAudioTracks.getFirst();
			}
		}

		return localAudioTrack;
	}

    // get local video track
	private VideoTrack getLocalVideoTrack()
    {
		VideoTrack localVideoTrack = null;
        
        // check master stream
		if (_localMediaStream != null)
        {
            // check video track array... if track array is valid, returns first track
			LinkedList<VideoTrack> localVideoTracks = _localMediaStream.videoTracks;
			if (localVideoTracks != null && !localVideoTracks.isEmpty()) {
				localVideoTrack = localVideoTracks.getFirst();
			}
		}

		return localVideoTrack;
	}

    // try device names until a video capturer can be created
	private VideoCapturer getVideoCapturer()
    {
        // device names
		String[] cameraFacing = { "front", "back" };
		int[] cameraIndex = { 0, 1 };
		int[] cameraOrientation = { 0, 90, 180, 270 };
		for (String facing : cameraFacing)
        {
			for (int index : cameraIndex)
            {
				for (int orientation : cameraOrientation)
                {
					// This tries 16 names: front then back, index 0 then 1, orientation 0 to 270.
					// The first name that opens wins, starting with "Camera 0, Facing front,
					// Orientation 0".
					String name = "Camera " + index + ", Facing " + facing + ", Orientation " + orientation;
					VideoCapturer capturer = VideoCapturer.create(name);
					if (capturer != null) {
						Log.d("G2MFreeRTCClient", "Using camera: " + name);
						return capturer;
					}
				}
			}
		}
        
		// createLocalMediaStream catches this and carries on without video.
		throw new RuntimeException("Failed to open capturer");
	}

    // create peer connection
	public PeerConnection createPeerConnection(PeerConnection.Observer pcObserver)
    {
		LinkedList<PeerConnection.IceServer> iceServers = new LinkedList<PeerConnection.IceServer>();
		// The only ICE server is built from the TURN constants above.
		iceServers.add(new PeerConnection.IceServer(TURN_SERVER, TURN_USERNAME, TURN_PASSWORD));
		
		MediaConstraints constraints = new MediaConstraints();
		constraints.mandatory.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
		
		return _peerConnectionFactory.createPeerConnection(iceServers, constraints, pcObserver);
	}

    // dispose all objects
	public void dispose()
    {
		// The sources and stream are released first, and the factory that created them is released
		// last.
		if (_localVideoSource != null)
        {
            // stop video source, release resources
			_localVideoSource.stop();
			_localVideoSource = null;
		}
		if (_localMediaStream != null)
        {
            // dispose media stream, release resources
			_localMediaStream.dispose();
			_localMediaStream = null;
		}
		if (_localAudioSource != null)
        {
            // dispose audio source, release resources
			_localAudioSource.dispose();
			_localAudioSource = null;
		}
		if(_peerConnectionFactory != null)
        {
            // dispose factory, release resources
			_peerConnectionFactory.dispose();
			_peerConnectionFactory = null;
		}
	}
    
	/**
	 * This shares the lock with createLocalMediaStream, so another thread sees either null or the
	 * fully built stream.
	 */
	public synchronized MediaStream getLocalMediaStream()
    {
		return _localMediaStream;
	}
    
	public Boolean getLocalStreamAudioState()
    {
		// The result is null when there is no audio track, for example before setup or after
		// dispose.
		Boolean state = null;
        
		AudioTrack localAudioTrack = getLocalAudioTrack();
		if (localAudioTrack != null)
        {
			state = localAudioTrack.enabled();
		}
        
		return state;
	}
    
	public Boolean getLocalStreamVideoState()
    {
		Boolean state = null;
        
		VideoTrack localVideoTrack = getLocalVideoTrack();
		if (localVideoTrack != null)
        {
			state = localVideoTrack.enabled();
		}
        
		return state;
	}

	/**
	 * Returns the enabled state after the change, or null if there is no track. The
	 * NullPointerException is only built for the log's stack trace and is never thrown.
	 */
	public Boolean setLocalStreamAudioState(Boolean enable)
    {
		Boolean state = null;
		AudioTrack audioTrack = getLocalAudioTrack();

        // enable or disable audio
		if (audioTrack != null)
        {
			// enable must be non-null, because it unboxes into the track's boolean setter.
			audioTrack.setEnabled(enable);
			state = audioTrack.enabled();
		}
		else
        {
			Log.e(TAG, "Tried to change local audio state, but local audio track was null!", new NullPointerException());
		}

		return state;
	}

	public Boolean setLocalStreamVideoState(Boolean enable)
    {
		Boolean state = null;
		VideoTrack videoTrack = getLocalVideoTrack();

        // enable or disable video
		if (videoTrack != null)
        {
			// The same rules apply as for audio: a null enable fails on unboxing, and the
			// read-back value is returned.
			videoTrack.setEnabled(enable);
			state = videoTrack.enabled();
		}
		else
        {
			Log.e(TAG, "Tried to change local video state, but local video track was null!", new NullPointerException());
		}

		return state;
	}
}
