/*
 * Declares the contract for a meeting session model: callers register SessionListener objects,
 * connect with conference and dial-in details, and then reach the session, chat manager, audio
 * controller and new channels through it.
 */
package com.seltaren.android.gotomeeting;

import unnamed.AudioController;
import unnamed.ChannelParams;
import unnamed.Channel;
import unnamed.ChatManager;
import unnamed.ConferenceInfoModel;
import unnamed.DialInfoModel;
import unnamed.Session;
import unnamed.SessionListener;

public abstract interface IG2MModel
{
  public abstract void addListener(final SessionListener listener);

  public abstract void removeListener(final SessionListener listener);

  public abstract void reset();

  /**
   * Declared to throw Exception, so every caller must handle a failed connect.
   */
  public abstract void connect(final ConferenceInfoModel cim, final DialInfoModel dialInfo) throws Exception;

  public abstract void disconnect();

  public abstract boolean isConnected();

  public abstract Session getSession();

  public abstract ChatManager getChatManager();

  public abstract AudioController getAudioController();

  public abstract Channel createChannel(int destId, int priority, int tag, ChannelParams params);
}
