/*
 * Keeps one ongoing status-bar notification under NOTIFICATION_ID in step with the app's state.
 * The constructor builds the Notification and a PendingIntent that opens LauncherActivity once.
 * Each setState call stores the new state and either reposts the notification with that state's
 * text or, for IDLE, cancels it.
 */
package com.seltaren.universal.ui.helpers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.seltaren.android.gotomeeting.R;
import com.seltaren.universal.miscellaneous.ApplicationModel;
import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.ui.activities.LauncherActivity;

public class G2MNotification 
{
	/**
	 * volatile makes the double-checked locking in getInstance publish a fully built instance.
	 */
	private static volatile G2MNotification	_instance; 
	
	private Notification			_notification;
	private PendingIntent			_contentIntent;
	final public static int			NOTIFICATION_ID = 1001;
	private CharSequence			_contentTitle;
	private Context					_context;
	private NotificationManager 	_notificationManager;
	private Intent 					intent;
	
	public enum EnumNotificationState {
		IDLE,
		HALLWAY,
		INSESSION,
		CDMA_CALL_IN_PROGRESS,
		GSM_CALL_IN_PROGRESS,
		FREE_IN_SESSION
	};
	private EnumNotificationState	_currentState;
	
	/**
	 * Only the first call's context is used; later calls return the existing instance and ignore
	 * their argument.
	 */
	public static G2MNotification getInstance(Context context) {
		if (_instance == null) {
			synchronized (G2MNotification.class) {
				if (_instance == null) {
					_instance = new G2MNotification(context);
				}
			}
		}
		return _instance;
	}
	
	private G2MNotification(Context context) {
		_notification = null;
		_contentIntent = null;
		_currentState = EnumNotificationState.IDLE;
		
		// The application context is kept so the singleton holds no activity.
		_context = context.getApplicationContext();
		_notificationManager = (NotificationManager)_context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		intent = new Intent(_context, LauncherActivity.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from outside an
		// activity context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		_contentIntent = PendingIntent.getActivity(_context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);	
		_contentTitle = getResourceString(R.string.app_name);

		_notification = new Notification();
		_notification.tickerText = _contentTitle;
		// Ongoing and no-clear, so the clear-all action does not remove it; only cancel does.
		_notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;		
		_notification.icon = R.drawable.g2m_notification;		
	}

	private String getResourceString(int resourceId) {
		return ApplicationModel.getInstance().getContext().getString(resourceId);		
	}

	private String getStateText() {
		String result = "";
		
		// INSESSION and FREE_IN_SESSION share one text; IDLE reaches the default and yields an
		// empty string, but updateNotification never asks for it.
		switch(_currentState) {
		case HALLWAY:
			result = getResourceString(R.string.Notification_Hallway_Text);
			break;
		case INSESSION:
		case FREE_IN_SESSION:
			result = getResourceString(R.string.Notification_InSession_Text);
			break;
		case CDMA_CALL_IN_PROGRESS:
			result = getResourceString(R.string.Notification_CDMA_Call_In_Progress_Text);
			break;
		case GSM_CALL_IN_PROGRESS:
			result = getResourceString(R.string.Notification_GSM_Call_In_Progress_Text);
			break;
		default:
			Log.error("Unexpected notification state");
			break;
		}
		
		return result;
	}
	
	private void updateNotification() {
		if (_currentState != EnumNotificationState.IDLE)
		{
			String contentText = getStateText();
		    // when is reset to now on every update, so the shown time follows the latest state
		    // change.
		    _notification.when = System.currentTimeMillis();
		    _notification.setLatestEventInfo(_context, _contentTitle, contentText, _contentIntent);
		    _notificationManager.notify(NOTIFICATION_ID, _notification);
		}
		else
		{
			_notificationManager.cancel(NOTIFICATION_ID);
			_currentState = EnumNotificationState.IDLE;
		}
	}
	
    @Override
    protected void finalize() throws Throwable
	{
		try {
			// Cancels the notification if the singleton is ever collected.
			_notificationManager.cancel(NOTIFICATION_ID);
			_notification = null;
			_contentIntent = null;
			_context = null;
		} catch (Exception ex) {
			Log.error("exception " + ex);
		} finally {
			super.finalize();
		}
	}
	
    public Notification getNotification() {
    	return _notification;
    }
    
	public synchronized void setState(EnumNotificationState newState)
	{
		_currentState = newState;
		updateNotification();
	}
}
