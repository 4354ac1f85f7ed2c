/*
 * Holds the state of one remote stream: its id, its WebRTC video track, its audio and video flags
 * and a coarse connection state. Each update method stores the new value and passes it with the
 * stream id to the Listener, if one is set. updateConnectionState folds ICE states into three
 * values and notifies only when the value changes. The renderer methods share the object lock, so
 * attaching and detaching a VideoRenderer on the track cannot interleave.
 */
package com.pelvaro.gotomeeting.free.ui;

import android.util.Log;

import org.webrtc.PeerConnection;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoTrack;

public class VideoStream
{
	private static final String TAG = VideoStream.class.getSimpleName();

	/**
	 * These are the three values that updateConnectionState maps the many ICE connection states
	 * onto.
	 */
	public static enum ConnectionState
	{
		DISCONNECTED,
		CONNECTING,
		CONNECTED;
	}

	private boolean _audioEnabled;
	private ConnectionState _connectionState;
	private Listener _listener;
	private VideoRenderer.Callbacks _renderer;
	/**
	 * This is the exact VideoRenderer attached to the track, kept so that removeRenderer can
	 * detach that same object.
	 */
	private VideoRenderer _videoRenderer;
	private String _streamId;
	private VideoTrack _videoTrack;
	private boolean _videoEnabled;

	/**
	 * videoTrack may be null; the renderer methods then only store the callbacks and attach
	 * nothing.
	 */
	public VideoStream(String streamId, VideoTrack videoTrack, boolean audioEnabled, boolean videoEnabled, ConnectionState connectionState)
	{
		_streamId = streamId;
		_videoTrack = videoTrack;
		_audioEnabled = audioEnabled;
		_videoEnabled = videoEnabled;
		_connectionState = connectionState;
	}

	public void dispose()
	{
		// With the listener cleared, later update calls still change the fields but notify no one.
		_listener = null;
		if (_videoTrack != null) {
			_videoTrack.dispose();
			_videoTrack = null;
		}
	}

	public boolean getAudioState()
	{
		return _audioEnabled;
	}
	
	public ConnectionState getConnectionState()
	{
		return _connectionState;
	}

	public synchronized VideoRenderer.Callbacks getRenderer()
	{
		return _renderer;
	}

	public String getStreamId()
	{
		return _streamId;
	}

	public boolean getVideoState()
	{
		return _videoEnabled;
	}
	
	/**
	 * The callbacks are cleared even when nothing was attached, for example after dispose has
	 * nulled the track.
	 */
	public synchronized void removeRenderer()
	{
		this._renderer = null;
		if (_videoRenderer != null) {
			if (_videoTrack != null) {
				_videoTrack.removeRenderer(_videoRenderer);
			}
			_videoRenderer = null;
		}
	}

	public void setListener(Listener listener)
	{
		this._listener = listener;
	}

	/**
	 * Each call wraps the renderer in a new VideoRenderer on the track. removeRenderer clears
	 * the field and detaches that VideoRenderer from the track.
	 */
	public synchronized void setRenderer(VideoRenderer.Callbacks renderer)
	{
		this._renderer = renderer;
		if (_videoTrack != null) {
			_videoRenderer = new VideoRenderer(renderer);
			_videoTrack.addRenderer(_videoRenderer);
		}
	}

	public void updateAudioState(boolean audioEnabled)
	{
		// The listener is notified even when the value is unchanged, unlike updateConnectionState.
		this._audioEnabled = audioEnabled;
		if (_listener != null) {
			_listener.onAudioStateChanged(_streamId, _audioEnabled);
		}
	}

	// map the ICE connection state to the stream's connection state
	public void updateConnectionState(PeerConnection.IceConnectionState state)
	{
		ConnectionState newState;

		switch (state)
		{
			case NEW:
			case CHECKING:
				newState = ConnectionState.CONNECTING;
				break;
			case COMPLETED:
			case CONNECTED:
				newState = ConnectionState.CONNECTED;
				break;
			case DISCONNECTED:
			case CLOSED:
			case FAILED:
				newState = ConnectionState.DISCONNECTED;
				break;
			// Any enum value not listed keeps the current state, so the check below sends no
			// notification.
			default:
				Log.e(TAG, "Got invalid state in updateConnectionState: " + state.name());
				newState = _connectionState;
		}

		// NEW followed by CHECKING maps to CONNECTING both times, so the listener hears about it
		// only once.
		if (_connectionState != newState)
		{
			_connectionState = newState;

			if (_listener != null) {
				_listener.onConnectionStateChanged(_streamId, _connectionState);
			}
		}
	}

	public void updateVideoState(boolean videoEnabled)
	{
		this._videoEnabled = videoEnabled;
		if (_listener != null) {
			_listener.onVideoStateChanged(_streamId, _videoEnabled);
		}
	}
	
	public static interface Listener
	{
		void onAudioStateChanged(String streamId, boolean isAudioEnabled);

		void onConnectionStateChanged(String streamId, ConnectionState state);

		void onVideoStateChanged(String streamId, boolean isVideoEnabled);
	}
}
