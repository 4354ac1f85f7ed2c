/*
 * Opened for an invitation link: it passes the link to the meeting info model, starts
 * UILauncherActivity and then closes itself. onCreate only posts a message to its own handler.
 * That handler builds the launch intent, stores the URL, starts the activity, and schedules a
 * second message that finishes this activity two seconds later.
 */
package com.seltaren.android.presentation;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.android.gotomeeting.UILauncherActivity;

import unnamed.LocaleManager;
import unnamed.MeetingInfoModelImpl;

public class LauncherActivity extends Activity
{
	/**
	 * Variables for creation and use of commands and messages
	 */
	private static final int MESSAGE_INVITATION_LINK_SELECTED = 100;
	private static final int MESSAGE_FINISH_THE_ACTIVITY = 101;
	
	/**
	 * Created with the activity on the main thread, so both messages are handled there in the
	 * order they were sent.
	 */
	public Handler messageHandler = new Handler()
	{		
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
	        {
	        	case MESSAGE_INVITATION_LINK_SELECTED:
				{
					Intent intent = new Intent(LauncherActivity.this, UILauncherActivity.class);
					
					// NEW_TASK is set on every path. CLEAR_TOP is added only when the existing
					// launcher is in the pre-meeting or post-meeting stage; a link opened after a
					// meeting has ended, for example, closes the activities above the launcher.
					if(G2MApplication.launcherActivity == null)
					{
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					}
					else if(	(G2MApplication.launcherActivity.getMeetingStage() == G2MApplication.MeetingStage.PostMeeting) ||
								(G2MApplication.launcherActivity.getMeetingStage() == G2MApplication.MeetingStage.PreMeeting))
					{
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					}
					else
					{
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					}

					// The incoming intent must carry data. A URL that contains download.tmpl, in
					// any letter case, is stored as an empty meeting URL; any other URL is stored
					// unchanged.
					String meetingURL = getIntent().getData().toString();					
					
					if (meetingURL.toLowerCase().contains("download.tmpl")) {
						MeetingInfoModelImpl.getInstance().setMeetingUrl("");
					} else {						
						MeetingInfoModelImpl.getInstance().setMeetingUrl(meetingURL);
					}
					
					startActivity(intent);
					
					// Finish this activity after a short delay.
					Message msgToSend = Message.obtain(messageHandler, 0);
					msgToSend.what = MESSAGE_FINISH_THE_ACTIVITY;
					messageHandler.sendMessageDelayed(msgToSend, 2000 /* 2 seconds */);
					
					break;
				}
	        	
	        	case MESSAGE_FINISH_THE_ACTIVITY:
	        	{
	        		// This activity is only used to launch a meeting when an invitation link is selected.
	        		finish();
					break;
				}
	        	
	        }
		}	
	};
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
        // Notifies the LocaleManager of the new Configuration.
		LocaleManager.onConfigurationChanged(newConfig);
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	
    	Message message = Message.obtain(messageHandler, 0);
    	message.what = MESSAGE_INVITATION_LINK_SELECTED;
	    message.sendToTarget();
    }
}
