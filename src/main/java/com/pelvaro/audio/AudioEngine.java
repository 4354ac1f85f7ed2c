/*
 * Implements IAudioEngine by passing each call's arguments unchanged to a private native method
 * with the same name plus a leading underscore, and returning that method's int result as is.
 * AudioEngineFactory loads the CommonComponentsJNI library in its static initializer before it
 * creates the one shared instance, so calls made through the factory's instance can bind to native
 * code.
 */
package com.pelvaro.audio;

import android.content.Context;

public class AudioEngine implements IAudioEngine {

	@Override
	public int connect(Context context, String container, IAudioDispatchHandler dispatchHandler) {
		// Nothing here keeps the Context or the dispatch handler; they go straight to native code.
		return _connect( context, container, dispatchHandler );
	}

	@Override
	public int disconnect() {
		return _disconnect();
	}

	@Override
	public int mute(boolean muted, int connId, boolean self, int requestId) {
		return _mute( muted, connId, self, requestId );
	}

	@Override
	public int drop(int connectionId, int requestId) {
		return _drop( connectionId, requestId );
	}
	
	@Override
	public int enableEchoSuppression(boolean enabled) {
		return _enableEchoSuppression( enabled );
	}
	
	@Override
	public int enableEchoCancellation(boolean enabled) {
		return _enableEchoCancellation( enabled );
	}
		
	// JNI routines
	private native int _connect(Context context, String container, IAudioDispatchHandler dispatchHandler);
	private native int _disconnect();
	private native int _mute(boolean muted, int connId, boolean self, int requestId);
	private native int _drop(int connectionId, int requestId);
	private native int _enableEchoSuppression(boolean enabled);
	private native int _enableEchoCancellation(boolean enabled);
}
