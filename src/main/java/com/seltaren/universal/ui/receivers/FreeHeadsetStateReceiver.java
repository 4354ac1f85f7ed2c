/*
 * Switches audio output when a wired headset is plugged in or out, but only while the application
 * state is FreeInSession; in any other state the broadcast is ignored. Plugging in turns the
 * speakerphone off, while unplugging or any other state value turns it on.
 */
package com.seltaren.universal.ui.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.seltaren.android.gotomeeting.G2MApplication;

public class FreeHeadsetStateReceiver extends BroadcastReceiver {

	private static final int HEADSET_UNPLUGGED = 0;
    private static final int HEADSET_PLUGGED = 1;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		G2MApplication.EnumApplicationState state = G2MApplication.getApplicationState();
		if(state != G2MApplication.EnumApplicationState.FreeInSession){
			return;			
		}
			
		AudioManager mAudio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		String action = intent.getAction();
		
		if(action.equals(Intent.ACTION_HEADSET_PLUG)){
			// A missing "state" extra defaults to unplugged, so the speakerphone is turned on.
			switch(intent.getIntExtra("state", HEADSET_UNPLUGGED)){
				case HEADSET_UNPLUGGED:
					mAudio.setSpeakerphoneOn(true);
					break;
				case HEADSET_PLUGGED:
					mAudio.setSpeakerphoneOn(false);
					break;
				default:
					mAudio.setSpeakerphoneOn(true);
					break;
			}
			
		}

	}

}
