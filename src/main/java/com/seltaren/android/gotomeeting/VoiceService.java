package com.seltaren.android.gotomeeting;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.seltaren.gotomeeting.IVoiceSession;
import com.seltaren.gotomeeting.VoipSession;

import unnamed.HeadsetManager;

/**
 * Service that exposes the VOIP session to bound clients.
 */
public class VoiceService extends Service
{

    private IVoiceSession voiceSession;


    /**
     * When the service is created it is necessary to set up the
     * voiceSession and register the service with the headset manager.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        // The session is created before the headset manager registration.
        this.voiceSession = new VoipSession(); 
        HeadsetManager.getInstance().register(this);
    }


    /**
     * Returns the voice session held by this service.
     * 
     * @param intent incoming intent
     * 
     * @return reference to the Voice Session object
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        // The same session object is returned for every bind, so VoipSession must be an IBinder.
        return (IBinder) this.voiceSession;
    }

    /**
     * Method to override onDestroy and clean up the headset manager.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Headset cleanup runs after the base teardown.
        HeadsetManager.getInstance().cleanup2();
    }
}
