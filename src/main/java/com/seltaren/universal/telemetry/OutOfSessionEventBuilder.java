package com.seltaren.universal.telemetry;

public class OutOfSessionEventBuilder
{

    /**
     * Constant names are sent as-is through toString, so renaming a constant changes the reported
     * NOTIFICATION_SOURCE value.
     */
    public enum NotificationSource
    {
        SupportEndingPostSession, // Notification that appears after session ends and support will be ending today
        SupportEndingNotification, // Notification on device that appears after session ends
        SupportEndedDialog // Dialog that appears after support has ended
    }

    
    public enum NotificationAction
    {
        Download,
        Decline,
        Later
    }
    
    /**
     * Both arguments must be non-null, because calling toString on null throws
     * NullPointerException.
     */
    public void sendNotificationEvent(final NotificationSource notificationSource, final NotificationAction notificationAction)
    {
        Telemetry.Event notificationEvent = Telemetry.createEvent(EventName.V2_NOTIFICATION);
        notificationEvent.add(PropertyName.NOTIFICATION_SOURCE, notificationSource.toString());
        notificationEvent.add(PropertyName.NOTIFICATION_ACTION, notificationAction.toString());
        Telemetry.send(notificationEvent);
    }
}
