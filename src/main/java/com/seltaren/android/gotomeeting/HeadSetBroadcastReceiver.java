package com.seltaren.android.gotomeeting;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;

import java.util.Vector;

import unnamed.HeadSetListener;
import unnamed.Logger;

/**
 * Notification when the user plugs in or unplugs the headset (wired or BT).
 *
 */
public class HeadSetBroadcastReceiver extends BroadcastReceiver {
	//
	// Static Members, Methods
	//
	
	/* Listeners */
	private static Vector<HeadSetListener> listeners = new Vector<HeadSetListener>( 3 );  // 3 is just a starting size -- can grow if needed.
	
	//
	// Static Methods
	//
	
	/**
	 * Add a listener for when user's headset is plugged in.
	 * 
	 * @param l
	 */
	public static synchronized void addListener( HeadSetListener l ) {
		// Listeners are held in a static list shared by every receiver instance, and they stay
		// there until removed. A listener added twice is notified twice.
		listeners.add( l );
	}
	
	/**
	 * Remove a listener for when the user's headset is plugged in.
	 * 
	 * @param l
	 */
	public static synchronized void removeListener( HeadSetListener l ) {
		// Vector.remove drops only the first matching entry, so a listener added twice stays
		// registered once.
		if ( listeners.contains( l ) ) {
			listeners.remove( l );
		}
	}
		
	//
	// Overrides
	//
	
	@Override
	public void onReceive( final Context context, final Intent intent ) {
		if ( listeners != null ) {
			Bundle extras = intent.getExtras();
			boolean mute;
			
			// Default back to "is there any way we can receive sound?"
			String action = intent.getAction();
			AudioManager audioManager = (AudioManager) context.getSystemService( Context.AUDIO_SERVICE );
			// Baseline: mute only when neither a wired headset nor Bluetooth A2DP can carry sound.
			// The branches below may override this.
			mute = !audioManager.isWiredHeadsetOn()  &&  !audioManager.isBluetoothA2dpOn();
			if ( android.bluetooth.BluetoothDevice.ACTION_ACL_CONNECTED.equals( action ) ) {
				// Bluetooth connected - don't mute if it is a headset
				BluetoothDevice device = intent.getParcelableExtra( BluetoothDevice.EXTRA_DEVICE );
				if ( device != null ) {
					BluetoothClass btClass = device.getBluetoothClass();
					if ( btClass != null ) {
						int majorClass = btClass.getDeviceClass();
						// Only these three audio device classes count as a headset. Any other
						// Bluetooth device keeps the baseline value.
						if ( majorClass == BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES 
						|| majorClass == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE 
						|| majorClass == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET ) {
							mute = false;
						}
					} else {
						Logger.warn( "Unexpected device.getBluetoothClass method returned null." );
					}
				} else {
					Logger.warn( "Unexpected intent.getParcelableExtra( BluetoothDevice.EXTRA_DEVICE ) method returned null." );
				}
			} else if ( android.bluetooth.BluetoothDevice.ACTION_ACL_DISCONNECTED.equals( action ) ) {
				// Bluetooth disconnected - if it was a headset, mute unless a wired headset is plugged in.
				BluetoothDevice device = intent.getParcelableExtra( BluetoothDevice.EXTRA_DEVICE );
				if ( device != null ) {
					BluetoothClass btClass = device.getBluetoothClass();
					if ( btClass != null ) {
						int majorClass = btClass.getDeviceClass();
						if ( majorClass == BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES 
						|| majorClass == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE 
						|| majorClass == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET ) {
							// The A2DP state is not consulted here, so only a plugged wired
							// headset keeps the user unmuted.
							mute = !audioManager.isWiredHeadsetOn();
						}
					} else {
						Logger.warn( "Unexpected device.getBluetoothClass method returned null." );
					}
				} else {
					Logger.warn( "Unexpected intent.getParcelableExtra( BluetoothDevice.EXTRA_DEVICE ) method returned null." );
				}
			} else if ( android.bluetooth.BluetoothAdapter.ACTION_STATE_CHANGED.equals( action ) ) {
				// Bluetooth turning off or off - mute unless a wired headset is plugged in.
				int state = intent.getIntExtra( android.bluetooth.BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE );
				// A missing EXTRA_STATE yields Integer.MIN_VALUE, which matches neither state, so
				// the baseline stands.
				if ( android.bluetooth.BluetoothAdapter.STATE_TURNING_OFF == state 
				|| android.bluetooth.BluetoothAdapter.STATE_OFF == state ) {
					mute = !audioManager.isWiredHeadsetOn();
				}
			} else {
				// Wired headset plug state changed - log the current configuration
				Integer state = (Integer) extras.get( "state" );
				String name = (String)extras.get( "name" );
				Integer hasMic = (Integer)extras.get( "microphone" );
				Logger.info( "Current head set configuration - state: " + ( state == 1 ? "plugged" : "unplugged" ) 
						+ ", name: " + name 
						+ ", microphone: " + ( hasMic == 1 ? "" : "no " ) + "mic" );
				
				// If user unplugged headset and there's no bluetooth, then mute user.
				mute = ( state == 0 ) && !audioManager.isBluetoothA2dpOn();
			}
			
			// Every listener is told the result, including unmute (false), so they can restore
			// sound.
			int numListeners = listeners.size();
			for ( int i = 0; i < numListeners; i++ ) {
				HeadSetListener l = listeners.get( i );
				l.setMuted( mute );
			}
			
			if ( mute ) {
				Logger.info( "Muting user because no headset is plugged in" );
			}
		}
	}
}
