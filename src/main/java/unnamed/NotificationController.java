package unnamed;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.seltaren.android.gotomeeting.R;
import com.seltaren.android.gotomeeting.UILauncherActivity;

/**
 * Keeps a single ongoing status-bar notification that follows the app state. Setting IDLE removes
 * it.
 */
public class NotificationController {

    public enum NotificationState {
        IDLE,
        HALLWAY,
        INSESSION,
        CDMA_CALL_IN_PROGRESS,
        GSM_CALL_IN_PROGRESS
    }

    /**
     * A fixed id makes every notify() replace the same notification and lets cancel() remove it.
     */
    private final static int NOTIFICATION_ID = 1001;

    private static NotificationController instance = null;

    private Context              appContext          = null;
    private Notification         notification        = null;
    private PendingIntent        contentIntent       = null;
    private NotificationManager  notificationManager = null;
    private Intent               launchIntent        = null;

    private CharSequence         title;
    private NotificationState    state               = NotificationState.IDLE;
    
    // Private constructor - instances are obtained through getInstance()
    private NotificationController(Context appContext) {
        // Holds the application context so the singleton keeps no reference to an activity.
        this.appContext = appContext.getApplicationContext();
        this.notificationManager = (NotificationManager)this.appContext.getSystemService(Context.NOTIFICATION_SERVICE);

        launchIntent = new Intent(this.appContext, UILauncherActivity.class);
        launchIntent.setAction(Intent.ACTION_MAIN);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // NEW_TASK is required because the PendingIntent starts the activity from outside an
        // activity context.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // With request code 0 and FLAG_UPDATE_CURRENT, a matching existing PendingIntent is reused
        // and its extras are updated.
        contentIntent = PendingIntent.getActivity(this.appContext,
                                                  0,
                                                  launchIntent,
                                                  PendingIntent.FLAG_UPDATE_CURRENT);
        
        //Title is the same for all states so initialize it once
        title = getResString(R.string.app_name);

        // Build the notification, just set the base values for
        // the idle state for now - this will be updated in the call
        // to updateNotification()
        notification = new Notification();
        notification.tickerText = title;
        // Ongoing and no-clear, so the user cannot dismiss it; only cancel() removes it.
        notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        
        //Pick the notification icon
        if(AppEnvironment.getInstance().isTablet()) {
            notification.icon = R.drawable.icon_g2m_notify_honeycomb;
        } else {
            notification.icon = R.drawable.icon_g2m_notify;
        }

    }

    /**
     * Returns the singleton instance, creating it on first use
     *
     * @param appContext
     * @return the singleton instance
     */
    static public NotificationController getInstance(Context appContext) {
        // Only the first call uses appContext; later calls return the existing instance and ignore
        // the argument.
        if (instance == null){
            synchronized (NotificationController.class) {
              if (instance == null) {
                  instance = new NotificationController(appContext);
              }
            }

        }
        return instance;
    }

    /**
     * @param id
     * @return resource as a string
     */
    private String getResString(int id)
    {
        return AppEnvironment.getInstance().getContext().getString(id).toString();
    }

    /*****************************************************************************
     *
     * Notification maintenance operations
     *
     *****************************************************************************/
    /**
     * updates the notification and/or cancels it as necessary
     */
    private void updateNotification()
    {
        // Each non-IDLE state reposts the notification under the same id with a fresh timestamp,
        // replacing the previous one.
        if (state != NotificationState.IDLE) {

            String text = stateText();
            notification.when = System.currentTimeMillis();
            notification.setLatestEventInfo(appContext, title, text, contentIntent);
            notificationManager.notify(NOTIFICATION_ID, notification);

        } else {
            notificationManager.cancel(NOTIFICATION_ID);
            state = NotificationState.IDLE;
        }
    }

    /**
     * Unknown states log an error and return an empty string.
     */
    private String stateText() {
        String text = "";
        switch (state) {
            case HALLWAY:
                text = getResString(R.string.Notification_Hallway_Text);
                break;
            case INSESSION:
                text = getResString(R.string.Notification_InSession_Text);
                break;
            case CDMA_CALL_IN_PROGRESS:
                text = getResString(R.string.Notification_CDMA_Call_In_Progress_Text);
                break;
            case GSM_CALL_IN_PROGRESS:
                text = getResString(R.string.Notification_GSM_Call_In_Progress_Text);
                break;
            default:
                Log2.error("Unexpected notification state");
        }

        return text;
    }


    /**
     * @return the notification maintained by this object
     */
    public Notification getNotification(){
        return notification;
    }

    /**
     * Sets the state in which the app is waiting or active in
     *
     * @param state
     */
    public synchronized void setState(NotificationState state)
    {
    	this.state = state;
    	updateNotification();
    }

    /**
     * finalizer overridden to perform housekeeping before this
     * object is GC'd by the JVM
     */
    protected void finalize() throws Throwable
    {
        try {
            notificationManager.cancel(NOTIFICATION_ID);
            notification = null;
            contentIntent = null;
            appContext = null;
        } catch (Exception e) {
            Log2.error("exception " + e);
        } finally {
            super.finalize();
        }
    }
}
