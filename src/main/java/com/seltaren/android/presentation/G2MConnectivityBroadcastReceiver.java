package com.seltaren.android.presentation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.util.Vector;

import unnamed.ConnectivityListener;

/**
 * Listens for CONNECTIVITY_ACTION intents that indicate network connectivity has changed either from gone to on or on to gone.
 */
public class G2MConnectivityBroadcastReceiver extends BroadcastReceiver {
	//
	// Static Members, Methods
	//
	
	/* Listeners */
	private static Vector<ConnectivityListener> listeners = new Vector<ConnectivityListener>( 3 );
	
	//
	// Static Methods
	//
	
	/**
	 * Adds a new connectivity listener.
	 * 
	 * @param l
	 */
	public static synchronized void addListener( ConnectivityListener l ) {
		// The list is static and shared by all receiver instances. A listener added twice is
		// notified twice.
		listeners.add( l );
	}
	
	/**
	 * Remove a connectivity listener.
	 * 
	 * @param l
	 */
	public static synchronized void removeListener( ConnectivityListener l ) {
		if ( listeners.contains( l ) ) {
			listeners.remove( l );
		}
	}
		
	//
	// Members
	//
	
	private boolean noConnectivity = false;
	
	//
	// Overrides
	//

	@Override
	public void onReceive( final Context context, final Intent intent ) {
		// Intents with any other action are ignored.
		if ( listeners != null && intent.getAction().equals( ConnectivityManager.CONNECTIVITY_ACTION ) ) {
			// A missing extra defaults to false (connected). Listeners receive true only when
			// connectivity is gone.
			noConnectivity = intent.getBooleanExtra( ConnectivityManager.EXTRA_NO_CONNECTIVITY, false );
			
			ConnectivityListener[] snapshot = listeners.toArray( new ConnectivityListener[0] );
			int numListeners = snapshot.length;
			for ( int i = 0; i < numListeners; i++ ) {
				ConnectivityListener l = snapshot[i];
				l.onConnectivityChanged( noConnectivity );
			}
		}
	}
}
