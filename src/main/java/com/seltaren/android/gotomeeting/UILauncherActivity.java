package com.seltaren.android.gotomeeting;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.Window;

import com.seltaren.android.gotomeeting.G2MApplication.MeetingStage;
import com.seltaren.android.presentation.InSessionActivityPhone;
import com.seltaren.android.presentation.InSessionActivityTablet;
import com.seltaren.android.presentation.PhoneCallActivity;
import com.seltaren.android.presentation.PostMeetingActivity;
import com.seltaren.android.presentation.presession.HomeScreenActivityPhone;
import com.seltaren.android.presentation.presession.HomeScreenActivityTablet;

import roboguice.activity.RoboActivity;

import unnamed.AppEnvironment;
import unnamed.AudioInfo2;
import unnamed.ConferenceStatusStore;
import unnamed.LocaleManager;
import unnamed.Log2;
import unnamed.MeetingInfoModelImpl;
import unnamed.MessageHandler;
import unnamed.NotificationController;
import unnamed.NotificationController.NotificationState;
import unnamed.PhoneCallStateListener;
import unnamed.SessionExitSource.SessionExitReason;

/**
 * This is the primary activity of the application.
 * All activities will launch from this activity.
 * Implements the lifecycle of the app as state transititions
 * triggered by activities and the IG2MController service.
 */
public class UILauncherActivity extends RoboActivity
{
    private static final String TAG = UILauncherActivity.class.getName();
    private NotificationController stateManager;
    private IG2MController controller;
    private MessageHandler currentActivity = null;
    private MeetingStage appState = MeetingStage.PreMeeting;
    private boolean bound = false; // Whether the controller service has been bound
    private Boolean tablet = false;
    private boolean active = true;


    /**
     * Primary message handler for the application.
     */
    private Handler messageHandler = new Handler()
    {

        /**
         * Method to handle forwarding messages from the UILauncherActivity to an Activity
         * 
         * @param msg Message to forward
         */
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 0:
                    UILauncherActivity.this.connectToService();
                    break;
                case 4:
                    // Only the first waiting-room message after Joining launches the in-session
                    // screen. Later ones find that screen already current, so they only update the
                    // state and forward.
                    if (UILauncherActivity.this.appState == MeetingStage.Joining)
                    {
                        UILauncherActivity.this.setAppStatus(MeetingStage.WaitingRoom);
                        UILauncherActivity.this.launchActivity(tablet ? InSessionActivityTablet.class
                                        : InSessionActivityPhone.class, msg.what);
                    }
                    else
                    {
                        UILauncherActivity.this.setAppStatus(MeetingStage.WaitingRoom);
                        forwardMessage(msg);
                    }
                    break;

                case 7:
                    // Hallway is entered once. Repeated messages while already in Hallway go to
                    // the current screen instead of relaunching.
                    if (UILauncherActivity.this.appState != MeetingStage.Hallway)
                    {
                        UILauncherActivity.this.setAppStatus(MeetingStage.Hallway);
                        UILauncherActivity.this.launchActivity(tablet ? InSessionActivityTablet.class
                                        : InSessionActivityPhone.class, msg.what);
                    }
                    else
                    {
                        forwardMessage(msg);
                    }
                    break;

                case 8:
                // Both codes end the session flow and return to the home screen in PreMeeting.
                case 9:
                    UILauncherActivity.this.setAppStatus(MeetingStage.PreMeeting);
                    UILauncherActivity.this.launchActivity(tablet ? HomeScreenActivityTablet.class
                                                                 : HomeScreenActivityPhone.class, msg.what);
                    break;
                case 34:
                    // Cleared here and set back to true only by leaveMeeting through activate().
                    active = false;
                    forwardMessage(msg);
                    break;

                case 2001:
                    UILauncherActivity.this.leaveMeeting(false, MeetingStage.PostMeeting, 2001);
                    break;
                case 22:
                    forwardMessage(msg);
                    break;
                // Posted by onCreate of a duplicate launcher just before it finishes. The stage is
                // read from the registered instance, not from this one, and a matching screen is
                // started from here.
                case 100:
                {
                    // Bring up the screen matching the state of the running launcher instance
                    MeetingStage launcherState = G2MApplication.launcherActivity.getAppState();
                    if (launcherState.equals(MeetingStage.PreMeeting))
                    {
                        Intent intent = new Intent();
                        intent.setClass(getApplicationContext(), tablet ? HomeScreenActivityTablet.class
                                        : HomeScreenActivityPhone.class);
                        startActivity(intent);
                        break;
                    }
                    if (launcherState.equals(MeetingStage.PostMeeting))
                    {
                        // Passing a null class only sends -2 to the registered instance's current
                        // activity, so its post-meeting screen is told it is being replaced before
                        // the home screen starts.
                        G2MApplication.launcherActivity.launchActivity(null, -1);
                        Intent intent = new Intent();
                        intent.setClass(getApplicationContext(), tablet ? HomeScreenActivityTablet.class
                                        : HomeScreenActivityPhone.class);
                        startActivity(intent);
                        break;
                    }
                    if (launcherState.equals(MeetingStage.CallInProgress))
                    {
                        Intent intent = new Intent();
                        intent.setClass(getApplicationContext(), PhoneCallActivity.class);
                        startActivity(intent);
                        break;
                    }
                    // Any other stage, such as Joining, starts no screen.
                    if (!launcherState.equals(MeetingStage.Hallway)
                                    && !launcherState.equals(MeetingStage.WaitingRoom))
                    {
                        break;
                    }
                    Intent intent = new Intent();
                    intent.setClass(getApplicationContext(), tablet ? InSessionActivityTablet.class
                                    : InSessionActivityPhone.class);
                    startActivity(intent);
                    break;
                }
                default:
                    forwardMessage(msg);
                    break;
            }
        }

        /**
         * Forward a message from the G2MController to the current activity.
         * 
         * @param msg Message to forward
         */
        private void forwardMessage(Message msg)
        {
            // Messages that arrive while no screen is registered are dropped, not queued.
            if (currentActivity == null)
            {
                // This will only occur if the UILauncherActivity receives a message
                // when one of the following is true:
                //      1.  There should be a current activity (between creation and destruction)
                //          but one isn't set yet
                //      2.  An activity sent a message to the UILauncherActivity before its
                //          lifecycle event was complete.
                Log2.error("CurrentActivity is null (cannot handle message). Dropping message [" + msg.toString() + "]");
            }
            else
            {
                currentActivity.handleMessage2(msg);
            }
        }
    };

    /**
     * Method to format a phone number.
     * 
     * @param phNum Plain phone no. string.
     * @return string containing formatted like phone no.
     */
    public String formatPhoneNumber(String phNum)
    {
        StringBuilder sbPhone;
        String phoneStr;

        // Format phone number like XXX-XXX-XXXX
        phoneStr = phNum.replaceAll("-", "");
        // Existing hyphens are removed first. For example, "555-123-4567" becomes "5551234567", a
        // hyphen goes in at index 3 giving "555-1234567", and another at index 7 gives
        // "555-123-4567". Input shorter than 3 characters is returned without hyphens.
        sbPhone = new StringBuilder(phoneStr);
        if (sbPhone.length() >= 3)
        {
            sbPhone.insert(3, '-');
        }
        if (sbPhone.length() >= 7)
        {
            sbPhone.insert(7, '-');
        }
        return sbPhone.toString();

    }

    /**
     * Method to handle lifecycle operations.
     * 
     * @param operation The operation to perform.
     */
    public void doOperation(int operation)
    {
        Message msg;
        boolean isForceLeave = false;
        switch (operation)
        {
            // Needs a connected controller. The state is set before launching so the phone-call
            // notification is already shown.
            case 10:

                this.setAppStatus(MeetingStage.CallInProgress);
                this.launchActivity(PhoneCallActivity.class, -1);
                controller.setInMeeting(false);
                break;

            case 7:
                controller.setInMeeting(false);
                // When already in PreMeeting the home screen is up. Instead of relaunching,
                // message 43 goes to the current activity, which must be set.
                if (appState != MeetingStage.PreMeeting)
                {
                    G2MApplication.joinMode = G2MApplication.JoinMode.Normal;
                    this.setAppStatus(MeetingStage.PreMeeting);
                    this.launchActivity(tablet ? HomeScreenActivityTablet.class : HomeScreenActivityPhone.class, -1);
                }
                else
                {
                    msg = new Message();
                    msg.what = 43;
                    currentActivity.handleMessage2(msg);
                }
                break;

            case 13:
                msg = new Message();
                msg.what = -8;
                currentActivity.handleMessage2(msg);
                break;

            case 11:
                // ReJoin is set before the home screen starts so that screen can see it.
                G2MApplication.joinMode = G2MApplication.JoinMode.ReJoin;
                this.setAppStatus(MeetingStage.PreMeeting);
                this.launchActivity(tablet ? HomeScreenActivityTablet.class : HomeScreenActivityPhone.class, -1);
                break;

            case 1:
                this.setAppStatus(MeetingStage.PreMeeting);
                break;

            case 3:
                this.setAppStatus(MeetingStage.Joining);
                break;

            case 12:
                controller.setInMeeting(true);
                break;

            case 0:
                // Any exit reason other than LEFT, including null, is treated as a forced leave.
                if (ConferenceStatusStore.getInstance().getExitReason() != SessionExitReason.LEFT)
                    isForceLeave = true;

                leaveMeeting(isForceLeave, MeetingStage.PostMeeting, -1);
                break;

            case 2:
                // The order matters. The state is reset and the locale reapplied, then the current
                // activity is told it is being replaced, and only then does the launcher finish.
                setAppStatus(MeetingStage.PreMeeting);
                LocaleManager.reapplyLocale();
                this.launchActivity(null, -1);
                this.finish();
                break;

            default:
                Log2.info(TAG + ": Invalid case reached in doOperation");
                break;

        }
    }


    /**
     * Sets the application status. Also this method will choose the correct notification
     * appearance depending upon the current app state.
     * 
     * @param state New status of the application.
     */
    private void setAppStatus(MeetingStage state)
    {
        // Stored before the switch so the notification follows the new state. stateManager must be
        // set, which happens only in onCreate of the registered instance.
        this.appState = state;
        Log2.debug("Application state set to : " + appState);

        switch (appState)
        {
            case PreMeeting:
                this.stateManager.setState(NotificationState.IDLE);
                break;
            case Hallway:
                this.stateManager.setState(NotificationState.HALLWAY);
                break;
            case WaitingRoom:
                // The GSM notification is used only when a phone call is active and VoIP is
                // enabled. Otherwise the normal in-session notification is shown.
                boolean callInProgress = PhoneCallStateListener.getInstance().isInCall();
                boolean voipEnabled = AudioInfo2.getInstance().isVoipEnabled();
                if (callInProgress && voipEnabled)
                {
                    this.stateManager.setState(NotificationState.GSM_CALL_IN_PROGRESS);
                }
                else
                {
                    this.stateManager.setState(NotificationState.INSESSION);
                }

                break;
            case PostMeeting:
                this.stateManager.setState(NotificationState.IDLE);
                break;
            case Joining:
                this.stateManager.setState(NotificationState.IDLE);
                break;
            case CallInProgress:
                this.stateManager.setState(NotificationState.CDMA_CALL_IN_PROGRESS);
                break;
            default:
                Log2.info(TAG + ": Invalid case reached in updateApplicationState");
                break;
        }
    }

    /**
     * Method to bind the IG2MController messageHandler to the UILauncherActivity.
     */
    private void bindToController()
    {
        this.controller.setHandler(messageHandler);
    }

    /**
     * Starts the given activity unless it is already the current one. The current
     * activity, if any, is told that it is being replaced.
     * 
     * @param activity Class for an activity to create
     * @param source The event causing the launch, or -1 for none
     */
    private void launchActivity(Class<?> activity, int source)
    {
        // This is a no-op when the requested class is already the current activity's class. A null
        // class never matches a set current activity, so it only sends -2. With both null nothing
        // happens.
        if (currentActivity == null || !currentActivity.getClass().equals(activity))
        {
            if (currentActivity != null)
            {
                Message msg = new Message();
                msg.what = -2;
                currentActivity.handleMessage2(msg);
            }
            if (activity != null)
            {
                Intent intent = new Intent();
                intent.setClass(this.getApplicationContext(), activity);
                if (source != -1)
                {
                    // The source code travels as an int extra under the Intent.ACTION_VIEW key. It
                    // is omitted when the source is -1.
                    intent.putExtra(Intent.ACTION_VIEW, source);
                }
                startActivity(intent);
            }
        }
    }

    /**
     * Method to handle non-Ui portion of leaving a meeting.
     * 
     * @param force true if forcing the client off the meeting.
     * @param nextStage which presentation screen will be shown after leaving the meeting?
     * @param reason the reason we are leaving the meeting.
     */
    private void leaveMeeting(boolean force, MeetingStage nextStage, int reason)
    {
        Log2.debug("UILauncherActivity.leave()");
        // Resets the flag cleared by message 34 before the stage changes.
        this.activate();

        setAppStatus(nextStage);
        Log2.debug("call to G2MController.leaveMeeting");
        // The force flag is passed straight through as the in-meeting value. Case 2001 passes
        // false, and doOperation(0) passes true for any exit reason other than LEFT.
        this.controller.setInMeeting(force);

        // Start the next activity.
        if (this.appState.equals(MeetingStage.PreMeeting))
        {
            this.launchActivity(tablet ? HomeScreenActivityTablet.class : HomeScreenActivityPhone.class,
                            reason);
        }
        else
        {
            this.launchActivity(PostMeetingActivity.class, reason);
        }
    }

    /**
     * Method to set the meeting state to active.
     */
    private void activate()
    {
        this.active = true;
    }

    /**
     * Connect to the G2MService.
     */
    private void connectToService()
    {
        if (!TextUtils.isEmpty(MeetingInfoModelImpl.getInstance().getUrl()))
        {
            G2MApplication.joinMode = G2MApplication.JoinMode.ViaURL;
        }

        // Started before binding so the service keeps running after this activity unbinds.
        this.startService(new Intent(IG2MController.class.getName()));

        if (!this.bindService(new Intent(IG2MController.class.getName()), serviceConnection,
                        Context.BIND_AUTO_CREATE))
        {
            Log2.info("Unable to launch G2MService.\n");
        }
        else
        {
            // Only a successful bind is recorded, and that gates unbindService in onDestroy.
            bound = true;
        }
    }

    /**
     * Returns the bound controller, or null if the service is not connected.
     */
    public IG2MController getController()
    {
        return this.controller;
    }

    /**
     * Service connection for when the IG2MController gets connected to.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder must be the controller object itself. A proxy from another process would
            // fail this check and throw.
            if (!(binder instanceof IG2MController))
            {
                Log2.info("Expected type IG2MController");
                throw new IllegalArgumentException("Expected type IG2MController");
            }

            // The controller is stored and published before the handler is attached and the home
            // screen launched. Screens started here can then reach it through G2MApplication.
            UILauncherActivity.this.controller = (IG2MController) binder;
            G2MApplication.setController(UILauncherActivity.this.controller);
            // Tell the controller where to talk to when messages to the UI are needed
            UILauncherActivity.this.bindToController();
            UILauncherActivity.this.launchActivity(tablet ? HomeScreenActivityTablet.class
                            : HomeScreenActivityPhone.class, -1);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // After this, getController returns null and calls that need the controller must not
            // run.
            UILauncherActivity.this.controller = null;
            G2MApplication.setController(null);
        }
    };

    /**
     * Notifies the controller, if connected, when this activity is destroyed.
     */
    private void stopController()
    {
        if (controller != null)
        {
            // unbindService does not trigger onServiceDisconnected, so the controller reference is
            // usually still set here.
            this.controller.resumeMeeting();
        }
    }

    /**
     * 
     * Set the current activity to the running activity.
     * 
     * @param activity New current activity.
     * 
     */
    public void setCurrentActivity(Activity activity)
    {
        // The activity must implement MessageHandler, or this cast throws ClassCastException.
        // Passing null clears the current activity.
        this.currentActivity = (MessageHandler) activity;
    }

    /**
     * Set the notification state.
     * 
     * @param state The new state of the notification.
     */
    public void setNotificationState(NotificationState state)
    {
        this.stateManager.setState(state);
    }

    /**
     * Method to return the current context.
     * If the current activity is null the application context is returned.
     * 
     * @return the current activity or the application context
     */
    public Context getContext()
    {
        Context context;
        if (currentActivity != null)
        {
            // The current activity is always an Activity, since only setCurrentActivity assigns
            // it, so this cast holds.
            context = (Context) currentActivity;
        }
        else
        {
            context = getApplicationContext();
        }
        return context;
    }

    /**
     * Maps an error code to a user-visible message.
     * 
     * @param errorCode the error code
     * @return the message, or null for an unknown code
     */
    public String getErrorMessage(int errorCode)
    {
        String msg = null;
    
        // Several codes share one message. For unknown codes null is returned, and callers must
        // handle it.
        switch (errorCode)
        {
            case 1:
            case 10:
            case 9009:
            case 9010:
            case 9011:
            case 9012:
                msg = this.getString(R.string.Join_Failed_Message);
                break;
            case 2:
                msg = this.getString(R.string.In_session_service_start_failed_Error_Message);
                break;
            case 3:
                msg = this.getString(R.string.Voice_service_start_failed_Error_Message);
                break;
            case 8:
                msg = this.getString(R.string.No_Such_Meeting_Message);
                break;
            case 9:
                msg = this.getString(R.string.Meeting_Is_Expired_Message);
                break;
            case 25:
                msg = this.getString(R.string.Server_Error_Message);
                break;
            case 26:
                msg = this.getString(R.string.Join_Failed_Message);
                break;
            case 27:
                msg = this.getString(R.string.Join_timeout_Error_Message);
                break;
            case 28:
                msg = this.getString(R.string.Security_Error_Message);
                break;
            case 29:
                msg = this.getString(R.string.Lost_Connection);
                break;
            case 32:
                msg = this.getString(R.string.Join_timeout_Error_Message);
                break;
            case 34:
                msg = this.getString(R.string.Screen_Sharing_Not_Supported_Message);
                break;
            case 35:
                msg = this.getString(R.string.Session_Not_Supported_Message);
                break;
            case 41:
                msg = this.getString(R.string.G2W_Session);
                break;
            case 42:
                msg = this.getString(R.string.Session_Not_Supported_Message);
                break;
            case 45:
                msg = this.getString(R.string.Email_Required);
                break;
            case 47:
                msg = this.getString(R.string.G2T_Session);
                break;
            case 9006:
                msg = this.getString(R.string.Participant_Gone_Message);
                break;
            case 9007:
                msg = this.getString(R.string.Session_Is_Full_Message);
                break;
            default:
                break;
        }
    
        return msg;
    }

    /**
     * Notify the current activity of a change in the current activity.
     * 
     * @param source The activity that caused the change.
     */
    public void notifyActivityChanged(Activity source)
    {
        Message msg = new Message();
        msg.what = -3;
        msg.obj = source;
        // Requires a current activity. The source activity rides in obj with code -3.
        currentActivity.handleMessage2(msg);
    }

    /**
     * Method to get the current application state
     * 
     * @return MeetingStage instance that represents the app state.
     */
    public MeetingStage getAppState()
    {
        return this.appState;
    }

    /**
     * Gets the current status of the meeting.
     * 
     * @return true if the meeting is active.
     */
    public boolean getActive()
    {
        return this.active;
    }

    /**
     * onConfigurationChanged should invoke a locale manager to apply
     * any formatting for the given device settings.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        LocaleManager.onConfigurationChanged(newConfig);
    }


    /**
     * Launches the in the default state for the start-up of the application.
     * 
     * @param savedInstanceState Bundle of data representing the old state of
     *            the application.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log2.debug("UILauncherActivity.onCreate()");
    
        super.onCreate(savedInstanceState);

        // Save the application context as soon as the application is launched.
        AppEnvironment.getInstance().setContext(this);
    
        // The device type is decided once here. Every later launch picks the tablet or phone
        // screen from this flag.
        if (AppEnvironment.getInstance().isTablet())
        {
            this.tablet = true;
        }  

        // Must come before any content view is set, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // If a launcher activity already exists and it is not finishing
        // and is in a meeting, further instances of UILauncherActivity must go away
        if (G2MApplication.launcherActivity != null
                        && !G2MApplication.launcherActivity.isFinishing()
                        && G2MApplication.launcherActivity.getAppState() != MeetingStage.PreMeeting
                        && G2MApplication.launcherActivity.getAppState() != MeetingStage.PostMeeting)
        {
            messageHandler.sendEmptyMessage(100);
            finish();
        }
        else if (G2MApplication.launcherActivity == null)
        {
            G2MApplication.launcherActivity = this;

            stateManager = NotificationController.getInstance(getApplicationContext());
            if (!TextUtils.isEmpty(MeetingInfoModelImpl.getInstance().getUrl()))
            {
                G2MApplication.joinMode = G2MApplication.JoinMode.ViaURL;
            }
            else
            {
                G2MApplication.joinMode = G2MApplication.JoinMode.Normal;
            }

            // Set the locale for the application to the system default.
            LocaleManager.setLocale(getBaseContext().getResources().getConfiguration().locale);
            
            // The UILauncherActivity is set up to receive messages.
            Message msg = Message.obtain(messageHandler, 0);
            msg.sendToTarget();
           
        }
        else
        {
            messageHandler.sendEmptyMessage(100);
            finish();
        }

    }

    /**
     * Tear down the UI Activity when it is being destroyed.
     */
    @Override
    protected void onDestroy()
    {
        Log2.debug("UILauncherActivity.ononDestroy()");
        // Cleared first so messages arriving during teardown are logged and dropped.
        currentActivity = null;
        super.onDestroy();
        if (G2MApplication.launcherActivity != null)
        {
            // Plenty of opportunity for someone else to clean this up first so
            // synchronize and check.
            synchronized (G2MApplication.launcherActivity)
            {
                if (bound)
                {
                    unbindService(serviceConnection);
                }

                stopController();

                // If this activity should die, null reference to the reference
                if (G2MApplication.launcherActivity == this)
                {
                    G2MApplication.launcherActivity = null;
                    stateManager = null;
                }
            }
        }
        else
        {
            Log2.error("Unable to properly destroy UILauncherActivity because G2MApplication.uiControllerActivity was null.");
        }
    }

    /**
     * Resets the notification to the idle state.
     */
    @Override
    protected void onResume()
    {
        Log2.debug("UILauncherActivity.onResume()");
        super.onResume();

        // Relies on stateManager, which a duplicate instance never sets.
        stateManager.setState(NotificationState.IDLE);
    }
}
