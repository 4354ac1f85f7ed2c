/*
 * Loads and initializes the native library once, on a background AsyncTask. The first initialize
 * call starts the task; later calls only replace the pending path. _initLatch opens once native
 * initialization finishes.
 */
package com.seltaren.android.gotomeeting;

import android.os.AsyncTask;

import java.util.concurrent.CountDownLatch;

public class JNI
{
	private static Boolean _initStarted = false;
	private static String _pendingPath = "";
	private static CountDownLatch _initLatch = new CountDownLatch(1);
	// Loads the native library and initializes it off the main thread
	private static AsyncTask<Void,Void,Void> initTask = new AsyncTask<Void, Void, Void>()
	{
		@Override
		protected Void doInBackground( Void... params )
		{
			System.loadLibrary( "GoToMeetingJNI" );
			_initJNI( _pendingPath );
			_initLatch.countDown();
			return null;
		}
	};
	
	static void initialize(String path){
		synchronized( _initStarted ) {
			// The task reads the path when it runs, so a call made before then can still change
			// it.
			_pendingPath = path;
			if(!_initStarted) {
				_initStarted = true;
				// An AsyncTask runs only once, and a second execute throws IllegalStateException,
				// so the flag guards this call.
				initTask.execute();				
			}
		}
		
	}
	
	private static native void _initJNI(String path);
}
