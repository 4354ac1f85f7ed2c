package com.seltaren.universal.ui.receivers;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.seltaren.android.gotomeeting.R;
import com.seltaren.universal.helpers.preferences.G2MSharedPreferences;
import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.ui.helpers.CalendarScraper;
import com.seltaren.universal.ui.helpers.QuickJoinItem;

import java.util.List;

/**
 * Receiver that posts a reminder one minute before each upcoming calendar meeting returned for the
 * next day. All of its work is skipped while the notify-before-session preference is off.
 */
public class CalendarEventReceiver extends BroadcastReceiver {
    private static final int          NOTIFY                  = 50000;
    /**
     * Lead time in milliseconds. For a meeting starting at 10:00:00, the alarm fires at 09:59:00.
     */
    private final static long 		  REMINDER_INTERVAL		  = 60 * 1000;
    private final static String       ACTION_NOTIFY           = "com.seltaren.android.gotomeeting.ACTION_NOTIFY";
    private final static String       EXTRA_TITLE             = "EXTRA_TITLE";
    private final static String       EXTRA_JOIN_URL          = "EXTRA_JOIN_URL";
    private final static String       EXTRA_START_TIME        = "EXTRA_START_TIME";
    public final static String        NOTIFICATION_JOIN_INTENT = "NotificationJoin";

    /**
     * Method to cancel currently scheduled notification alarms
     *
     * @param context The application context
     */
    public static synchronized void cancelAlarms(Context context) {
    	AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    	// AlarmManager.cancel finds an alarm only when component, action and request code all
    	// match, so each meeting's request code is rebuilt with generateUniqueId as in
    	// scheduleAlarms.
    	try {
    		List<QuickJoinItem> upcomingSessions = CalendarScraper.getQuickJoinItems(0L, 24 * 60 * 60 * 1000L);
    		for (QuickJoinItem item : upcomingSessions) {
    			Intent intent = new Intent(context, CalendarEventReceiver.class);
    			intent.setAction(ACTION_NOTIFY);
    			int uniqueId = generateUniqueId(item.getSessionId(), item.getStartTime());
    			PendingIntent sender = PendingIntent.getBroadcast(context, uniqueId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    			alarmManager.cancel(sender);
    		}
    	} catch (Exception e) {
    		Log.debug("CalendarEventReceiver::cancelAlarms: Failed to cancel alarms: " + e);
    	}
    }

    /**
     * Helper method to generate a unique id for the notification alarms
     * Equation is based on session id and TimeOfDay
     *
     * @param sessionId
     * @param messageTime
     * @return uniqueId hashcode
     */
    private static int generateUniqueId(String sessionId, long messageTime) {
        // The id combines the session id with the UTC time of day in seconds. For 90,061,000 ms:
        // 90,061 s, and 90,061 % 86400 = 3,661, so the hash is of sessionId + "3661". The same
        // session at the same time of day on another day gets the same id.
        long secondsSinceEpoch = messageTime / 1000;
        long secondsPerDayFromMidnight = secondsSinceEpoch % 86400;
        String uniqueId = sessionId + Integer.toString((int)secondsPerDayFromMidnight);
        return uniqueId.hashCode();
    }

    /**
     * Method to construct and broadcast a notification
     * 
     * @param context The application context
     * @param title Meeting Title obtained from calendar event at runtime
     * @param joinUrl Meeting join URL obtained from calendar event at runtime
     */
    private void notifyMeetingReminder(Context context, String title, String joinUrl, long startTimeUtc) {
    	// Tapping the notification opens the launcher activity with the join URL as data. NEW_TASK
    	// is required because the receiver's context has no activity task.
    	Intent intent = new Intent();
    	intent.setClassName("com.seltaren.android.gotomeeting", "com.seltaren.universal.ui.activities.LauncherActivity");
    	intent.setData(Uri.parse(joinUrl));
    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(NOTIFICATION_JOIN_INTENT, true);

    	// Every reminder shares request code NOTIFY. FLAG_CANCEL_CURRENT replaces any earlier
    	// PendingIntent with this one.
    	PendingIntent pendingIntent = PendingIntent.getActivity(context, NOTIFY, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        // The calendar is read again with the same window scheduleAlarms uses. A meeting that was
        // renamed, moved or removed after its alarm was set no longer matches and gets no
        // notification.
        List<QuickJoinItem> upcomingSessionsForNotificationCheck = CalendarScraper.getQuickJoinItems(0L, 24 * 60 * 60 * 1000L);
        for (QuickJoinItem item : upcomingSessionsForNotificationCheck) {
            // Title, join URL and exact start time must all match the alarm's extras.
            if (title.contentEquals(item.getTitle()) && joinUrl.contentEquals(item.getJoinUrl()) && startTimeUtc == item.getStartTime()) {
            	NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            	Notification notification = builder.setSmallIcon(R.drawable.g2m_notification)
                     .setAutoCancel(true)
                     .setContentTitle(title)
                     .setContentText(context.getString(R.string.Tap_Notification_To_Join_Session))
                     .setContentIntent(pendingIntent)
                     .setTicker(context.getString(R.string.Notification_Session_About_To_Start))
                     .setOngoing(false)
                     .setPriority(Notification.PRIORITY_HIGH)
                     .setWhen(startTimeUtc)
                     .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                     .extend(new NotificationCompat.WearableExtender()
                         .addAction(new NotificationCompat.Action.Builder(R.drawable.g2m_notification, null, pendingIntent)
                                 .build())
                         .setContentAction(0)
                     )
                     .build();

                NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                // The first parameter is used as "tag" for the notification, so that an active notification with the same parameters is replaced
                notificationManager.notify(joinUrl + " " + startTimeUtc, NOTIFY, notification);
                Log.debug("CalendarEventReceiver::notifyMeetingReminder: Sent notification for " + joinUrl);
                // Stop at the first match so that one alarm posts at most one notification.
                break;
            }
        }
    }

    /**
     * Method to schedule 1 min. early notification alarms for all upcoming events in Calendar
     * 
     * @param context The application context
     */
    public static synchronized void scheduleAlarms(Context context) {
    	// All items are compared against one instant, and only meetings that have not started get
    	// an alarm. If a meeting starts within the next minute, its trigger time is already past
    	// and AlarmManager fires it right away.
    	long now = System.currentTimeMillis();
        try {
        	AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            List<QuickJoinItem> upcomingSessionsForNotificationCheck = CalendarScraper.getQuickJoinItems(0L, 24 * 60 * 60 * 1000L);
            for (QuickJoinItem item : upcomingSessionsForNotificationCheck) {
            	if (item.getStartTime() > now) {
            		Intent intent = new Intent(context, CalendarEventReceiver.class);
                	intent.setAction(ACTION_NOTIFY);
                	intent.putExtra(EXTRA_TITLE, item.getTitle());
                	intent.putExtra(EXTRA_JOIN_URL, item.getJoinUrl());
                	intent.putExtra(EXTRA_START_TIME, item.getStartTime());
                	// Unique id based on session id and time of day because not having separate pendingIntents causes only one notification to be sent out even if there are multiple meetings scheduled
                	int uniqueId = generateUniqueId(item.getSessionId(), item.getStartTime());
                	// The same meeting gets the same request code. FLAG_CANCEL_CURRENT then
                	// replaces its alarm instead of adding a second one, so calling this
                	// repeatedly does not duplicate reminders.
                	PendingIntent sender = PendingIntent.getBroadcast(context, uniqueId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                	Log.debug("CalendarEventReceiver::scheduleAlarms: Schedule alarm for " + item.getJoinUrl() + " with id: " + uniqueId);
                	// RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
                	alarmManager.set(AlarmManager.RTC_WAKEUP, item.getStartTime() - REMINDER_INTERVAL, sender);
            	}
            }
        } catch (Exception e) {
            Log.debug("CalendarEventReceiver::scheduleAlarms: Failed to schedule alarms: " + e);
        }
    }

	@Override
	public void onReceive(Context context, Intent intent) {
		// With the preference off, both rescheduling broadcasts and alarms that were already set
		// do nothing.
		if (G2MSharedPreferences.getNotifyBeforeSession()) {
			// These broadcasts mean calendar data may have changed, so every alarm is rebuilt from
			// a fresh read.
			if ("android.intent.action.EVENT_REMINDER".equals(intent.getAction()) || Intent.ACTION_PROVIDER_CHANGED.equals(intent.getAction())) {
				// Reschedule any active alarms any time Calendar specific actions are received
				scheduleAlarms(context);
			} else if (ACTION_NOTIFY.equals(intent.getAction())) {
				String title = intent.getStringExtra(EXTRA_TITLE);
				String joinUrl = intent.getStringExtra(EXTRA_JOIN_URL);
				// A missing start time defaults to now. A notification is then posted only if some
				// meeting starts at exactly that millisecond.
				long startTimeUtc = intent.getLongExtra(EXTRA_START_TIME, System.currentTimeMillis());
				notifyMeetingReminder(context, title, joinUrl, startTimeUtc);
			}
		}
	}
}
