/*
 * Shows the organizer's scheduled meetings and lets the user refresh, start, join, end, edit,
 * invite to or delete them, schedule a new one, or start an impromptu "Meet Now" meeting.
 * IOrganizerModel calls back through the listener interfaces with list updates, login changes,
 * start and end results and the web-only limitation notice, and most of these callbacks post their
 * view work with runOnUiThread. Context-menu choices and dialog buttons do not start flows
 * directly: they post a Message with a what code and a MESSAGEDATA string array to _handler, which
 * calls startMeeting, endMeeting, joinSession or endAndStartMeeting. _selectedMeeting is set when
 * a row's context menu is built and cleared by Meet Now; the start and end callbacks read it to
 * choose what to start next.
 */
package com.seltaren.universal.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.android.gotomeeting.R;
import com.seltaren.universal.helpers.ParticipantDB;
import com.seltaren.universal.helpers.join.IJoinMeetingFlowController;
import com.seltaren.universal.helpers.join.IJoinMeetingFlowSession;
import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.miscellaneous.IG2MController;
import com.seltaren.universal.models.IMeetingModel;
import com.seltaren.universal.models.IOrganizerModel;
import com.seltaren.universal.models.IOrganizerModel.IAuthenticationFailedListener;
import com.seltaren.universal.models.IOrganizerModel.IAuthenticationListener;
import com.seltaren.universal.models.IOrganizerModel.IMyMeetingsListener;
import com.seltaren.universal.models.IOrganizerModel.IShowLimitationMessageListener;
import com.seltaren.universal.models.IOrganizerModel.IStartAndEndMeetingListener;
import com.seltaren.universal.models.MeetingModel;
import com.seltaren.universal.services.IServiceResponseListener;
import com.seltaren.universal.services.LoggingService;
import com.seltaren.universal.services.LoggingService.LogBuilder;
import com.seltaren.universal.services.MeetingService;
import com.seltaren.universal.telemetry.JoinFlowEventBuilder;
import com.seltaren.universal.ui.adapters.MyMeetingsAdapter;
import com.seltaren.universal.ui.helpers.CalendarScraper;
import com.seltaren.universal.ui.helpers.G2MAlertDialogBuilder;
import com.seltaren.universal.ui.helpers.G2MDialogHelper;
import com.seltaren.universal.ui.helpers.InviteByEmail;
import com.seltaren.universal.ui.helpers.MyMeetingsController;
import com.seltaren.universal.ui.helpers.MyMeetingsItem;
import com.seltaren.universal.ui.helpers.PreSessionHelper;
import com.seltaren.universal.util.NetworkInformation;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import roboguice.fragment.RoboFragment;
import roboguice.inject.ContextSingleton;

/**
 * Class which shows the list of meetings in the 'My Meetings' tab.
 */
@ContextSingleton
public class MyMeetingsFragment extends RoboFragment implements OnItemClickListener, OnClickListener, IMyMeetingsListener, IStartAndEndMeetingListener,
        IAuthenticationFailedListener, IAuthenticationListener, IShowLimitationMessageListener {
    
    /**
     * Message.what codes dispatched by _handler; every code except NO_INTERNET_CONNECTIVITY reads
     * meeting ids from the MESSAGEDATA array.
     */
    public static final int NO_INTERNET_CONNECTIVITY = 0;
    public static final int START_MEETING = 1;
    public static final int END_MEETING = 2;
    public static final int JOIN_SESSION = 3;
    public static final int END_AND_START_MEETING = 4;
    /**
     * Bundle key for the meeting-id array. Index 0 is the meeting acted on; for
     * END_AND_START_MEETING index 0 is the meeting to end and index 1 the meeting to start, which
     * is null in the Meet Now case.
     */
    public static final String MESSAGEDATA = "MESSAGEDATA";

    /**
     * Injected controller that performs the refresh, start, end and end-then-start requests.
     */
    @Inject
    private MyMeetingsController _meetingsController;

    /**
     * Injected model that supplies the meeting list and login state and holds the listener
     * registrations this fragment adds and removes.
     */
    @Inject
    private IOrganizerModel _organizerModel;

    /**
     * Injected join controller whose flow session is filled in by joinSession before joinMeeting
     * is called.
     */
    @Inject
    private IJoinMeetingFlowController _joinMeetingFlowController;

    private TextView _emptyTextView;
    private MyMeetingsAdapter _myMeetingsAdapter;
    private ListView _myMeetings;
    private LinearLayout _myMeetingsContainerLayout;
    private LinearLayout _limitationMessageContainer;
    private TextView _tapToStartTextView;
    private Button _refreshMeetings;
    private FrameLayout _refreshMeetingsProgressLayout;
    private LinearLayout _globalOnlyLayout;
    /**
     * Holds the most recently built dialog builder. Each flow overwrites it, so it refers only to
     * the last dialog shown.
     */
    private AlertDialog.Builder _dialog = null;
    /**
     * Row whose context menu was last built, or null after Meet Now. onStartMeetingUpdated and
     * onEndMeetingUpdated read it to choose between restarting that row and an impromptu start.
     */
    private MyMeetingsItem _selectedMeeting;
    /**
     * Lock shared by onCreateView, onMyMeetingsUpdated and onItemClick. In onMyMeetingsUpdated it
     * covers only posting the runnable, not the later UI-thread work.
     */
    private final Object _lock = new Object();
    /**
     * Reused for every log entry; onCreateView sets its source, and each flow sets its message
     * before create().
     */
    private LogBuilder _logBuilder = new LogBuilder();

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment, so
     * every case below runs on that thread after the posting callback has returned.
     */
    private Handler _handler = new Handler() {
        @Override public void handleMessage(Message msg) {
            Bundle bundle;
            String[] meetingObj;
            String meetingID;

            switch (msg.what) {
                // This case carries no meeting id and only shows a lost-connection dialog.
                case NO_INTERNET_CONNECTIVITY:
                    _dialog = G2MAlertDialogBuilder.alertDialog(getActivity(), G2MAlertDialogBuilder.DIALOG_OKAYBUTTON, null, R.string.Lost_Connection_Title,
                            R.string.Lost_Connection);
                    G2MDialogHelper.getInstance().showDialog(_dialog.create(), getActivity());
                    break;

                case START_MEETING:
                    bundle = msg.getData();
                    meetingObj = bundle.getStringArray(MESSAGEDATA);
                    // Only index 0 is used; the menu sends exactly one id.
                    meetingID = meetingObj[0];
                    startMeeting(meetingID);
                    break;

                case END_MEETING:
                    bundle = msg.getData();
                    meetingObj = bundle.getStringArray(MESSAGEDATA);
                    meetingID = meetingObj[0];
                    endMeeting(meetingID);
                    break;

                case JOIN_SESSION:
                    bundle = msg.getData();
                    meetingObj = bundle.getStringArray(MESSAGEDATA);
                    meetingID = meetingObj[0];
                    joinSession(meetingID);
                    break;

                case END_AND_START_MEETING:
                    bundle = msg.getData();
                    meetingObj = bundle.getStringArray(MESSAGEDATA);
                    // startMeetingID can be null when the other meeting was found during a Meet
                    // Now start.
                    String endMeetingID = meetingObj[0];
                    String startMeetingID = meetingObj[1];
                    endAndStartMeeting(endMeetingID, startMeetingID);
                    break;

                default:
                    break;
            }
        }
    };

    /* (non-Javadoc)
     * @see com.seltaren.universal.models.IOrganizerModel.IMyMeetingsListener#onMyMeetingsUpdateFailed()
     */
    @Override
    public void onMyMeetingsUpdateFailed() {
        // The model may call back off the UI thread, so the view changes are posted with
        // runOnUiThread.
        final Activity activity = getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Clears the "tap to start" hint because no list is shown after a failed update.
                _tapToStartTextView.setText("");
                dismissProgressBar();
            }
        });
    }

    @Override
    public void onOrganizerLoggedIn() {
        // The null check covers calls that arrive before onCreateView has looked up the layout.
        if (_globalOnlyLayout != null) {
            _globalOnlyLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onOrganizerLoggedOut() {
        Activity activity = getActivity();
        // The hide is posted to the UI thread because logout may be reported from another thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_globalOnlyLayout != null) {
                    _globalOnlyLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    /* (non-Javadoc)
     * @see com.seltaren.universal.models.IOrganizerModel.IMyMeetingsListener#onMyMeetingsUpdated()
     */
    @Override
    public void onMyMeetingsUpdated() {
        // The lock guards only the posting. The runnable runs later on the UI thread, outside the
        // lock.
        synchronized(_lock) {
            final Activity activity = getActivity();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The list is read when the runnable runs, not when the callback fired, so the
                    // newest list is used.
                    List<MyMeetingsItem> meetings = _organizerModel.getListOfMeetings();
                    if (_myMeetingsAdapter != null) {
                        _myMeetingsAdapter.setMeetings(meetings);
                        // For an empty list the header hint is blanked; the ListView's empty view,
                        // set in onCreateView, then shows instead of rows.
                        if (meetings.isEmpty()) {
                            _tapToStartTextView.setText("");
                        } else {
                            _tapToStartTextView.setText(R.string.TapToStartMeeting);
                        }
                    }
                    // The container is made visible whether or not the adapter exists.
                    _myMeetingsContainerLayout.setVisibility(View.VISIBLE);
                    dismissProgressBar();
                }        
            });
        }
    }

    /* (non-Javadoc)
     * @see com.seltaren.universal.models.IOrganizerModel.IStartAndEndMeetingListener#onStartMeetingUpdated(int)
     */
    @Override
    public void onStartMeetingUpdated(int type) {
        // Unregistering first makes this a one-shot subscription: every outcome below ends it, and
        // a later start must register again.
        _organizerModel.unregisterListener((IStartAndEndMeetingListener) MyMeetingsFragment.this);
        String title = null;
        String message = null;

        switch (type) {
            case IServiceResponseListener.OK:
                // Success returns without any dialog and without dismissing the progress dialog.
                return;

            case IServiceResponseListener.MEETING_DOES_NOT_EXIST:
                // The meeting no longer exists, so the list is reloaded before the error dialog is
                // shown.
                _meetingsController.refreshMyMeetingsList();
                title = getString(R.string.Unable_to_start_meeting);
                message = getString(R.string.Meeting_expired);
                break;

            case IServiceResponseListener.AUTHORIZATION_FAILED:
                title = getString(R.string.Unable_to_start_meeting);
                message = getString(R.string.StartMeeting_SessionExpired);
                break;

            case IServiceResponseListener.OTHER_WEBINAR_ALREADY_IN_PROGRESS:
                title = getString(R.string.Unable_to_start_meeting);
                message = getString(R.string.Webinar_Already_Running_On_Account);
                break;

            // The id of the meeting now in session becomes the one to end. The meeting to start is
            // the selected row, or null for Meet Now.
            case IServiceResponseListener.OTHER_MEETING_ALREADY_IN_PROGRESS:
                // another meeting is already in session on the account
                if (_selectedMeeting == null) {
                    showAnotherMeetingInSessionDialog(_organizerModel.getMeetingInSession().getMeetingInfo().getMeetingId().toString(), null);
                } else {
                    showAnotherMeetingInSessionDialog(_organizerModel.getMeetingInSession().getMeetingInfo().getMeetingId().toString(), _selectedMeeting
                            .getMeetingInfo().getMeetingId().toString());
                }
                // Returns before the shared tail because showAnotherMeetingInSessionDialog
                // dismisses the progress dialog and shows its own dialog.
                return;

            default:
                title = getString(R.string.Unable_to_start_meeting);
                message = getString(R.string.Unexpected_error_try_again);
                break;
        }

        // Shared tail for the error cases and the default: it closes the progress dialog, then
        // shows the chosen title and message with a Close button.
        PreSessionHelper.dismissProgressDialog();
        _dialog = G2MAlertDialogBuilder.alertDialog(getActivity(), G2MAlertDialogBuilder.DIALOG_CLOSE, null, title, message);
        G2MDialogHelper.getInstance().showDialogOnUI(_dialog, getActivity());
    }

    /* (non-Javadoc)
     * @see com.seltaren.universal.models.IOrganizerModel.IStartAndEndMeetingListener#onEndMeetingUpdated(int)
     */
    @Override
    public void onEndMeetingUpdated(int type) {
        // Unregisters before acting so this callback handles a single end result.
        _organizerModel.unregisterListener((IStartAndEndMeetingListener) this);

        switch (type) {
            case IServiceResponseListener.OK:
                // After the other meeting ends, the start that was first requested resumes. A null
                // _selectedMeeting means Meet Now; otherwise the selected row's meeting is
                // started.
                if (_selectedMeeting == null) {
                    // 'Meet Now' clicked without having ended another meeting
                    _meetingsController.startImpromptuMeeting();
                } else {
                    // Clicked the meeting from the list without having ended another meeting
                    String meetingID = _selectedMeeting.getMeetingInfo().getMeetingId().toString();
                    _meetingsController.startMeeting(meetingID);
                }
                return;

            // Any non-OK code: the progress dialog is closed, the list reloaded and an error
            // dialog shown.
            default:
                _organizerModel.unregisterListener((IStartAndEndMeetingListener) MyMeetingsFragment.this);
                PreSessionHelper.dismissProgressDialog();
                _meetingsController.refreshMyMeetingsList();
                _dialog = G2MAlertDialogBuilder.alertDialog(getActivity(), G2MAlertDialogBuilder.DIALOG_CLOSE, null, R.string.End_Meeting_Error_Title,
                        R.string.Join_Failed_Message);
                G2MDialogHelper.getInstance().showDialogOnUI(_dialog, getActivity());
                // The unknown-code log entry is written for every non-OK result.
                Log.error("MyMeetingsFragment.onEndMeetingUpdated(): Unknown response code");
                break;
        }
    }
    
    /* (non-Javadoc)
     * @see com.seltaren.universal.models.IOrganizerModel.IAuthenticationListener#onLoginValidAccountWithoutG2M()
     */
    @Override
    public void onLoginValidAccountWithoutG2M() {
        // The builder is made on the calling thread; only create() and show are posted to the UI
        // thread.
        final Builder dialog = G2MAlertDialogBuilder.alertDialog(getActivity(), 4, new LoginErrorDialogListener(), R.string.Login_Error_Title,
                R.string.Account_Doesnt_Have_G2M_Plan_Message);
        Activity activity = this.getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                G2MDialogHelper.getInstance().showDialog(dialog.create(), getActivity());
            }
        });
    }

    /**
     * The positive button opens the commerce URL from resources in a viewer; any button dismisses
     * the dialog.
     */
    private class LoginErrorDialogListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    try {
                        // ActivityNotFoundException is thrown when no installed app handles
                        // ACTION_VIEW for the URI, and a toast is shown instead.
                        MyMeetingsFragment.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MyMeetingsFragment.this.getString(R.string.Global_Commerce_URL))));
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(MyMeetingsFragment.this.getActivity(), R.string.Failed_To_Open_URL_Toast, Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
            dialog.dismiss();
        }
    }
    
    /**
     * Like LoginErrorDialogListener, but the reset URL resource is formatted with the organizer's
     * email as its argument.
     */
    private class ResetPasswordDialogListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    try {
                        MyMeetingsFragment.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MyMeetingsFragment.this.getString(R.string.Password_Reset_URL, _organizerModel.getEmail()))));
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(MyMeetingsFragment.this.getActivity(), R.string.Failed_To_Open_URL_Toast, Toast.LENGTH_SHORT).show();                        
                    }
                    break;
            }
            dialog.dismiss();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only items in MyMeetingsGroup are handled here; any other item goes straight to super.
        if (item.getGroupId() == R.id.MyMeetingsGroup) {
            // Without a row from onCreateContextMenu there is no meeting to act on.
            if (_selectedMeeting == null) {
                return super.onContextItemSelected(item);
            }
            getActivity().closeContextMenu();

            // The network check runs before every action, including edit and invite, and shows the
            // lost-connection dialog through the handler.
            if (!NetworkInformation.getInstance().isNetworkAvailable()) {
                sendMessageToHandler(NO_INTERNET_CONNECTIVITY);
                return super.onContextItemSelected(item);
            }

            EndMeetingDialogClickListener endMeetingListener = null;
            DeleteMeetingDialogClickListener onClickListener = null;
            int itemId = item.getItemId();
            String meetingID;
            switch (itemId) {
                case R.id.MyMeetingsMenuJoinMeeting:
                    // Join and start send telemetry first, then post to _handler instead of
                    // running the flow inline in this menu callback.
                    G2MApplication.getApplication().initiateAndSendJoinFlowTelemetry(JoinFlowEventBuilder.JoinMethod.SCHEDULED_MEETING);
                    meetingID = _selectedMeeting.getMeetingInfo().getMeetingId().toString();
                    sendMessageToHandler(JOIN_SESSION, meetingID);
                    break;

                case R.id.MyMeetingsMenuEditMeeting:
                    _organizerModel.showEditMeeting(_selectedMeeting);
                    break;

                case R.id.MyMeetingsMenuInviteOthers:
                    new InviteByEmail(getActivity(), _selectedMeeting).sendEmail();
                    break;

                // Ending asks for confirmation first. Both buttons share one listener, and only
                // the positive button posts END_MEETING.
                case R.id.MyMeetingsMenuEndMeeting:
                    meetingID = _selectedMeeting.getMeetingInfo().getMeetingId().toString();
                    endMeetingListener = new EndMeetingDialogClickListener(meetingID);
                    _dialog = new Builder(getActivity());
                    _dialog.setTitle(R.string.End_Meeting_Dialog_Title);
                    // The meeting subject fills the format placeholder of the dialog message.
                    _dialog.setMessage(String.format(getString(R.string.End_Meeting_Dialog_Message), _selectedMeeting.getMeetingInfo().getSubject()));
                    _dialog.setPositiveButton(R.string.End_Button, endMeetingListener);
                    _dialog.setNegativeButton(R.string.Cancel_Button, endMeetingListener);
                    _dialog.setIcon(0);
                    G2MDialogHelper.getInstance().showDialog(_dialog.create(), getActivity());
                    break;

                case R.id.MyMeetingsMenuStartMeeting:
                    G2MApplication.getApplication().initiateAndSendJoinFlowTelemetry(JoinFlowEventBuilder.JoinMethod.SCHEDULED_MEETING);
                    meetingID = _selectedMeeting.getMeetingInfo().getMeetingId().toString();
                    sendMessageToHandler(START_MEETING, meetingID);
                    break;

                // Deletion is confirmed the same way; the positive button calls the delete
                // service.
                case R.id.MyMeetingsMenuDeleteMeeting:
                    meetingID = _selectedMeeting.getMeetingInfo().getMeetingId().toString();
                    onClickListener = new DeleteMeetingDialogClickListener(meetingID);
                    _dialog = new Builder(getActivity());
                    _dialog.setTitle(R.string.Delete_Meeting_Dialog_Title);
                    _dialog.setMessage(String.format(getString(R.string.Delete_Meeting_Dialog_Message), _selectedMeeting.getMeetingInfo().getSubject()));
                    _dialog.setPositiveButton(R.string.Delete_Meeting_Menu_Item, onClickListener);
                    _dialog.setNegativeButton(R.string.Cancel_Button, onClickListener);
                    _dialog.setIcon(0);
                    G2MDialogHelper.getInstance().showDialog(_dialog.create(), getActivity());
                    break;

                default:
                    break;
            }
            // Even for handled items, the result of super is returned.
            return super.onContextItemSelected(item);
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        AdapterContextMenuInfo aMenuInfo = (AdapterContextMenuInfo) menuInfo;
        // The menu position indexes the adapter row. Storing it here is what lets
        // onContextItemSelected and the start and end callbacks know the meeting.
        _selectedMeeting = _myMeetingsAdapter.getItem(aMenuInfo.position);
        menu.setHeaderTitle(_selectedMeeting.getMeetingInfo().getSubject());
        getActivity().getMenuInflater().inflate(R.menu.mymeetings_menu, menu);
        // Of the six menu ids, an in-session meeting keeps Join, End and Invite, and a meeting not
        // in session keeps Start, Edit, Invite and Delete.
        if (_selectedMeeting.getMeetingInfo().isInSession()) {
            menu.findItem(R.id.MyMeetingsMenuStartMeeting).setVisible(false);
            menu.findItem(R.id.MyMeetingsMenuEditMeeting).setVisible(false);
            menu.findItem(R.id.MyMeetingsMenuDeleteMeeting).setVisible(false);
        } else {
            menu.findItem(R.id.MyMeetingsMenuJoinMeeting).setVisible(false);
            menu.findItem(R.id.MyMeetingsMenuEndMeeting).setVisible(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {

        _logBuilder.setSource("MyMeetingsFragment");

        // ListView using adapter
        synchronized(_lock) {
            // The listener is registered before the current list is read, so an update that
            // arrives later reaches onMyMeetingsUpdated.
            _organizerModel.registerListener((IMyMeetingsListener) this);
            List<MyMeetingsItem> list = _organizerModel.getListOfMeetings();
            // A null list becomes an empty ArrayList, so the adapter always has a list.
            _myMeetingsAdapter = new MyMeetingsAdapter(getActivity(), R.id.meetingSubject, (list == null) ? new ArrayList<MyMeetingsItem>() : list);
        }
        View view = inflater.inflate(R.layout.mymeetings, container, false);

        _myMeetingsContainerLayout = (LinearLayout) view.findViewById(R.id.MyMeetingsContainer);
        _limitationMessageContainer = (LinearLayout) view.findViewById(R.id.LimitationMessageContainer);

        // Header text
        _tapToStartTextView = (TextView) view.findViewById(R.id.tapToStart);
        // ListView using the above adapter
        _myMeetings = (ListView) view.findViewById(R.id.myMeetingsList);
        // Layout shown when the list is empty
        LinearLayout emptyView = (LinearLayout) view.findViewById(android.R.id.empty);
        // Empty view text
        _emptyTextView = (TextView) emptyView.findViewById(R.id.emptyView);
        // Refresh meetings button
        LinearLayout infoBar = (LinearLayout) view.findViewById(R.id.infoBar);
        // The refresh button, meet-now button and schedule button all route to onClick, which
        // switches on the view id.
        _refreshMeetings = (Button) infoBar.findViewById(R.id.refreshMeetings);
        _refreshMeetings.setOnClickListener(this);
        // Handle events on ListView items
        _myMeetings.setOnItemClickListener(this);
        // Set adapter to listview
        _myMeetings.setAdapter(_myMeetingsAdapter);
        // Set how empty list is rendered
        _myMeetings.setEmptyView(emptyView);
        // Enable context menu for listview items
        registerForContextMenu(_myMeetings);

        // Meet now button
        view.findViewById(R.id.meetnow_btn).setOnClickListener(this);
        // Schedule button
        view.findViewById(R.id.schedule_btn).setOnClickListener(this);
        // GTM Only layout
        _globalOnlyLayout = (LinearLayout) view.findViewById(R.id.global_only_layout);
        // Progress bar
        _refreshMeetingsProgressLayout = (FrameLayout) view.findViewById(R.id.myMeetingsRefreshProgressBar);
        // A click listener makes the progress overlay clickable, so it takes taps meant for the
        // list beneath; onClick has no case for its id and ignores them.
        _refreshMeetingsProgressLayout.setOnClickListener(this);
        _organizerModel.registerListener((IAuthenticationListener) this);
        _organizerModel.registerListener((IShowLimitationMessageListener) this);

        // The authentication-failed listener is registered only if the organizer is already logged
        // in when the view is created.
        if (_organizerModel.isLoggedIn()) {
            _globalOnlyLayout.setVisibility(View.VISIBLE);
            _organizerModel.registerListener((IAuthenticationFailedListener) this);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // All five listener kinds are removed, including start/end in case a start or end result
        // is still pending.
        if (_organizerModel != null) {
            _organizerModel.unregisterListener((IMyMeetingsListener) this);
            _organizerModel.unregisterListener((IStartAndEndMeetingListener) this);
            _organizerModel.unregisterListener((IAuthenticationFailedListener) this);
            _organizerModel.unregisterListener((IAuthenticationListener) this);
            _organizerModel.unregisterListener((IShowLimitationMessageListener) this);
            unregisterForContextMenu(_myMeetings);
            Log.debug("MyMeetingsFragment.onDestroyView() called");
        }
    }

    /* (non-Javadoc)
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
        // Tapping a row opens the same context menu as a long-press, but only for a view still
        // attached to a parent.
        synchronized(_lock) {
            if (view.getParent() != null) {
                getActivity().openContextMenu(view);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume refreshes the account status, but only when logged in.
        if (_organizerModel.isLoggedIn()) {
            _organizerModel.getG2MAccountStatus();
        }
    }
    
    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            // 'Refresh' button is clicked
            case R.id.refreshMeetings:
                refreshMeetings();
                break;
            // 'Meet Now' button is clicked
            case R.id.meetnow_btn:
                // Telemetry is sent before the network check, so an offline tap is still reported.
                G2MApplication.getApplication().initiateAndSendJoinFlowTelemetry(JoinFlowEventBuilder.JoinMethod.HOST_MEETNOW);
                if (!NetworkInformation.getInstance().isNetworkAvailable()) {
                    sendMessageToHandler(NO_INTERNET_CONNECTIVITY);
                    return;
                }
                // Dismiss-then-show leaves exactly one progress dialog, replacing any left from an
                // earlier flow.
                PreSessionHelper.dismissProgressDialog();
                PreSessionHelper.showProgressDialog(getActivity(), getString(R.string.Start_Meeting_ProgressDialogMessage), null);
                PreSessionHelper.updateSessionTrackingId(null);
                // Meet Now is not tied to any row, so no meeting stays selected.
                _selectedMeeting = null;
                // Registered before the controller call so the start result reaches
                // onStartMeetingUpdated.
                _organizerModel.registerListener((IStartAndEndMeetingListener) this);
                _meetingsController.startImpromptuMeeting();
                _logBuilder.setMessage("Start impromptu session flow started");
                LoggingService.getInstance().log(_logBuilder.create(), null);
                break;
                // 'Schedule' button is clicked
            case R.id.schedule_btn:
                if (!NetworkInformation.getInstance().isNetworkAvailable()) {
                    sendMessageToHandler(NO_INTERNET_CONNECTIVITY);
                    return;
                }
                _organizerModel.showScheduleMeeting();
                break;

            default:
                //not interested in anything else
                break;
        }
    }

    /**
     * Shows the empty-list text when there are no rows, fades the container from 25% back to full
     * opacity and hides the overlay; setFillAfter keeps the final alpha.
     */
    private void dismissProgressBar() {
        if (_myMeetingsAdapter == null || _myMeetingsAdapter.isEmpty()) {
            _emptyTextView.setVisibility(View.VISIBLE);
        }
        AlphaAnimation anim = new AlphaAnimation(0.25f, 1.0f);
        anim.setFillAfter(true);
        _myMeetingsContainerLayout.setAnimation(anim);
        _refreshMeetingsProgressLayout.setVisibility(View.GONE);
    }

    /**
     * Reverse of dismissProgressBar: fades the container to 25% opacity, keeps it there and shows
     * the overlay.
     */
    private void showProgressBar() {
        AlphaAnimation anim = new AlphaAnimation(1.0f, 0.25f);
        anim.setFillAfter(true);
        _myMeetingsContainerLayout.setAnimation(anim);
        _refreshMeetingsProgressLayout.setVisibility(View.VISIBLE);
    }

    /**
     * synchronized holds the fragment's monitor only while posting; the refresh itself runs later
     * on the UI thread.
     */
    synchronized private void refreshMeetings() {
        Activity activity = this.getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // If the native endpoint is disabled, only the limitation message is shown and no
                // refresh is made.
                if (!_organizerModel.getOrganizerOptionsInfo().isNativeEndpointDisabled()) {
                    _myMeetingsContainerLayout.setVisibility(View.VISIBLE);
                    showProgressBar();
                    if (NetworkInformation.getInstance().isNetworkAvailable()) {
                        _emptyTextView.setText(R.string.NoScheduledMeetingsOnGlobal);
                        // The result arrives through onMyMeetingsUpdated or
                        // onMyMeetingsUpdateFailed, and both dismiss the progress bar.
                        _meetingsController.refreshMyMeetingsList();
                    } else {
                        // Offline: the rows are cleared, the not-connected text is set and the
                        // progress ends at once.
                        _myMeetingsAdapter.clear();
                        _emptyTextView.setText(R.string.NotConnectedToInternet);
                        dismissProgressBar();
                    }
                } else {
                    _limitationMessageContainer.setVisibility(View.VISIBLE);
                }
            }
        });
    }
    
    /**
     * With varargs, a call with no ids passes an empty array rather than null, so a bundle is
     * still attached. For example, (END_AND_START_MEETING, "a", null) stores the array ["a",
     * null].
     */
    private void sendMessageToHandler(int type, String... meetingID) {
        // obtain takes a pooled Message already targeted at _handler; sendToTarget queues it for
        // asynchronous delivery.
        Message message = Message.obtain(_handler, type);

        if (meetingID != null) {
            Bundle bundle = new Bundle();
            bundle.putStringArray(MESSAGEDATA, meetingID);

            message.setData(bundle);
        }
        message.sendToTarget();
    }

    /**
     * Builds and shows the dialog box. 
     */
    private void showAnotherMeetingInSessionDialog(String endMeetingId, String startMeetingId) {
        // Closes the progress dialog so the choice dialog is not left behind it. The Start button
        // confirms ending the running meeting, and the cancel button reports a user cancellation.
        PreSessionHelper.dismissProgressDialog();
        EndAndStartMeetingDialogOnClickListener listenerObj = new EndAndStartMeetingDialogOnClickListener(endMeetingId, startMeetingId);
        _dialog = G2MAlertDialogBuilder.customButtonDialog(getActivity(), G2MAlertDialogBuilder.DIALOG_CANCELBUTTON, R.string.Start_Button, listenerObj, R.string.Start_Session,
                R.string.Start_session_end_other_sessions);
        G2MDialogHelper.getInstance().showDialogOnUI(_dialog, getActivity());
    }

    /**
     * Registers for the start result before calling the controller and copies the organizer's
     * email into the shared MeetingModel.
     */
    private void startMeeting(String meetingID) {

        PreSessionHelper.dismissProgressDialog();
        PreSessionHelper.showProgressDialog(getActivity(), getString(R.string.Start_Meeting_ProgressDialogMessage), null);
        PreSessionHelper.updateSessionTrackingId(null);
        _organizerModel.registerListener((IStartAndEndMeetingListener) this);
        MeetingModel.getInstance().setUserEmail(_organizerModel.getEmail());
        _meetingsController.startMeeting(meetingID);
        _logBuilder.setMessage("Start session flow started");
        LoggingService.getInstance().log(_logBuilder.create(), null);
    }

    /**
     * Shows an "ending" progress dialog and asks the controller to end the meeting. No listener is
     * registered here.
     */
    private void endMeeting(String meetingID) {
        PreSessionHelper.dismissProgressDialog();
        PreSessionHelper.showProgressDialog(getActivity(), getString(R.string.Ending_Session), null);
        _meetingsController.endMeeting(meetingID);
    }

    private void joinSession(String meetingID) {

        PreSessionHelper.dismissProgressDialog();
        PreSessionHelper.showProgressDialog(getActivity(), getString(R.string.Joining_Session_Progress), null);
        String email = _organizerModel.getEmail();
        PreSessionHelper.updateSessionTrackingId(null);

        // The same meeting id and email go into both the MeetingModel singleton and the join flow
        // session.
        IMeetingModel meeting = MeetingModel.getInstance();
        meeting.setMeetingId(meetingID);
        // The organizer joins with a blank user name; only the email is supplied.
        meeting.setUserName("");
        meeting.setUserEmail(email);

        IJoinMeetingFlowSession session = _joinMeetingFlowController.getFlowSession();
        session.setMeetingId(meetingID);
        session.setEmail(email);
        // Marks the join as the organizer's own meeting.
        session.setIsMyMeeting(true);

        // The email is trimmed before being stored as this user's entry in the participant store.
        ParticipantDB.getParticipantDB().setMyEmail(email.trim()); 

        Log.error("** JOIN FLOWS ** 4. MyMeetingsFragment joinMeeting() call");

        // All model and session fields are set before joinMeeting is called.
        _joinMeetingFlowController.joinMeeting();
        
        // The log entry records the calendar event count and the manual join method after the join
        // has been started.
        _logBuilder.setCalendarCount(CalendarScraper.getEventCount());
        _logBuilder.setMessage("Join session flow started");
        _logBuilder.setJoinMethod(LogBuilder.JoinMethod.manual);
        LoggingService.getInstance().log(_logBuilder.create(), null);
    }
    /**
     * Dialog listener that ends the selected meeting when confirmed.
     */
    private class EndMeetingDialogClickListener implements DialogInterface.OnClickListener {
        /**
         * The id is captured when the dialog is built, so a later change to _selectedMeeting does
         * not change which meeting is ended.
         */
        private String _selectedMeetingID;

        private EndMeetingDialogClickListener(String selectedMeetingID) {
            _selectedMeetingID = selectedMeetingID;
        }

        /* (non-Javadoc)
         * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Every button dismisses the dialog; only the positive button posts END_MEETING.
            dialog.dismiss();
            switch (which) {
                // Ok Button
                case DialogInterface.BUTTON_POSITIVE:
                    sendMessageToHandler(END_MEETING, _selectedMeetingID);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * The meeting id is captured when the dialog is built; the positive button shows the progress
     * overlay and asks the meeting service to delete.
     */
    private class DeleteMeetingDialogClickListener implements DialogInterface.OnClickListener {
        private String _selectedMeetingID;

        private DeleteMeetingDialogClickListener(String selectedMeetingID) {
            _selectedMeetingID = selectedMeetingID;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();

            switch (which) {
                // Ok Button
                case DialogInterface.BUTTON_POSITIVE:
                    showProgressBar();

                    // The delete runs through the service, and its result comes back to
                    // DeleteMeetingResponseListener.
                    MeetingService.getInstance().deleteMeeting(_selectedMeetingID, new DeleteMeetingResponseListener());
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Reloads the list for every response, success included. For a failure it maps the code to a
     * message, for example MEETING_DOES_NOT_EXIST to Meeting_Does_Not_Exist, and unlisted codes to
     * the generic retry text.
     */
    private class DeleteMeetingResponseListener implements IServiceResponseListener {
        @Override
        public void processResponse(int responseCode, Object obj) {
            // refreshMeetings posts its own work to the UI thread, so it can run on whichever
            // thread delivers the response.
            refreshMeetings();
            switch (responseCode) {
                case IServiceResponseListener.OK:
                    break;

                default:
                    int errorMessageId;
                    switch (responseCode) {
                        case IServiceResponseListener.MEETING_DOES_NOT_EXIST:
                            errorMessageId = R.string.Meeting_Does_Not_Exist;
                            break;

                        case IServiceResponseListener.AUTHORIZATION_FAILED:
                            errorMessageId = R.string.StartMeeting_SessionExpired;
                            break;

                        default:
                            errorMessageId = R.string.Unexpected_error_try_again;
                            break;
                    }
                    // The builder is made here, but creating and showing the dialog is posted to
                    // the UI thread together with dismissing the progress bar.
                    final Builder dialog = G2MAlertDialogBuilder.alertDialog(getActivity(), G2MAlertDialogBuilder.DIALOG_CLOSE, null, R.string.Delete_Meeting_Failed_Title,
                            errorMessageId);
                    Activity activity = MyMeetingsFragment.this.getActivity();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgressBar();
                            G2MDialogHelper.getInstance().showDialog(dialog.create(), getActivity());
                        }
                    });
            }
        }
    }

    /* (non-Javadoc)
     * @see com.seltaren.universal.models.IOrganizerModel.IShowLimitationMessageListener#onShowWebOnlyLimitationMessage()
     */
    @Override
    public void onShowWebOnlyLimitationMessage() {
        // Shows the limitation message, hides the global-only layout and ends any refresh
        // progress, all on the UI thread.
        Activity activity = getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _limitationMessageContainer.setVisibility(View.VISIBLE);
                _globalOnlyLayout.setVisibility(View.GONE);
                dismissProgressBar();
            }
        });
    }

    /**
     * Ends the running meeting and starts another one when confirmed.
     */
    private class EndAndStartMeetingDialogOnClickListener implements DialogInterface.OnClickListener {
        /**
         * Meeting to end; in the shown call sites it comes from the model's meeting in session.
         */
        private String _endMeetingID;
        /**
         * Meeting to start, or null for Meet Now.
         */
        private String _startMeetingID;

        /** If startMeetingID is null, it represents Meet Now Flow
         * @param endMeetingID
         * @param startMeetingID
         */
        private EndAndStartMeetingDialogOnClickListener(String endMeetingID, String startMeetingID) {
            _endMeetingID = endMeetingID;
            _startMeetingID = startMeetingID;
        }

        /* (non-Javadoc)
         * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            // Positive posts both ids to the handler. Negative sends a cancellation failure report
            // when a join-flow builder exists. Any other button only dismisses the dialog.
            switch (which) {
                // Ok Button
                case DialogInterface.BUTTON_POSITIVE:
                    sendMessageToHandler(END_AND_START_MEETING, _endMeetingID, _startMeetingID);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    JoinFlowEventBuilder joinFlowEventBuilder = G2MApplication.getApplication().getJoinFlowEventBuilder();
                    if (joinFlowEventBuilder != null) {
                        joinFlowEventBuilder.sendJoinFailureReport(IG2MController.USER_CANCELED_END_OTHER_MEETING);
                    }
                    break;
            }
        }
    }

    /**
     * Processes the Start flow (next step) sent after ending the currently running meeting.
     * @param endMeetingID
     * @param startMeetingID
     */
    private void endAndStartMeeting(String endMeetingID, String startMeetingID) {

        // Resets the progress dialog and tracking id and registers for the start and end results
        // before calling the controller.
        PreSessionHelper.dismissProgressDialog();
        PreSessionHelper.showProgressDialog(getActivity(), getString(R.string.Start_Meeting_ProgressDialogMessage), null);
        PreSessionHelper.updateSessionTrackingId(null);
        _organizerModel.registerListener((IStartAndEndMeetingListener) this);
        // With an end id, the controller ends that meeting, and onEndMeetingUpdated later starts
        // the requested one. With a null end id, only the start runs.
        if (endMeetingID != null) {
            _organizerModel.registerListener((IStartAndEndMeetingListener) this);
            _meetingsController.endAndStartMeeting(endMeetingID);
        } else {
            // start meeting
            _meetingsController.startMeeting(startMeetingID);
        }
    }
}
