/*
 * Posts a high-priority, auto-cancelling notification that offers an app update. Tapping it and
 * dismissing it both start UpdateNotificationActivity, and the ACTION_DOWNLOAD and ACTION_CANCEL
 * strings tell the two cases apart. createIntent builds those pending intents and createBitmap
 * supplies the large icon.
 */
package com.seltaren.universal.ui.helpers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.seltaren.android.gotomeeting.R;
import com.seltaren.universal.ui.activities.UpdateNotificationActivity;

public class UpdateAppNotification {

	public static String ACTION_DOWNLOAD = "action_download";
	public static String ACTION_CANCEL = "action_cancel";
	
	private static Bitmap createBitmap(Context context) {
		// Generate Bitmap
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notification_logo);
        return bitmap;
	}
	
	private static PendingIntent createIntent( Context context, String action) {
		Intent intent = new Intent(context, UpdateNotificationActivity.class);
		intent.setAction(action);
        // Both pending intents share request code 2001, yet they stay distinct because their
        // intents carry different actions.
        return PendingIntent.getActivity(context, 2001, intent, 0);
	}
	
	public static void show(Context context) {
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		
		// Make main notification
		builder = builder.setPriority(NotificationCompat.PRIORITY_HIGH)
				.setSmallIcon(R.drawable.g2m_notification)
				.setLargeIcon(createBitmap(context))		
				.setAutoCancel(true)
				
				// Title and body for detailed view
				.setContentTitle(context.getString(R.string.v2_notification_title))
				.setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.v2_notification_message)))
				// Body text for overview view
				.setContentText(context.getString(R.string.v2_notification_message))
				.setContentIntent(createIntent(context, ACTION_DOWNLOAD))
				.setDeleteIntent(createIntent(context, ACTION_CANCEL))
				.setOngoing(false)
				.setDefaults( Notification.DEFAULT_SOUND 
						| Notification.DEFAULT_LIGHTS );
		
		NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender();
		
		int iconId = R.drawable.g2m_notification;
		// setContentAction(0) below points at this action, the first and only one added to the
		// wearable extender.
		NotificationCompat.Action action1 = new NotificationCompat.Action.Builder(iconId, null , null).build();
		
		wearableExtender.addAction(action1);
		
		builder = builder.extend(wearableExtender.setContentAction(0));
		
		// Build notification and show
		Notification notification = builder.build();
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// A fixed id of 2000 with a null tag means calling show again replaces the earlier
		// notification instead of adding a second one.
		notificationManager.notify(null, 2000, notification);
	}
}
