/*
 * Keeps one fragment as the in-session body and swaps it as meeting events arrive: hallway,
 * waiting room, screen sharing or webinar poll. The constructor subscribes this object to several
 * model singletons, and unregisterListeners undoes those subscriptions, so the two must be called
 * as a pair. Each event handler only changes currentFragment through selectFragment, and
 * showCurrentFragment then posts the actual fragment swap to the UI thread. On phones, a Timer
 * hides the footer and title bar while screen sharing is shown, and a later screen update or
 * session event shows them again.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;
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
import com.seltaren.android.presentation.HallwayFragment;
import com.seltaren.android.presentation.ScreenSharingFragment;
import com.seltaren.android.presentation.WaitingRoomFragment;
import com.seltaren.android.presentation.insession.WebinarPollFragment;
import com.google.inject.Inject;

import java.util.Timer;
import java.util.TimerTask;

import roboguice.inject.ContextSingleton;

/**
 * RoboGuice creates one instance per context, so every fragment and listener here belongs to a
 * single in-session activity.
 */
@ContextSingleton
public class InSessionFragmentController implements ScreenSharingFragment.ShareListener,
        ImageChannel.ImageChannelListener, AudioEvents.AudioEventListener, MessageChannel.MessageListener,
        ChatChannel.ChatMessageListener, StatusSource.StatusItem {
    private OrganizerTogglerListener organizerListener = new OrganizerTogglerListener();

    @Inject
    private FragmentManager fragmentManager;

    @Inject
    private HallwayFragment hallwayFragment;

    @Inject
    private WaitingRoomFragment waitingRoomFragment;

    @Inject
    private ScreenSharingFragment screenSharingFragment;

    @Inject
    private WebinarPollFragment webinarPollFragment;

    @Inject
    private Context context;

    /**
     * Holds the one pending footer-hide timer; it is replaced each time a hide is scheduled and
     * cancelled on unregister.
     */
    private Timer timer;
    private Fragment currentFragment;

    public InSessionFragmentController() {
        MeetingConnector.getInstance().addListener(organizerListener);
        AttendeeListModel.getInstance().addListener(this);
        ScreenSharingModel.getInstance().addListener(this);
        ParticipantListModel.getInstance().addMessageListener(this);
        CanAskQuestionsModel.getInstance().addPermissionListener(this);
        WebinarPollService.getInstance().onStatus(this);
    }

    /**
     * Posts to the UI thread because callers include Timer threads and model callbacks; the footer
     * and title bar always change together.
     */
    private void setFooterVisible(final boolean visible) {
        ((Activity) context).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ((Activity) context).findViewById(R.id.insession_footer).setVisibility(visible ? View.VISIBLE : View.GONE);
                ((Activity) context).findViewById(R.id.insession_titlebar).setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * The runnable reads currentFragment when it runs on the UI thread, not when it is posted, so
     * the latest selection wins.
     */
    private synchronized void showCurrentFragment() {
        ((Activity) context).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                synchronized (fragmentManager) {
                    // On phones the body is only swapped while the screen tab of the footer is
                    // selected; tablets always show the body.
                    if (AppEnvironment.getInstance().isTablet() ||
                            ((Activity) context).findViewById(R.id.insession_footer_screen).isSelected()) {
                        // Skipping an already added fragment avoids replacing it with itself when
                        // the same id is selected twice.
                        if (!currentFragment.isAdded()) {
                            FragmentTransaction ft = fragmentManager.beginTransaction();
                            ft.replace(R.id.insession_body, currentFragment);
                            // Allowing state loss lets the swap go through even after the activity
                            // has saved its state. Executing the pending transactions at once
                            // makes the next isAdded check see the result.
                            ft.commitAllowingStateLoss();
                            fragmentManager.executePendingTransactions();
                        }
                    }
                }
            }
        });
    }

    /**
     * Cancelling the old Timer first leaves only one hide pending, so each new image restarts the
     * 8000 ms (eight second) countdown.
     */
    private void scheduleFooterHide() {
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(new FooterHideTask(), 8000);
    }

    /**
     * Chosen lazily on first request: an active poll takes precedence, then the waiting room app
     * state, and otherwise the hallway.
     */
    public synchronized Fragment getCurrentFragment() {
        if (currentFragment == null) {
            if (PollController.getInstance().isActive()) {
                currentFragment = webinarPollFragment;
            } else if (G2MApplication.launcherActivity.getAppState() == G2MApplication.AppState.WaitingRoom) {
                currentFragment = waitingRoomFragment;
            } else {
                currentFragment = hallwayFragment;
            }
        }
        return currentFragment;
    }

    /**
     * Ids map 0 to hallway, 1 to waiting room, 2 to screen sharing and 3 to poll. Any other id
     * keeps the current fragment but still calls showCurrentFragment.
     */
    public synchronized void selectFragment(int id) {
        switch (id) {
        case 0:
            currentFragment = hallwayFragment;
            break;
        case 1:
            currentFragment = waitingRoomFragment;
            break;
        case 2:
            currentFragment = screenSharingFragment;
            break;
        case 3:
            currentFragment = webinarPollFragment;
            // On phones a poll needs the footer visible, so any pending hide is overridden here.
            if (!AppEnvironment.getInstance().isTablet()) {
                setFooterVisible(true);
            }
            break;
        }
        showCurrentFragment();
    }

    @Override
    public synchronized void onWhateverChanged(int id, boolean state) {
    }

    @Override
    public synchronized void onSessionEventA(ChatMessage chatMessage) {
        // Show the footer again if it was hidden
        if (!AppEnvironment.getInstance().isTablet() &&
                ((Activity) context).findViewById(R.id.insession_footer).getVisibility() == View.GONE) {
            // Footer is GONE here, so onScreenUpdated flips it back to visible.
            onScreenUpdated();
        }
    }

    @Override
    public synchronized void onSessionEventB(SessionInfo sessionInfo) {
        // Show the footer again if it was hidden
        if (!AppEnvironment.getInstance().isTablet() &&
                ((Activity) context).findViewById(R.id.insession_footer).getVisibility() == View.GONE) {
            onScreenUpdated();
        }
    }

    @Override
    public synchronized void onAttendeeStatusChanged(Participant participant) {
        // A connected participant whose presence is eGone sends the body back to the waiting room
        // and, on phones, brings the footer back.
        if (participant.isConnected() &&
                Participant.Presence.eGone.equals(participant.getPresence())) {
            selectFragment(1);
            if (!AppEnvironment.getInstance().isTablet()) {
                setFooterVisible(true);
            }
        }
    }

    @Override
    public synchronized void onImageUpdated() {
        //In case if Polling screen is active we do not show ScreenSharing on insession screen
        if (currentFragment != screenSharingFragment && !PollController.getInstance().isActive()) {
            if (!AppEnvironment.getInstance().isTablet()) {
                // On phones this registers for share callbacks and starts the countdown that hides
                // the footer once sharing is showing.
                screenSharingFragment.addListener(this);
                scheduleFooterHide();
            }
            selectFragment(2);
        }
    }

    @Override
    public synchronized void onImageReset() {
        // When the body is already on the waiting room, it is not selected again.
        if (currentFragment != waitingRoomFragment) {
            selectFragment(1);
        }
        // When sharing ends on phones, this stops listening to the sharing fragment and restores
        // the footer that the hide task may have removed.
        if (!AppEnvironment.getInstance().isTablet()) {
            screenSharingFragment.removeListener(this);
            setFooterVisible(true);
        }
    }

    /**
     * Runs on the Timer thread, so it hops to the UI thread. It hides the footer only if sharing
     * is still the body and its tab is selected when the delay ends.
     */
    class FooterHideTask extends TimerTask {
        @Override
        public void run() {
            ((Activity) context).runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (currentFragment == screenSharingFragment &&
                            ((Activity) context).findViewById(R.id.insession_footer_screen).isSelected()) {
                        setFooterVisible(false);
                    }
                }
            });
        }
    }

    public void unregisterListeners() {
        if (timer != null) {
            timer.cancel();
        }
        MeetingConnector.getInstance().removeListener(organizerListener);
        AttendeeListModel.getInstance().removeListener(this);
        ScreenSharingModel.getInstance().stop();
        ParticipantListModel.getInstance().removeMessageListener(this);
        CanAskQuestionsModel.getInstance().removePermissionListener(this);
        WebinarPollService.getInstance().onRemove(this);
    }

    @Override
    public synchronized void onOpen() {
        selectFragment(3);
    }

    @Override
    public synchronized void onClose() {
        // After a poll closes, the body returns to the waiting room only if no screen share is
        // ready to show.
        if (!ScreenSharingModel.getInstance().isReady()) {
            selectFragment(1);
        }
    }

    @Override
    public synchronized void onUpdate() {
        selectFragment(3);
    }

    @Override
    public synchronized void onRefresh() {
        if (!ScreenSharingModel.getInstance().isReady()) {
            selectFragment(1);
        }
    }

    @Override
    public synchronized void onScreenUpdated() {
        if (!AppEnvironment.getInstance().isTablet()) {
            // Acts as a toggle: a hidden footer becomes visible and a visible one is hidden.
            setFooterVisible(((Activity) context).findViewById(R.id.insession_footer).getVisibility() == View.GONE);
        }
    }

    /**
     * When the organizer event fires, moves to the waiting room and alerts the user with a
     * one-second vibration and a long centred toast built from a custom layout.
     */
    class OrganizerTogglerListener extends ResumableTask {
        @Override
        public void execute() {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    selectFragment(1);
                    Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                    v.vibrate(1000);
                    Toast toast = new Toast(context);
                    toast.setDuration(Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.organizertoast, null);
                    toast.setView(layout);
                    toast.show();
                }
            });
        }
    }
}
