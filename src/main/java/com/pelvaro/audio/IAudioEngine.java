/*
 * Declares the audio operations, each returning an int result; AudioEngineFactory.create returns
 * one shared AudioEngine implementation.
 */
package com.pelvaro.audio;

import android.content.Context;

public interface IAudioEngine {
	public int connect(Context context, String container, IAudioDispatchHandler dispatchHandler);
	public int disconnect();
	public int mute(boolean muted, int connId, boolean self, int requestId);
	public int drop(int connectionId, int requestId);
	public int enableEchoSuppression( boolean enabled );
	public int enableEchoCancellation( boolean enabled );
}
