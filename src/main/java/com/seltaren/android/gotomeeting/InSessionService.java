/*
 * Android service that creates one G2MModel when it starts and hands that same object to every
 * binding client, dropping its reference when destroyed.
 */
package com.seltaren.android.gotomeeting;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import unnamed.G2MModel;
import unnamed.AppLogger;

public class InSessionService extends Service
{
  @Override
  public IBinder onBind(Intent intent)
  {
    // The model itself is returned as the binder, so this cast holds only if the G2MModel instance
    // also implements IBinder.
    return (IBinder) sessionModel;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    sessionModel = new G2MModel();
  }

  @Override
  public void onDestroy()
  {
    AppLogger.debug("InSessionService.onDestroy()");
    sessionModel = null;
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public boolean onUnbind(Intent intent)
  {
    AppLogger.debug("InSessionService.onUnbind()");
    return super.onUnbind(intent);
  }

  private IG2MModel sessionModel;
}
