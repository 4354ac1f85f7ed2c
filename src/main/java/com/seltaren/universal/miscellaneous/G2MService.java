package com.seltaren.universal.miscellaneous;

import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.seltaren.universal.ui.helpers.G2MNotification;
import com.google.inject.Inject;

import roboguice.service.RoboService;

/**
 * Bound service that hands out the injected {@link IG2MController} as its
 * binder and can show the in call notification while in the foreground.
 */
public class G2MService extends RoboService {
    @Inject
    private IG2MController _g2mController;

    @Override
    public boolean bindService(Intent service, ServiceConnection conn, int flags) {
        return super.bindService(service, conn, flags);
    }

    @Override
    public IBinder onBind(Intent intent) {

        // make the service background by default
        setServiceBackground();

        _g2mController.setService(G2MService.this);
        return (IBinder)_g2mController;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the service is killed by the system, it should restart itself
        return START_STICKY;
    }

    // Takes the service out of the foreground and removes its notification
    public void setServiceBackground() {
        stopForeground(true);
    }

    public void setServiceForeground() {
        startForeground(1001, G2MNotification.getInstance(getApplicationContext()).getNotification());
    }
}
