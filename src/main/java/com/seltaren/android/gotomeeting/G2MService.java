/*
 * Android service that hands out the injected controller to bound clients. Binding drops the
 * foreground notification and attaches this service to the controller first. Start requests return
 * START_STICKY, so the system recreates the service after killing it.
 */
package com.seltaren.android.gotomeeting;

import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.google.inject.Inject;

import roboguice.service.RoboService;

import unnamed.NotificationController;

public class G2MService extends RoboService {

	@Inject private IG2MController controller;
	
	public void startForegroundNotification() {
		// Reusing the same id means repeated calls replace the one notification.
		startForeground(1001, NotificationController.getInstance(getApplicationContext()).getNotification());
	}
	
	public void stopForegroundNotification() {
		stopForeground(true);
	}
	
	@Override
	public boolean bindService(Intent service, ServiceConnection conn, int flags) {
		return super.bindService(service, conn, flags);

	}
	
	@Override
	public IBinder onBind(Intent intent) {
		stopForegroundNotification();
		this.controller.attachService(this);
		// The cast throws ClassCastException if the injected implementation is not also an
		// IBinder.
		return (IBinder)controller;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// we are always sticky!
		return START_STICKY;
	}

}
