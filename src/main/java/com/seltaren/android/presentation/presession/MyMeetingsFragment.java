/*
 * Shows the organizer's meetings in a list and drives starting, joining and ending sessions from
 * it. Taps on list items and buttons open dialogs whose listener classes post messages to
 * m_uiHandler, and the handler runs the matching start, end, join or end-and-start step. The start
 * paths register this fragment as a meeting-action listener before calling MeetingService, and the
 * results come back through onStartMeetingUpdated and onEndMeetingUpdated. Those callbacks close
 * the progress dialog and either show an error or chain the next request. The list is refilled
 * from SessionControl.getMeetings() each time onMeetingsUpdated fires after a refresh. The
 * listeners are added in onCreateView and removed in onDestroyView.
 */
package com.seltaren.android.presentation.presession;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.seltaren.android.gotomeeting.R;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import roboguice.fragment.RoboFragment;
import roboguice.inject.ContextSingleton;

import unnamed.DialogFactory;
import unnamed.DialogManager;
import unnamed.JoinController;
import unnamed.JoinInfo;
import unnamed.Log2;
import unnamed.Meeting;
import unnamed.MeetingListAdapter;
import unnamed.MeetingService;
import unnamed.NetworkInformation;
import unnamed.Preferences;
import unnamed.ProgressDialogHelper;
import unnamed.SessionControl;
import unnamed.SessionInfo;
import unnamed.SessionManager;

/**
 * Presents a list of meetings that the user is an organizer of and allows starting a session.
 */
@ContextSingleton
public class MyMeetingsFragment extends RoboFragment implements View.OnClickListener, AdapterView.OnItemClickListener,
        SessionControl.LoginErrorListener, SessionControl.MeetingsListener, SessionControl.MeetingActionListener {
    /**
     * Bundle key under which sendMessage stores its string arguments. handleMessage reads element
     * 0, and for the end-and-start code it also reads element 1.
     */
    private static final String MESSAGE_DATA = "MESSAGEDATA";

    //UI handler message codes
    private static final int MSG_NO_CONNECTION = 0;
    /**
     * Codes 1 to 3 each carry a one-element array holding a meeting id, as the dialog listeners
     * below send them.
     */
    private static final int MSG_START_MEETING = 1;
    private static final int MSG_END_MEETING = 2;
    private static final int MSG_JOIN_MEETING = 3;
    /**
     * Carries two strings: the running meeting id and the meeting to start. The second is null
     * when the end-and-start dialog was raised with no list item selected.
     */
    private static final int MSG_END_AND_START_MEETING = 4;

    private LinearLayout m_container;
    private ListView m_meetingList;
    private TextView m_emptyText;
    private Button m_refreshButton;
    /**
     * Overlay shown over the dimmed list while a refresh is in progress.
     */
    private FrameLayout m_refreshProgress;
    /**
     * Built in onCreateView. Before that it is null, which is why hideRefreshProgress and
     * onMeetingsUpdated check it.
     */
    private MeetingListAdapter m_adapter;

    //Injected Members
    @Inject private SessionControl m_sessionControl;
    /**
     * Sends the start, meet-now, end, end-running and refresh requests for the account taken from
     * m_sessionControl.
     */
    @Inject private MeetingService m_meetingService;
    @Inject private JoinController m_joinController;

    /**
     * Last meeting tapped in the list. It is null until an item is tapped and is cleared when
     * meet-now is pressed; the end-and-start path then falls back to meet-now.
     */
    private Meeting m_selectedMeeting;
    /**
     * Holds the most recently built dialog builder. Each dialog path overwrites it just before
     * showing its dialog.
     */
    private AlertDialog.Builder m_dialogBuilder = null;
    /**
     * Guards listener registration and adapter creation in onCreateView against onMeetingsUpdated.
     * The callback holds the lock only while posting its runnable, not while the runnable runs.
     */
    private final Object m_lock = new Object();

    /**
     * The no-argument Handler constructor binds to the looper of the thread that creates the
     * fragment. Dialog listeners therefore post here, and the start, end and join steps run on
     * that thread in posting order.
     */
    private Handler m_uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // No arguments are read for this code; callers send an empty array.
            case MSG_NO_CONNECTION:
                m_dialogBuilder = DialogFactory.createDialog(getActivity(), 3, null,
                        R.string.Lost_Connection_Title, R.string.Lost_Connection);
                DialogManager.getInstance().showDialog(m_dialogBuilder.create(), getActivity());
                break;
            case MSG_START_MEETING:
                startMeeting(msg.getData().getStringArray(MESSAGE_DATA)[0]);
                break;
            case MSG_END_MEETING:
                endMeeting(msg.getData().getStringArray(MESSAGE_DATA)[0]);
                break;
            case MSG_JOIN_MEETING:
                joinMeeting(msg.getData().getStringArray(MESSAGE_DATA)[0]);
                break;
            case MSG_END_AND_START_MEETING:
                // data[1] is passed on, but endAndStartMeeting only uses it when data[0] is null.
                String[] data = msg.getData().getStringArray(MESSAGE_DATA);
                endAndStartMeeting(data[0], data[1]);
                break;
            default:
                break;
            }
        }
    };

    /**
     * Wraps the varargs in a Bundle under MESSAGE_DATA and queues the message on m_uiHandler.
     * Message.obtain takes a message from the platform pool rather than allocating one. A bundle
     * is attached only when the array itself is non-null.
     */
    private void sendMessage(int what, String... data) {
        Message message = Message.obtain(m_uiHandler, what);
        if (data != null) {
            Bundle bundle = new Bundle();
            bundle.putStringArray(MESSAGE_DATA, data);
            message.setData(bundle);
        }
        message.sendToTarget();
    }

    /**
     * Swaps any open progress dialog for the starting one. It registers for the result before
     * sending the request, so onStartMeetingUpdated can dismiss the dialog and unregister. The
     * display name is copied into SessionManager's session info before the request goes out.
     */
    private void startMeeting(String meetingId) {
        ProgressDialogHelper.dismiss();
        ProgressDialogHelper.show(getActivity(), getString(R.string.Start_Meeting_ProgressDialogMessage), null);
        m_sessionControl.addMeetingActionListener(this);
        SessionManager.getSessionInfo().setDisplayName(m_sessionControl.getDisplayName());
        m_meetingService.startMeeting(m_sessionControl.getAccount(), meetingId);
    }

    /**
     * Reached from onStartMeetingUpdated on status 6. Confirming the dialog posts
     * MSG_END_AND_START_MEETING with both ids, and meetingId is null when no meeting is selected.
     */
    private void showEndAndStartDialog(String runningMeetingId, String meetingId) {
        ProgressDialogHelper.dismiss();
        EndAndStartMeetingListener listener = new EndAndStartMeetingListener(runningMeetingId, meetingId);
        m_dialogBuilder = DialogFactory.createDialog(getActivity(), 2, R.string.Start_Button, listener, R.string.Start_Session,
                R.string.Start_session_end_other_sessions);
        DialogManager.getInstance().showDialog(m_dialogBuilder, getActivity());
    }

    /**
     * Restricted accounts end the meeting with the logged-in account itself. Other accounts use
     * the account of the active session, so an active session is expected here.
     */
    private void endMeeting(String meetingId) {
        ProgressDialogHelper.dismiss();
        ProgressDialogHelper.show(getActivity(), getString(R.string.Ending_Session), null);
        if (m_sessionControl.getAccount().isRestricted()) {
            m_meetingService.endMeeting(m_sessionControl.getAccount(), meetingId);
        } else {
            m_meetingService.endMeeting(m_sessionControl.getActiveSession().getAccount(), meetingId);
        }
    }

    /**
     * With a running meeting id, this first ends that session; onEndMeetingUpdated then starts
     * m_selectedMeeting, or meet-now when none is selected. The meetingId argument is used only
     * when no running id is given, and then it is started directly.
     */
    private void endAndStartMeeting(String runningMeetingId, String meetingId) {
        ProgressDialogHelper.dismiss();
        ProgressDialogHelper.show(getActivity(), getString(R.string.Start_Meeting_ProgressDialogMessage), null);
        m_sessionControl.addMeetingActionListener(this);
        if (runningMeetingId != null) {
            m_sessionControl.addMeetingActionListener(this);
            m_meetingService.endRunningSession(m_sessionControl.getAccount(), runningMeetingId);
        } else {
            m_meetingService.startMeeting(m_sessionControl.getAccount(), meetingId);
        }
    }

    /**
     * Synchronized on the fragment itself, not on m_lock. It always dims the list first. When
     * connected, the empty text is set to the no-meetings message and a refresh is requested;
     * onMeetingsUpdated or onMeetingsUpdateFailed then undims the list. When offline, the list is
     * cleared, the offline message is set and the list is undimmed at once.
     */
    private synchronized void reloadMeetings() {
        showRefreshProgress();
        if (NetworkInformation.getInstance().isConnected()) {
            m_emptyText.setText(R.string.NoScheduledMeetings);
            m_meetingService.refreshMeetings();
        } else {
            m_adapter.clear();
            m_emptyText.setText(R.string.NotConnectedToInternet);
            hideRefreshProgress();
        }
    }

    /**
     * Fills both the shared SessionInfo and the JoinController's JoinInfo with the meeting id and
     * display name. It sets an empty password and marks the join as an organizer join, then saves
     * the trimmed name to preferences before starting. getDisplayName() must not return null here,
     * since trim() is called on it.
     */
    private void joinMeeting(String meetingId) {
        ProgressDialogHelper.dismiss();
        ProgressDialogHelper.show(getActivity(), getString(R.string.Joining_Session_Progress), null);
        String displayName = m_sessionControl.getDisplayName();
        SessionInfo sessionInfo = SessionManager.getSessionInfo();
        sessionInfo.setMeetingId(meetingId);
        sessionInfo.setPassword("");
        sessionInfo.setDisplayName(displayName);
        JoinInfo joinInfo = m_joinController.getJoinInfo();
        joinInfo.setMeetingId(meetingId);
        joinInfo.setDisplayName(displayName);
        joinInfo.setOrganizer(true);
        Preferences.getInstance().setDisplayName(displayName.trim());
        Log2.info("** JOIN FLOWS ** 4. MyMeetingsFragment joinMeeting() call");
        m_joinController.joinMeeting();
    }

    // dim the list and show the refresh progress overlay
    private void showRefreshProgress() {
        // setFillAfter keeps the list at 25% opacity after the short animation, until
        // hideRefreshProgress replaces it. The empty text is hidden so it does not show during the
        // refresh.
        AlphaAnimation animation = new AlphaAnimation(1.0F, 0.25F);
        animation.setFillAfter(true);
        m_container.setAnimation(animation);
        m_refreshProgress.setVisibility(View.VISIBLE);
        m_emptyText.setVisibility(View.GONE);
    }

    /**
     * The empty text reappears only when there is no adapter or it has no items. The list then
     * fades from 25% back to full opacity and stays there.
     */
    private void hideRefreshProgress() {
        if (m_adapter == null || m_adapter.isEmpty()) {
            m_emptyText.setVisibility(View.VISIBLE);
        }
        AlphaAnimation animation = new AlphaAnimation(0.25F, 1.0F);
        animation.setFillAfter(true);
        m_container.setAnimation(animation);
        m_refreshProgress.setVisibility(View.GONE);
    }

    @Override
    public void onMeetingsUpdated() {
        synchronized (m_lock) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (m_adapter != null) {
                        m_adapter.setMeetings(m_sessionControl.getMeetings());
                    }
                    hideRefreshProgress();
                }
            });
        }
    }

    @Override
    public void onStartMeetingUpdated(int status) {
        ProgressDialogHelper.dismiss();
        m_sessionControl.removeMeetingActionListener(this);
        String title;
        String message;
        switch (status) {
        case 0:
            title = getString(R.string.Unable_to_start_meeting);
            message = getString(R.string.StartMeeting_SessionExpired);
            break;
        case 1:
            return;
        case 2:
            title = getString(R.string.Unable_to_start_meeting);
            message = getString(R.string.Unexpected_error_try_again);
            break;
        case 3:
            m_meetingService.refreshMeetings();
            title = getString(R.string.Unable_to_start_meeting);
            message = getString(R.string.Meeting_expired);
            break;
        case 6:
            // another session is running on the account
            if (m_selectedMeeting == null) {
                showEndAndStartDialog(m_sessionControl.getActiveSession().getMeetingId().toString(), null);
                return;
            }
            showEndAndStartDialog(m_sessionControl.getActiveSession().getMeetingId().toString(),
                    m_selectedMeeting.getMeetingId().toString());
            return;
        case 20:
            title = getString(R.string.Unable_to_start_meeting);
            message = getString(R.string.Webinar_Already_Running_On_Account);
            break;
        default:
            Log2.info("MyMeetingsFragment.onStartMeetingUpdated(): Unknown response code");
            return;
        }
        // Reached only by the statuses that set both title and message; every other case has
        // returned above.
        m_dialogBuilder = DialogFactory.createDialog(getActivity(), 5, null, title, message);
        DialogManager.getInstance().showDialog(m_dialogBuilder, getActivity());
    }

    @Override
    public void onMeetingsUpdateFailed() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideRefreshProgress();
            }
        });
    }

    @Override
    public void onEndMeetingUpdated(int status) {
        m_sessionControl.removeMeetingActionListener(this);
        switch (status) {
        case 1:
            // the running session ended, start the requested one
            if (m_selectedMeeting == null) {
                // m_selectedMeeting is null if no item has been tapped or meet-now was pressed; a
                // meet-now session is started instead.
                m_meetingService.startMeetNow(m_sessionControl.getAccount());
                break;
            }
            // Example: tap meeting A, get status 6 on start, confirm ending the running session;
            // the result here is 1, so A's id is started.
            m_meetingService.startMeeting(m_sessionControl.getAccount(), m_selectedMeeting.getMeetingId().toString());
            break;
        default:
            m_sessionControl.removeMeetingActionListener(this);
            ProgressDialogHelper.dismiss();
            m_meetingService.refreshMeetings();
            m_dialogBuilder = DialogFactory.createDialog(getActivity(), 5, null, R.string.End_Meeting_Error_Title,
                    R.string.Join_Failed_Message);
            DialogManager.getInstance().showDialog(m_dialogBuilder, getActivity());
            Log2.info("MyMeetingsFragment.onEndMeetingUpdated(): Unknown response code");
            break;
        }
    }

    @Override
    public void onLoginInvalidCredentials() {
        final AlertDialog.Builder builder = DialogFactory.createDialog(getActivity(), 3, new CommerceLinkListener(),
                R.string.Login_Error_Title, R.string.Login_Invalid_Credentials);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogManager.getInstance().showDialog(builder.create(), getActivity());
            }
        });
    }

    @Override
    public void onLoginUnrecoverableError() {
        // Uses the generic join-failed text under the login error title.
        Log2.info("getMeetings failed MyMeetingsFragment onLoginUnrecoverableError");
        final AlertDialog.Builder builder = DialogFactory.createDialog(getActivity(), 3, new CommerceLinkListener(),
                R.string.Login_Error_Title, R.string.Join_Failed_Message);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogManager.getInstance().showDialog(builder.create(), getActivity());
            }
        });
    }

    @Override
    public void onLoginAccountLocked() {
        final AlertDialog.Builder builder = DialogFactory.createDialog(getActivity(), 3, new CommerceLinkListener(),
                R.string.Login_Error_Title, R.string.Login_Account_Locked);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogManager.getInstance().showDialog(builder.create(), getActivity());
            }
        });
    }

    @Override
    public void onLoginNoPlan() {
        final AlertDialog.Builder builder = DialogFactory.createDialog(getActivity(), 4, new CommerceLinkListener(),
                R.string.Login_Error_Title, R.string.Account_Doesnt_Have_G2M_Plan_Message);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogManager.getInstance().showDialog(builder.create(), getActivity());
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.refreshMeetings:
            reloadMeetings();
            break;
        case R.id.meetnow_btn:
            if (!NetworkInformation.getInstance().isConnected()) {
                sendMessage(MSG_NO_CONNECTION, new String[0]);
                break;
            }
            ProgressDialogHelper.dismiss();
            ProgressDialogHelper.show(getActivity(), getString(R.string.Start_Meeting_ProgressDialogMessage), null);
            m_sessionControl.addMeetingActionListener(this);
            m_selectedMeeting = null;
            m_meetingService.startMeetNow(m_sessionControl.getAccount());
            break;
        default:
            break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        synchronized (m_lock) {
            m_sessionControl.addMeetingsListener(this);
            List<Meeting> meetings = m_sessionControl.getMeetings();
            m_adapter = new MeetingListAdapter(getActivity(), R.id.meetingSubject,
                    meetings == null ? new ArrayList<Meeting>() : meetings);
        }
        View view = inflater.inflate(R.layout.mymeetings, container, false);
        m_container = (LinearLayout) view.findViewById(R.id.MyMeetingsContainer);
        m_meetingList = (ListView) view.findViewById(android.R.id.list);
        LinearLayout emptyLayout = (LinearLayout) view.findViewById(android.R.id.empty);
        m_emptyText = (TextView) emptyLayout.findViewById(R.id.emptyView);
        m_refreshButton = (Button) ((LinearLayout) view.findViewById(R.id.infoBar)).findViewById(R.id.refreshMeetings);
        m_refreshButton.setOnClickListener(this);
        m_meetingList.setOnItemClickListener(this);
        m_meetingList.setAdapter(m_adapter);
        // The ListView swaps to emptyLayout whenever the adapter is empty, while the progress
        // helpers toggle only the text inside it.
        m_meetingList.setEmptyView(emptyLayout);
        m_refreshProgress = (FrameLayout) view.findViewById(R.id.myMeetingsRefreshProgressBar);
        // A click listener makes the overlay clickable, so taps on it are consumed instead of
        // reaching the dimmed list underneath.
        m_refreshProgress.setOnClickListener(this);
        Button meetNowButton = (Button) view.findViewById(R.id.meetnow_btn);
        LinearLayout meetNowLayout = (LinearLayout) view.findViewById(R.id.meetnow_layout);
        if (!m_sessionControl.getAccount().isRestricted()) {
            meetNowLayout.setVisibility(View.VISIBLE);
            meetNowButton.setVisibility(View.VISIBLE);
            meetNowButton.setOnClickListener(this);
        }
        m_sessionControl.addLoginErrorListener(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (m_sessionControl != null) {
            m_sessionControl.removeMeetingsListener(this);
            m_sessionControl.removeMeetingActionListener(this);
            m_sessionControl.removeLoginErrorListener(this);
            Log2.debug("MyMeetingsFragment.onDestroyView() called");
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Meeting meeting = (Meeting) m_adapter.getItem(position);
        m_selectedMeeting = meeting;
        if (meeting.isInSession()) {
            InSessionMeetingListener listener = new InSessionMeetingListener(meeting.getMeetingId().toString());
            m_dialogBuilder = new AlertDialog.Builder(getActivity());
            m_dialogBuilder.setTitle(R.string.Already_In_Session);
            m_dialogBuilder.setMessage(R.string.Already_In_Session_Message);
            m_dialogBuilder.setPositiveButton(R.string.JoinSession_Button, listener);
            m_dialogBuilder.setNegativeButton(R.string.End_Button, listener);
        } else {
            StartMeetingListener listener = new StartMeetingListener(meeting.getMeetingId().toString());
            m_dialogBuilder = DialogFactory.createDialog(getActivity(), 2, R.string.Start_Button, listener, R.string.Start_Meeting,
                    String.format(getString(R.string.Start_Meeting_Message), meeting.getSubject()));
        }
        // Clears the icon on whichever dialog was built before it is shown.
        m_dialogBuilder.setIcon(0);
        DialogManager.getInstance().showDialog(m_dialogBuilder.create(), getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();
        reloadMeetings();
    }

    /**
     * Opens the commerce page when the positive button of a login error dialog is pressed.
     */
    class CommerceLinkListener implements DialogInterface.OnClickListener {
        private CommerceLinkListener() {}

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                startActivity(new Intent("android.intent.action.VIEW",
                        Uri.parse(getString(R.string.Global_Commerce_URL))));
                break;
            default:
                break;
            }
            dialog.dismiss();
        }
    }

    /**
     * Stores the two ids given by showEndAndStartDialog. Confirming checks connectivity before
     * posting both ids to m_uiHandler, and the negative button cancels the dialog.
     */
    public class EndAndStartMeetingListener implements DialogInterface.OnClickListener {
        private String m_runningMeetingId;
        private String m_meetingId;

        public EndAndStartMeetingListener(String runningMeetingId, String meetingId) {
            m_runningMeetingId = runningMeetingId;
            m_meetingId = meetingId;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                dialog.cancel();
                break;
            case DialogInterface.BUTTON_POSITIVE:
                dialog.dismiss();
                if (!NetworkInformation.getInstance().isConnected()) {
                    sendMessage(MSG_NO_CONNECTION, new String[0]);
                    break;
                }
                sendMessage(MSG_END_AND_START_MEETING, m_runningMeetingId, m_meetingId);
                break;
            default:
                Log2.log(30, "End & Start Meeting Dialog - Invalid Option onClick()");
                break;
            }
        }
    }

    /**
     * The negative button ends the meeting and the positive button joins it. Both dismiss the
     * dialog and check connectivity, then post to m_uiHandler so the step runs on the handler's
     * thread.
     */
    public class InSessionMeetingListener implements DialogInterface.OnClickListener {
        private String m_meetingId;

        public InSessionMeetingListener(String meetingId) {
            m_meetingId = meetingId;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                dialog.dismiss();
                if (!NetworkInformation.getInstance().isConnected()) {
                    sendMessage(MSG_NO_CONNECTION, new String[0]);
                    break;
                }
                sendMessage(MSG_END_MEETING, new String[]{m_meetingId});
                break;
            case DialogInterface.BUTTON_POSITIVE:
                dialog.dismiss();
                if (!NetworkInformation.getInstance().isConnected()) {
                    sendMessage(MSG_NO_CONNECTION, new String[0]);
                    break;
                }
                sendMessage(MSG_JOIN_MEETING, new String[]{m_meetingId});
                break;
            // Any other button is logged, and the dialog is cancelled.
            default:
                Log2.log(30, "End Meeting Dialog - Invalid Option onClick()");
                dialog.cancel();
                break;
            }
        }
    }

    /**
     * The positive button posts MSG_START_MEETING for the stored id when connected, and the
     * negative button cancels the dialog.
     */
    public class StartMeetingListener implements DialogInterface.OnClickListener {
        private String m_meetingId;

        public StartMeetingListener(String meetingId) {
            m_meetingId = meetingId;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                dialog.cancel();
                break;
            case DialogInterface.BUTTON_POSITIVE:
                dialog.dismiss();
                if (!NetworkInformation.getInstance().isConnected()) {
                    sendMessage(MSG_NO_CONNECTION, new String[0]);
                    break;
                }
                sendMessage(MSG_START_MEETING, new String[]{m_meetingId});
                break;
            default:
                Log2.log(30, "Start Meeting Dialog - Invalid Option onClick()");
                break;
            }
        }
    }
}
