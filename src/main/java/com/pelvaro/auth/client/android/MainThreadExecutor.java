package com.pelvaro.auth.client.android;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Simple unit for funnelling work to the main
 * thread using {@link Executor}.
 */
public class MainThreadExecutor implements Executor 
{
	private Handler _handler;
	
	public MainThreadExecutor()
	{
		_handler = new Handler(Looper.getMainLooper());
	}
	
	@Override
	public void execute(Runnable command) 
	{
		// Posts the command without waiting. It runs later on the main looper, even when called
		// from the main thread.
		_handler.post(command);
	}
}
