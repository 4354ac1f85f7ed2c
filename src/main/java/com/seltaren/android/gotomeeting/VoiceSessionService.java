/*
 * Android service that builds a VoiceModel on creation and returns it as the binder to clients; it
 * registers itself with the shared VoiceSessionManager for its lifetime and unregisters on
 * destroy.
 */
package com.seltaren.android.gotomeeting;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.seltaren.gotomeeting.IVoiceModel;
import com.seltaren.gotomeeting.VoiceModel;

import unnamed.VoiceSessionManager;

public class VoiceSessionService extends Service
{
  private IVoiceModel voiceModel;

  @Override
  public IBinder onBind(Intent intent)
  {
    // The cast requires VoiceModel to also implement IBinder.
    return (IBinder) voiceModel;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    voiceModel = new VoiceModel();
    VoiceSessionManager.getInstance().register(this);
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    VoiceSessionManager.getInstance().unregister();
  }
}
