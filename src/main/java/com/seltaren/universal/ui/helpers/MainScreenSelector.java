/*
 * Chooses which of four injected fragments fills the in-session body view and swaps it in. It
 * reacts to session, screen-sharing, chat, message, attendee and poll events from shared
 * singletons, which the constructor subscribes to and dispose unsubscribes from. Each event ends
 * in setFragment, which records the choice in _currentFragment and posts updateMainScreenFragment
 * to the UI thread to replace the body. A registered full-screen toggle listener hides the
 * surrounding chrome on a ten-second timer while the shared screen shows, and brings it back on
 * chat, poll and stop events. A running poll takes priority: screen-sharing start and stop are
 * ignored while one is in progress.
 */
package com.seltaren.universal.ui.helpers;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.android.gotomeeting.R;
import com.seltaren.universal.helpers.IScreenSharingModel;
import com.seltaren.universal.helpers.MCSConnector;
import com.seltaren.universal.helpers.MSessionListener;
import com.seltaren.universal.helpers.ScreenSharingModel;
import com.seltaren.universal.miscellaneous.ApplicationModel;
import com.seltaren.universal.miscellaneous.ChatMessage;
import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.models.AttendeeListModel;
import com.seltaren.universal.models.ChatModel;
import com.seltaren.universal.models.IAttendeeListModel;
import com.seltaren.universal.models.IChatModel;
import com.seltaren.universal.models.IInSessionModel;
import com.seltaren.universal.models.IQAndAModel;
import com.seltaren.universal.models.InSessionModel;
import com.seltaren.universal.models.Participant;
import com.seltaren.universal.models.QAndAModel;
import com.seltaren.universal.models.WebinarPollModel;
import com.seltaren.universal.services.IWebinarPollService;
import com.seltaren.universal.services.WebinarPollService;
import com.seltaren.universal.ui.fragments.HallwayFragment;
import com.seltaren.universal.ui.fragments.ScreenSharingFragment;
import com.seltaren.universal.ui.fragments.WaitingRoomFragment;
import com.seltaren.universal.ui.fragments.WebinarPollFragment;
import com.google.inject.Inject;

import java.util.Timer;
import java.util.TimerTask;

import roboguice.inject.ContextSingleton;

/**
 * RoboGuice keeps one instance per context, so every caller in an activity shares the same
 * _currentFragment and hide timer. The injected context is cast to Activity to reach the UI thread
 * and views, so it must be an Activity.
 */
@ContextSingleton
public class MainScreenSelector implements IScreenSharingModel.Listener, IAttendeeListModel.IAttendeeInfoUpdatedListener, ScreenSharingFragment.Listener, IChatModel.IChatMessageListener, IQAndAModel.IQAndAMessageListener, IWebinarPollService.IPollStateListener
{
    /**
     * These are the codes setFragment accepts; any other value leaves _currentFragment unchanged
     * but still triggers a redisplay.
     */
    public static final int HALLWAY = 0;
    public static final int WAITING_ROOM = 1;
    public static final int SCREEN_SHARING = 2;
    public static final int WEBINAR_POLL = 3;
    /**
     * Delay in milliseconds (10 seconds) before HideChromeTask tries to hide the chrome.
     */
    private static final int HIDE_CHROME_TIME = 10000;

    @Inject private Context _context;

    @Inject private FragmentManager _fragmentManager;
    @Inject private HallwayFragment _hallwayFragment;
    @Inject private WaitingRoomFragment _waitingRoomFragment;
    @Inject private ScreenSharingFragment _screenSharingFragment;
    @Inject private WebinarPollFragment _webinarPollFragment;

    /**
     * Holds the fragment chosen to show; it is null until getFragment picks a default or
     * setFragment assigns one.
     */
    private Fragment _currentFragment;
    private SessionListener _sessionListener = new SessionListener();
    private IFullScreenToggleListener _fullScreenToggleListener;
    /**
     * Holds the pending hide-chrome timer, or null; startChromeTimer and stopChromeTimer keep at
     * most one alive.
     */
    private Timer _hideChromeTimer;

    /**
     * After a successful join it dismisses the progress dialog and shows the waiting room, posted
     * to the UI thread because both touch views and dialogs.
     */
    private class SessionListener extends MSessionListener
    {
        @Override
        public void joinSucceeded()
        {
            ((Activity) _context).runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    PreSessionHelper.dismissProgressDialog();
                    setFragment(WAITING_ROOM);

                    // Everyone except the organizer also gets a long, centered toast built from
                    // the organizertoast layout.
                    if (InSessionModel.getInSessionModel().getUserRole() != IInSessionModel.UserRole.ORGANIZER)
                    {
                        Toast toast = new Toast(_context);
                        toast.setDuration(Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        LinearLayout toastContentView = (LinearLayout) ((LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.organizertoast, null);
                        toast.setView(toastContentView);
                        toast.show();
                    }
                }
            });
        }
    }

    /**
     * The host screen implements this to enter or leave full-screen mode; isFullScreen returning
     * true means the chrome is hidden.
     */
    public interface IFullScreenToggleListener
    {
        public void toggleFullScreen(boolean isFullScreen);
        public boolean isFullScreen();
    }

    /**
     * The six subscriptions last until dispose removes them, so an instance keeps receiving events
     * until it is disposed.
     */
    public MainScreenSelector()
    {
        MCSConnector.getInstance().registerListener(_sessionListener);
        AttendeeListModel.getInstance().registerListener(this);
        ScreenSharingModel.getInstance().registerEventListener(this);
        ChatModel.getInstance().registerListener(this);
        QAndAModel.getInstance().registerListener(this);
        WebinarPollService.getInstance().registerListener(this);
    }

    /**
     * Shows (true) or hides (false) the chrome on the UI thread. It first cancels any pending hide
     * timer, so an explicit call overrides the scheduled one, then asks the listener for
     * full-screen mode equal to !show. With no listener registered, only the timer is cancelled.
     */
    private void showChrome(final boolean show)
    {
        ((Activity) _context).runOnUiThread(new Runnable()
        {
            public void run()
            {
                stopChromeTimer();
                if (_fullScreenToggleListener != null)
                {
                    _fullScreenToggleListener.toggleFullScreen(!show);
                }
            }
        });
    }

    /**
     * Runs on the Timer's own thread after HIDE_CHROME_TIME, so it reposts to the UI thread. It
     * hides the chrome only if the shared screen is still the current fragment and the body is
     * visible: always on tablets, otherwise only when the footer screen tab is selected.
     */
    private class HideChromeTask extends TimerTask
    {
        @Override
        public void run()
        {
            ((Activity) _context).runOnUiThread(new Runnable()
            {
                public void run()
                {
                    boolean isATablet = ApplicationModel.getInstance().isATablet();
                    if (_currentFragment == _screenSharingFragment && (isATablet ||
                        ((Activity) _context).findViewById(R.id.insession_footer_screen).isSelected()))
                    {
                        showChrome(false);
                    }
                }
            });
        }
    }

    /**
     * Restarts the countdown by cancelling any earlier timer first, so repeated calls push hiding
     * back to a full 10 seconds after the latest call.
     */
    private void startChromeTimer()
    {
        stopChromeTimer();
        _hideChromeTimer = new Timer();
        _hideChromeTimer.schedule(new HideChromeTask(), HIDE_CHROME_TIME);
    }

    /**
     * cancel drops the scheduled task and ends the timer thread, and purge frees the cancelled
     * task. Clearing the field lets startChromeTimer create a fresh Timer, since a cancelled Timer
     * cannot schedule again.
     */
    private void stopChromeTimer()
    {
        if (_hideChromeTimer != null)
        {
            _hideChromeTimer.cancel();
            _hideChromeTimer.purge();
            _hideChromeTimer = null;
        }
    }

    /**
     * Undoes the constructor's subscriptions and stops the hide timer.
     */
    public void dispose()
    {
        MCSConnector.getInstance().unregisterListener(_sessionListener);
        AttendeeListModel.getInstance().unregisterListener(this);
        ScreenSharingModel.getInstance().unregisterEventListener();
        ChatModel.getInstance().unregisterListener(this);
        QAndAModel.getInstance().unregisterListener(this);
        WebinarPollService.getInstance().unregisterListener(this);
        stopChromeTimer();
    }

    /**
     * Lazily picks the first fragment: a running poll wins, then the waiting-room application
     * state, otherwise the hallway. Later calls return the stored choice without checking again,
     * and no transaction is committed here.
     */
    public synchronized Fragment getFragment()
    {
        if (_currentFragment == null)
        {
            if (WebinarPollModel.getInstance().isPollInProgress())
            {
                _currentFragment = _webinarPollFragment;
            }
            else if (G2MApplication.getApplicationState() == G2MApplication.EnumApplicationState.WaitingRoom)
            {
                _currentFragment = _waitingRoomFragment;
            }
            else
            {
                _currentFragment = _hallwayFragment;
            }
        }

        return _currentFragment;
    }

    public synchronized void setFragment(int fragmentType)
    {
        switch (fragmentType)
        {
        case HALLWAY:
            _currentFragment = _hallwayFragment;
            break;
        case WAITING_ROOM:
            _currentFragment = _waitingRoomFragment;
            break;
        case SCREEN_SHARING:
            _currentFragment = _screenSharingFragment;
            break;
        case WEBINAR_POLL:
            _currentFragment = _webinarPollFragment;
            // Only the poll selection also shows the chrome, which also cancels any pending hide
            // timer.
            showChrome(true);
            break;
        }

        // Every call, including one with an unknown code, ends by posting a redisplay of
        // _currentFragment.
        updateMainScreenFragment();
    }

    /**
     * Removes whatever fragment sits in the insession_body container, found through the fragment
     * manager rather than _currentFragment, which is left unchanged. commitAllowingStateLoss lets
     * the removal commit even after the activity has saved its state.
     */
    public synchronized void removeFragment()
    {
        Fragment currentFragment = _fragmentManager.findFragmentById(R.id.insession_body);
        if (currentFragment != null)
        {
            FragmentTransaction transaction = _fragmentManager.beginTransaction();
            transaction.remove(currentFragment);
            transaction.commitAllowingStateLoss();
        }
    }


    /**
     * The work is posted to the UI thread, so the method's lock only covers the posting; locking
     * _fragmentManager is what keeps the swaps one at a time.
     */
    private synchronized void updateMainScreenFragment()
    {
        ((Activity) _context).runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (_fragmentManager)
                {
                    ApplicationModel appModel = ApplicationModel.getInstance();
                    boolean isATablet = appModel.isATablet();
                    View panelContainer = ((Activity) _context).findViewById(R.id.insession_footer_screen);

                    // The body is replaced only when it is visible: always on tablets, and on
                    // phones only while the footer screen tab is selected. Otherwise the choice is
                    // recorded but not shown.
                    if ( isATablet ||panelContainer.isSelected())
                    {
                        // A fragment that is already added is skipped, so repeating the same
                        // selection commits no transaction.
                        if(!_currentFragment.isAdded() )
                        {
                            try
                            {
                                FragmentTransaction transaction = _fragmentManager.beginTransaction();

                                transaction.replace(R.id.insession_body, _currentFragment);

                                transaction.commitAllowingStateLoss();
                                // Running pending transactions at once keeps isAdded accurate for
                                // the next posted update.
                                _fragmentManager.executePendingTransactions();
                            }
                            catch (IllegalStateException e)
                            {
                                // Will be thrown if the target activity is being destroyed at the time of replacing the fragment.
                                Log.debug("Ignore.. Fragment is changing, when activity has been destroyed.");
                            }
                        }
                    }

                }
            }
        });
    }

    /**
     * The screen-sharing fragment calls this. Passing isFullScreen to showChrome flips the state:
     * hidden chrome (true) is shown and visible chrome (false) is hidden.
     */
    @Override
    public synchronized void toggleChrome()
    {
        //Toggle full screen on/off if chrome has been hidden
        if (_fullScreenToggleListener != null)
        {
            showChrome(_fullScreenToggleListener.isFullScreen());
        }
    }

    @Override
    public synchronized void onScreenSharingStarted()
    {
        // Ignored while the shared screen is already showing or a poll is running. In the poll
        // case, onPollClosed or onPollResultHide switches to the shared screen afterwards.
        if (_currentFragment != _screenSharingFragment && !WebinarPollModel.getInstance().isPollInProgress())
        {
            showSharedScreen();
        }
    }

    /** Shows the shared screen, its listener and the chrome's hide timer set up before the switch. */
    private void showSharedScreen()
    {
        // Registering first routes the sharing fragment's toggleChrome calls here; the timer then
        // starts the 10-second countdown to hide the chrome.
        _screenSharingFragment.registerListener(this);
        startChromeTimer();
        setFragment(SCREEN_SHARING);
    }

    @Override
    public synchronized void onScreenSharingStopped()
    {
        // Falls back to the waiting room, not the hallway, unless it is already shown or a poll is
        // running. It also stops listening to the sharing fragment and brings the chrome back.
        if (_currentFragment != _waitingRoomFragment && !WebinarPollModel.getInstance().isPollInProgress())
        {
            setFragment(WAITING_ROOM);
            _screenSharingFragment.unregisterListener(this);
            showChrome(true);
        }
    }

    /**
     * While another panel is open, the hide timer is stopped; when the panel closes, the countdown
     * restarts only if the shared screen is the current fragment.
     */
    public void onSecondaryFragmentShown(boolean shown)
    {
        if (shown)
        {
            stopChromeTimer();
        }
        else if (_currentFragment == _screenSharingFragment)
        {
            startChromeTimer();
        }
    }

    @Override
    public synchronized void onNewMessage(ChatMessage message)
    {
        // Incoming message notifications show the chrome and cancel any pending hide.
        showChrome(true);
    }

    @Override
    public synchronized void onMessageListUpdated()
    {
        showChrome(true);
    }

    @Override
    public synchronized void onPollResultShared()
    {
        // Both sharing a poll result and opening a poll switch to the poll fragment, which also
        // shows the chrome.
        setFragment(WEBINAR_POLL);
    }

    @Override
    public synchronized void onPollOpened()
    {
        setFragment(WEBINAR_POLL);
    }

    @Override
    public synchronized void onPollClosed()
    {
        //if no screen sharing restore main screen, else restore the shared screen
        if (!ScreenSharingModel.getInstance().isScreenSharing())
        {
            setFragment(WAITING_ROOM);
        }
        else
        {
            // Going through showSharedScreen re-registers with the sharing fragment and restarts
            // the hide countdown before switching.
            showSharedScreen();
        }
    }

    /**
     * Applies the same restore rule as onPollClosed.
     */
    @Override
    public synchronized void onPollResultHide()
    {
        //if no screen sharing restore main screen, else restore the shared screen
        if (!ScreenSharingModel.getInstance().isScreenSharing())
        {
            setFragment(WAITING_ROOM);
        }
        else
        {
            showSharedScreen();
        }
    }

    public void registerFullScreenToggleListener(IFullScreenToggleListener listener)
    {
        // Only one listener is held; a new registration replaces the previous one.
        _fullScreenToggleListener = listener;
    }

    public void unregisterFullScreenToggleListener()
    {
        _fullScreenToggleListener = null;
    }

    /**
     * Only a participant who is presenter and in the eGone state triggers the switch to the
     * waiting room with the chrome shown. Unlike onScreenSharingStopped, this path neither checks
     * for a running poll nor unregisters from the sharing fragment.
     */
    @Override
    public synchronized void updateParticipant(Participant updated)
    {
        //If the presenter is gone, switch out of screen sharing
        if (updated.isPresenter() && Participant.State.eGone.equals(updated.getState()))
        {
            setFragment(WAITING_ROOM);
            showChrome(true);
        }
    }

    @Override
    public synchronized void updateParticipantCanViewAttendeeList(int id, boolean canViewAttendeeList)
    {
        // no-op
    }
}
