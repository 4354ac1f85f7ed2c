package com.seltaren.universal.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvaro.gotomeeting.auth.AuthActivity;
import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.android.gotomeeting.R;
import com.seltaren.universal.helpers.join.IJoinMeetingFlowController;
import com.seltaren.universal.helpers.join.IJoinMeetingFlowSession;
import com.seltaren.universal.miscellaneous.IG2MController;
import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.models.IOrganizerModel;
import com.seltaren.universal.models.MeetingModel;
import com.seltaren.universal.networking.rest.IMeetingInfo;
import com.seltaren.universal.services.IServiceResponseListener;
import com.seltaren.universal.telemetry.JoinFlowEventBuilder;
import com.seltaren.universal.ui.helpers.G2MAlertDialogBuilder;
import com.seltaren.universal.ui.helpers.G2MDialogHelper;
import com.seltaren.universal.ui.helpers.IUIMessageListener;
import com.seltaren.universal.ui.helpers.InsessionHelper;
import com.seltaren.universal.ui.helpers.PreSessionHelper;
import com.seltaren.universal.ui.helpers.StartAndEndMeetingUtil;
import com.seltaren.universal.ui.views.DuplicateAttendeeDialog;
import com.seltaren.universal.util.DateTime;
import com.google.inject.Inject;

import java.util.Date;

import roboguice.fragment.RoboFragment;
import roboguice.inject.ContextSingleton;

/**
 * One per context. While this fragment exists it keeps the join flow polling and shows the meeting
 * details. It also drives the organizer's start and end meeting calls, whose results arrive
 * through the listener callbacks below.
 */
@ContextSingleton
public class HallwayFragment extends RoboFragment implements
    IUIMessageListener,
    View.OnTouchListener,
    View.OnClickListener,
    IOrganizerModel.IStartAndEndMeetingListener,
    IJoinMeetingFlowController.IJoinPollFailedListener
{
    private String _organizerName = "";

    private Dialog _connectionFailedDialog = null;

    /**
     * Static, so every instance shares the same controller. It is null until injection has run.
     */
    @Inject static private IJoinMeetingFlowController _joinMeetingFlowController;
    private Dialog _endOtherMeetingDialog;
    @Inject static private IOrganizerModel _organizerModel;
    private TextView _date;
    private TextView _time;

    private LinearLayout _dateLayout;
    private LinearLayout _timeLayout;
    private TextView _meetingID;
    private TextView _organizer;
    private LinearLayout _organizerLogin;
    private TextView _meetingSubject;


    /**
     * Clears the my-meeting flag before the dialog appears. Both the dialog button and Back
     * dismiss it and resume polling, so every way out of the error restarts polling.
     */
    private void displayLoginErrorDialog(int titleId, int messageId)
    {
        // Closes any start or end progress dialog first, so it is not left sitting over the error.
        PreSessionHelper.dismissProgressDialog();
        _joinMeetingFlowController.getFlowSession().setIsMyMeeting(false);

        AlertDialog.Builder dialog =
            G2MAlertDialogBuilder.alertDialog(
                this.getActivity(), G2MAlertDialogBuilder.DIALOG_OKAYBUTTON,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        _joinMeetingFlowController.resumePolling();
                    }
                }, titleId, messageId);

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                boolean handled = false;
                // Only Back is consumed. Other keys return false and keep their normal handling.
                if (keyCode == KeyEvent.KEYCODE_BACK)
                {
                    dialog.dismiss();
                    _joinMeetingFlowController.resumePolling();
                    handled = true;
                }
                return handled;
            }
        });

        G2MDialogHelper.getInstance().showDialogOnUI(dialog, this.getActivity());
    }

    /**
     * Callers may report from any thread, so the dialog is built and shown through runOnUiThread.
     * The showing check only prevents a second dialog while one is visible.
     */
    private void showConnectionFailedDialogOnUiThread()
    {
        // if the dialog is already showing, we don't want to show another
        if ((_connectionFailedDialog == null) || !_connectionFailedDialog.isShowing())
        {
            getActivity().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    if ((_connectionFailedDialog != null) && _connectionFailedDialog.isShowing()) return;
                    // One listener serves both buttons and tells them apart by the button
                    // argument.
                    DialogInterface.OnClickListener ocl = new InsessionHelper.HallwayNetworkLostConfirmationDialogOnClickListener();

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.Lost_Connection_Title);
                    builder.setMessage(R.string.Lost_Connection);
                    builder.setPositiveButton(R.string.Try_Again, ocl);
                    builder.setNegativeButton(R.string.Disconnect, ocl);
                    builder.setOnKeyListener(new InsessionHelper.NetworkLostConfirmationDialogOnKeyListener());

                    _connectionFailedDialog = builder.create();
                    // A touch outside does not close the dialog. The user must choose Try Again or
                    // Disconnect, or go through the key listener.
                    _connectionFailedDialog.setCanceledOnTouchOutside(false);
                    _connectionFailedDialog.show();
                }
            });
        }
    }

    /**
     * Registers for onStartMeetingUpdated before issuing the start call, so the response always
     * finds this listener in place. The meeting info and its ID must be set, because the ID is
     * turned into a string.
     */
    private void startMeeting()
    {
        this.getActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                // Set before the start call so the flow session is marked as the user's own
                // meeting while the start is in progress.
                _joinMeetingFlowController.getFlowSession().setIsMyMeeting(true);

                // start the progress dialog
                PreSessionHelper.showProgressDialog(
                    getActivity(), getString(R.string.Start_Meeting_ProgressDialogMessage), null);

                // register as a listener for onStartMeetingUpdated
                _organizerModel.registerListener(HallwayFragment.this);

                // start a meeting
                StartAndEndMeetingUtil.startMeeting(
                    MeetingModel.getInstance().getMeetingInfo().getMeetingId().toString());
            }
        });
    }

     ///////////////////////////////////////////////////////////////////////////////////////////////
     /// Public methods from IUIMessageListener interface //////////////////////////////////////////
     ///////////////////////////////////////////////////////////////////////////////////////////////

    public boolean handleG2MMessage(Message msg)
    {
        // Returns true only for message 45. Any other message is logged and reported as not
        // handled.
        boolean handled = true;
        switch (msg.what)
        {
            case IG2MController.SESSION_WEBINAR_UNABLE_TO_JOIN:
            {
                // Message 45 shows a dialog only for the duplicate webinar attendee join error.
                // Any other join error is still consumed, with no UI.
                if (MeetingModel.getInstance().getMeetingInfo().getJoinError() ==
                    IJoinMeetingFlowSession.JoinError.WebinarDuplicateAttendee)
                {
                    new DuplicateAttendeeDialog().show(getActivity());
                }
                break;
            }
            default:
            {
                Log.info("HallwayFragment: Unexpected handler message: " + msg.what);
                handled = false;
                break;
            }
        }

        return(handled);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    /// Public methods from IJoinPollFailedListener interface /////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public void onBrokerConnectFailed()
    {
        // Each broker connect failure asks for the lost-connection dialog. No second copy appears
        // while one is already visible.
        showConnectionFailedDialogOnUiThread();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    /// Public methods from View.OnClickListener interface ////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.organizerloginLayout:
                Intent i = new Intent(this.getActivity(), AuthActivity.class);
                startActivity(i);
                break;

            default:
                break;
        }
    }

    /**
     * Called when the activity is first created. This is where you should do all of your normal
     * static set up: create views, bind data to lists, and so on. This method is passed a Bundle
     * object containing the activity's previous state, if that state was captured. Always followed
     * by onStart().
     *
     * @param savedInstanceState if the activity is being re-initialized after previously being
     * shut down then this Bundle contains the data it most recently supplied
     * in onSaveInstanceState(Bundle). Note: Otherwise it is null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        //In this State - Start Polling.
        _joinMeetingFlowController.registerJoinPollFailedListener(this);
        // Registering first means failures from a resumed poll reach this fragment. Polling is
        // resumed only when it is not already running.
        if (!_joinMeetingFlowController.isPolling())
        {
            _joinMeetingFlowController.resumePolling();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.hallway, container, false);

        //find components
        _date = (TextView) v.findViewById(R.id.date);
        _time = (TextView) v.findViewById(R.id.time);
        _dateLayout = (LinearLayout) v.findViewById(R.id.date_layout);
        _timeLayout = (LinearLayout) v.findViewById(R.id.time_layout);
        _meetingID = (TextView) v.findViewById(R.id.meeting_id);
        _organizer = (TextView) v.findViewById(R.id.organizername);
        _meetingSubject = (TextView) v.findViewById(R.id.meeting_subject);
        _organizerLogin = (LinearLayout) v.findViewById(R.id.organizerloginLayout);

        _organizerLogin.setVisibility(View.GONE);
        // Touches on the root view are passed to the activity through onTouch.
        v.setOnTouchListener(this);

        return v;
    }

    /**
     * Called before the activity is destroyed. This is the last call that the activity will receive.
     * If the activity is ending - this is called to indicate the that.
     * If the system destroyed the activity temporarily to free resources,
     * then the saved data may be re-applied when the activity is created again in onCreate(Bundle).
     * --
     * Notes:
     * Destroying an activity is not a good way to save meeting state, userdata,
     * or UI state. Do this in onPause().
     */
    @Override
    public void onDestroy()
    {
        // Dismisses the lost-connection dialog so it does not outlive the fragment. The listener
        // removal below stops later poll failures from posting new dialogs.
        if (_connectionFailedDialog != null && _connectionFailedDialog.isShowing())
        {
            _connectionFailedDialog.dismiss();
        }
        super.onDestroy();
        _joinMeetingFlowController.unregisterJoinPollFailedListener(this);
        // The polling that onCreate resumed ends with the hallway; else a later join's model is
        // polled again, and joined twice.
        _joinMeetingFlowController.pausePolling();
    }

    /**
     * Code 1 is treated as success: the ending progress dialog is replaced by the starting one and
     * the start call is made again. The fragment stays registered, so the start result reaches
     * onStartMeetingUpdated. Any other code unregisters and shows the error dialog, which resumes
     * polling.
     */
    public void onEndMeetingUpdated(final int responseCode)
    {
        this.getActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (responseCode == IServiceResponseListener.OK)
                {
                    PreSessionHelper.dismissProgressDialog();

                    // start the progress dialog
                    PreSessionHelper.showProgressDialog(
                            getActivity(), getString(R.string.Start_Meeting_ProgressDialogMessage), null);

                    // start a meeting
                    StartAndEndMeetingUtil
                            .startMeeting(MeetingModel.getInstance().getMeetingInfo().getMeetingId()
                                    .toString());
                }
                else
                {
                    // unregister as a listener for onStartMeetingUpdated
                    _organizerModel.unregisterListener(HallwayFragment.this);

                    displayLoginErrorDialog(R.string.End_Meeting_Error_Title, R.string.Join_Failed_Message);
                }
            }
        });
    }

    /**
     * Called immediately after onCreate(Bundle) or onPause(),
     * while the activity is preparing to become active (before it comes to the foreground).
     */
    @Override
    public void onResume()
    {
        super.onResume();
        // Refreshes the meeting details on every resume, as updateInformation requires.
        updateInformation();
    }

    /**
     * Callback for responses from start meeting service calls.
     *
     * @param responseCode One of the IServiceResponseListener response codes
     */
    public void onStartMeetingUpdated(int responseCode)
    {
        // unregister listener
        _organizerModel.unregisterListener(HallwayFragment.this);

        // Unregisters first, so each start attempt is handled once; code 6 registers again through
        // the end-other-meeting dialog. This generic message is used unless code 0 or 20 replaces
        // it.
        int failureReason = R.string.Unexpected_error_try_again;
        boolean failed = false;
        // Code 1 does nothing more here. Code 6 offers to end the other meeting instead of
        // failing. Every other code, including unknown ones, ends in the error dialog.
        switch(responseCode)
        {
            case IServiceResponseListener.OK:
                // the start session service call was successful
                break;

            case IServiceResponseListener.AUTHORIZATION_FAILED:
                failureReason = R.string.Login_Invalid_Credentials;
                failed = true;
                break;

            case IServiceResponseListener.UNRECOVERABLE_ERROR:
                failed = true;
                break;

            // The builder is filled on the calling thread, but the dialog is only created and
            // shown on the UI thread. It is stored in a field so EndOtherMeetingDialogListener can
            // dismiss it.
            case IServiceResponseListener.OTHER_MEETING_ALREADY_IN_PROGRESS:
                {
                    // end meeting dialog
                    PreSessionHelper.dismissProgressDialog();

                    // get listener and register as a listener
                    final AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    final EndOtherMeetingDialogListener listener = new EndOtherMeetingDialogListener();
                    dialog.setIcon(0);
                    dialog.setIcon(android.R.drawable.ic_dialog_alert);
                    dialog.setTitle(R.string.Start_Session);
                    dialog.setMessage(getString(R.string.Start_session_end_other_sessions));
                    dialog.setPositiveButton(R.string.Start_Button, listener);
                    dialog.setNegativeButton(R.string.Cancel_Button, listener);

                    // show end-other-meeting dialog
                    getActivity().runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            _endOtherMeetingDialog = dialog.create();
                            _endOtherMeetingDialog.setOnKeyListener(listener);
                            G2MDialogHelper.getInstance().showDialog(_endOtherMeetingDialog, getActivity());
                        }
                    });
                }
                break;

            case IServiceResponseListener.OTHER_WEBINAR_ALREADY_IN_PROGRESS:
                failureReason = R.string.Webinar_Already_Running_On_Account;
                failed = true;
                break;

            case IServiceResponseListener.MEETING_DOES_NOT_EXIST:
                // A new Exception is logged so the call stack is recorded. The user still sees the
                // generic error.
                Log.error("Organizer login from HallWay returned IServiceResponseListener.MEETING_DOES_NOT_EXIST, this should never happen!", new Exception());
                failed = true;
                break;

            default:
                Log.error("Organizer login from HallWay returned unknown IServiceResponseListener code: " + responseCode + ", this should never happen!", new Exception());
                failed = true;
                break;
        }

        if (failed)
        {
            // Closing this dialog resumes polling.
            displayLoginErrorDialog(R.string.Unable_to_start_meeting, failureReason);
        }
    }

    /**
     * Called when the activity is no longer visible to the user, because another activity has been
     * resumed and is covering this one. This may happen because one activity is being started,
     * and the activity has ended.
     */
    @Override
    public void onStop()
    {
        super.onStop();
    }

    /**
     * This allows any touch event on the hallway screen to be forwarded to the Activity.
     */
    public boolean onTouch(View v, MotionEvent event)
    {
        // Returns the activity's result, so the touch counts as consumed only when the activity
        // handles it.
        return(getActivity().onTouchEvent(event));
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    /// Private methods ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Updates all information relevant to this screen.
     * Always call this on an onResume based event.
     */
    void updateInformation()
    {
        // Touches views, so it needs onCreateView to have run and is posted to the UI thread. Each
        // field is written only when its value is non-null, so a missing value keeps the previous
        // text.
        getActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                synchronized (this)
                {
                    IMeetingInfo meetingInfo = MeetingModel.getInstance().getMeetingInfo();
                    if (meetingInfo != null)
                    {
                        String tmpStr = meetingInfo.getSubject();
                        if (tmpStr != null)
                        {
                            _meetingSubject.setText(tmpStr);
                        }

                        Date tmpDate = meetingInfo.getStartTime();
                        if (tmpDate != null)
                        {
                            tmpStr = DateTime.getFormattedDate(tmpDate);
                            // The date and time rows are made visible only once a start time
                            // exists; nothing here hides them again.
                            _dateLayout.setVisibility(View.VISIBLE);
                            _timeLayout.setVisibility(View.VISIBLE);
                            _date.setText(tmpStr);
                            _time.setText(DateTime.getFormattedTime(tmpDate));
                        }

                        Long tmpLong = meetingInfo.getMeetingId();
                        if (tmpLong != null)
                        {
                            tmpStr = MeetingModel.addMeetingIdSeparators(tmpLong.toString());
                            _meetingID.setText(tmpStr);
                        }

                        // The field is overwritten even with null, but the text view is updated
                        // only when the name is non-null.
                        _organizerName = meetingInfo.getOrganizerName();
                        if (_organizerName != null)
                        {
                            _organizer.setText(_organizerName);
                        }
                    }
                }
            }
        });
    }

    /**
     * Handle events for yes/no dialog when user is in a meeting and clicks the 'Start Session' button.
     */
    private class EndOtherMeetingDialogListener implements DialogInterface.OnClickListener, DialogInterface.OnKeyListener
    {
        /**
         * Dismisses the dialog first in every case. Positive ends the other meeting and waits for
         * onEndMeetingUpdated to start this one. Negative and any other button clear the
         * my-meeting flag and resume polling.
         */
        public void onClick(DialogInterface dialog, int button)
        {
            G2MDialogHelper.getInstance().dismissDialog(_endOtherMeetingDialog);

            switch (button)
            {
                case DialogInterface.BUTTON_POSITIVE:
                    PreSessionHelper.showProgressDialog(getActivity(), getString(R.string.Ending_Session), null);

                    // Registered before endMeeting so its response reaches onEndMeetingUpdated.
                    _organizerModel.registerListener(HallwayFragment.this);
                    // Uses the ID of the meeting currently in session on the organizer model, not
                    // the hallway meeting's ID.
                    StartAndEndMeetingUtil.endMeeting(
                            _organizerModel.getMeetingInSession().getMeetingInfo().getMeetingId().toString());
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                {
                    // send join failure report to backend indicating cancel of session in progress dialog
                    JoinFlowEventBuilder jfeb =  G2MApplication.getApplication().getJoinFlowEventBuilder();
                    // The report is skipped when there is no event builder, but the fall-through
                    // below still runs.
                    if (jfeb != null)
                    {
                        jfeb.sendJoinFailureReport(IG2MController.USER_CANCELED_END_OTHER_MEETING);
                    }
                } // fall thru!

                default:
                    _joinMeetingFlowController.getFlowSession().setIsMyMeeting(false);

                    // resume polling
                    _joinMeetingFlowController.resumePolling();
                    break;
            }
        }

        /**
         * This method is invoked on the UI thread before the onKey callback is invoked.
         * Subsequently, if the event has not been handled,
         * the activity's onKeyDown(int, KeyEvent) method will be called.
         *
         * @param dialog The dialog the key has been dispatched to.
         * @param keyCode The code for the physical key that was pressed
         * @param event The KeyEvent object containing full information
         * about the event.
         * @return True if the listener has consumed the event,
         * false otherwise.
         */
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
        {
            // Back behaves like Cancel but sends no failure report.
            boolean handled = false;
            if (keyCode == KeyEvent.KEYCODE_BACK)
            {
                G2MDialogHelper.getInstance().dismissDialog(_endOtherMeetingDialog);

                _joinMeetingFlowController.getFlowSession().setIsMyMeeting(false);

                // resume polling
                _joinMeetingFlowController.resumePolling();

                handled = true;
            }

            return(handled);
        }
    }
}
