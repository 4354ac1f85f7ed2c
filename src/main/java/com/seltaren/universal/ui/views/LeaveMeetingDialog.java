/*
 * Chooses and shows the dialog for leaving a session. With no session, or when the user is not the
 * organizer, a plain Leave/Cancel alert is shown. The organizer instead gets a custom layout:
 * leave_meeting when another eligible participant already holds the organizer role, otherwise
 * leave_meeting_choose_organizer, whose choose button is hidden when no one is eligible. The
 * layout's buttons share one click listener that leaves, ends the meeting through MeetingService,
 * or opens the choose-organizer dialog, and then dismisses the organizer dialog. Ending the
 * meeting shows a progress dialog until EndMeetingResponseHandler receives the response and
 * records the leave reason in OutOfSessionModel.
 */
package com.seltaren.universal.ui.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.android.gotomeeting.R;
import com.seltaren.sharedlib.shared.ExceptionLogger;
import com.seltaren.universal.helpers.MCSConnector;
import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.models.AttendeeListModel;
import com.seltaren.universal.models.IAttendeeListModel;
import com.seltaren.universal.models.IOrganizerModel;
import com.seltaren.universal.models.IOutOfSessionModel;
import com.seltaren.universal.models.IParticipantModel;
import com.seltaren.universal.models.MeetingModel;
import com.seltaren.universal.models.OutOfSessionModel;
import com.seltaren.universal.models.Participant;
import com.seltaren.universal.models.ParticipantModel;
import com.seltaren.universal.networking.rest.IMeetingInfo;
import com.seltaren.universal.services.IServiceResponseListener;
import com.seltaren.universal.services.LoggingService;
import com.seltaren.universal.services.MeetingService;
import com.seltaren.universal.ui.helpers.G2MDialogHelper;
import com.seltaren.universal.ui.helpers.PreSessionHelper;
import com.seltaren.universal.ui.helpers.UIOperation;
import com.google.inject.Inject;

/**
 * Shows the dialog used to leave a session or end the meeting. It displays
 * differently according to who launches the request: the organizer is offered
 * the choice of ending the meeting, while an attendee is only offered the
 * option to leave.
 */
public class LeaveMeetingDialog {

    @Inject
    private ChooseOrganizerDialog _chooseOrganizerDialog;
    @Inject
    private IOrganizerModel _organizerModel;

    /**
     * Singleton instances are captured once, when this object is constructed.
     */
    private IAttendeeListModel _attendeeListModel = AttendeeListModel
            .getInstance();
    private IParticipantModel _participantModel = ParticipantModel
            .getInstance();

    /**
     * Create a LeaveMeeting Dialog
     * 
     * @param context
     *            the activity from which the dialog is started.
     */
    public void showLeaveMeetingDialog(Activity context) {
        // Without a session there is no participant list, so only the plain leave dialog applies.
        if (!MCSConnector.getInstance().sessionExists()) {
            showLeaveDialog(context);
        } else {
            Participant me = null;
            try {
                me = _participantModel.getParticipant(_attendeeListModel
                        .getMyId());
            } catch (NullPointerException npe) {
            }
            // When the lookup finds no participant or throws, me stays null and the user is
            // treated as an attendee.
            final boolean amIOrganizer = (me != null && Participant.Role.eOrganizer == me
                    .getRole());
            if (amIOrganizer) {

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
                        context);

                OrganizerLeaveMeetingDialogOnClickListener leaveMeetingDialogListener = new OrganizerLeaveMeetingDialogOnClickListener(
                        context);

                int eligibleParticipantCount = 0;
                View leaveMeetingLayout = null;
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Counts participants who could take over as organizer: someone other than me,
                // active and on a machine that supports the organizer role. Example: me
                // (organizer), A (active, capable attendee), B (away): the count is 1 and no one
                // else is organizer, so the choose layout is used with its button shown. If A
                // already held the organizer role, leave_meeting would be used instead. With only
                // B present, the count is 0 and the choose button is hidden.
                for (Participant p : _participantModel.getParticipants()) {
                    boolean notMe = !p.isMe();
                    boolean notAway = p.getState() == Participant.State.eActive;
                    boolean organizerCapable = p.getCapabilities()
                            .machineSupportsOrganizer();
                    if (notMe && notAway && organizerCapable) {
                        eligibleParticipantCount++;
                        if (p.getRole() == Participant.Role.eOrganizer) {
                            // Another eligible organizer already exists, so the plain
                            // leave_meeting layout is enough and no handover choice is offered.
                            leaveMeetingLayout = inflater.inflate(
                                    R.layout.leave_meeting, null);
                        }
                    }
                }

                if (null == leaveMeetingLayout) {
                    leaveMeetingLayout = inflater.inflate(
                            R.layout.leave_meeting_choose_organizer, null);
                    if (eligibleParticipantCount < 1) {
                        Button chooseButton = (Button) leaveMeetingLayout
                                .findViewById(R.id.choose_organizer_button);
                        if (null != chooseButton) {
                            chooseButton.setVisibility(Button.GONE);
                        }
                    }
                }

                // Both layouts must have a RelativeLayout root, or this cast fails.
                RelativeLayout leaveMeetingDialogLayout = (RelativeLayout) leaveMeetingLayout;
                // Only the root's direct Button children get the listener, so any button nested
                // deeper in either layout would not respond.
                for (int i = 0, n = leaveMeetingDialogLayout.getChildCount(); i < n; i++) {
                    View child = leaveMeetingDialogLayout.getChildAt(i);
                    if (child instanceof Button) {
                        child.setOnClickListener(leaveMeetingDialogListener);
                    }
                }

                dialogBuilder.setView(leaveMeetingLayout);

                AlertDialog leaveMeetingDialog = dialogBuilder.create();
                // The listener was built before the dialog existed, so the dialog is passed in
                // afterwards, letting onClick dismiss it.
                leaveMeetingDialogListener.setDialog(leaveMeetingDialog);
                G2MDialogHelper.getInstance().showDialog(leaveMeetingDialog,
                        context);
            } else {
                showLeaveDialog(context);
            }
        }
    }

    /*
     * Handles the leave and cancel buttons of the simple leave dialog.
     */
    private static class AttendeeLeaveMeetingOnClickListener implements
            DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialogInterface, int whichDialog) {
            switch (whichDialog) {

            // The leave reason is set before LEAVE_MEETING is started, so the out-of-session model
            // already knows the user left.
            case DialogInterface.BUTTON_POSITIVE:
                dialogInterface.dismiss();
                OutOfSessionModel.getInstance().setLeaveReason(IOutOfSessionModel.LeaveReason.LEFT);
                G2MApplication.getApplication()
                        .doOperation(UIOperation.LEAVE_MEETING);

                break;

            case DialogInterface.BUTTON_NEGATIVE:
                dialogInterface.dismiss();
                break;

            default:
                Log.warn("Invalid case reached in onClick");
            }
        }
    }

    /**
     * The AlertDialog displayed when the user is not the organizer or there is
     * no session; simply builds a positive and negative response question.
     * 
     * @param context
     *            the activity from which the dialog is started.
     */
    public void showLeaveDialog(Activity context) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        // One listener handles both buttons and tells them apart by the button constant.
        AttendeeLeaveMeetingOnClickListener alertDialogClick = new AttendeeLeaveMeetingOnClickListener();

        dialogBuilder.setPositiveButton(R.string.Leave_Session,
                alertDialogClick);
        dialogBuilder.setNegativeButton(R.string.Cancel_Button, alertDialogClick);

        dialogBuilder.setCancelable(true);

        dialogBuilder.setTitle(R.string.Leave_Session);

        dialogBuilder.setMessage(R.string.Leave_Session_Message);

        dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);

        AlertDialog leaveDialog = dialogBuilder.create();

        G2MDialogHelper.getInstance().showDialog(leaveDialog, context);
    }

    /**
     * Handles the buttons of the organizer's leave meeting dialog and
     * dismisses the dialog afterwards.
     * */
    private class OrganizerLeaveMeetingDialogOnClickListener implements
            View.OnClickListener {
        /**
         * Set through setDialog after creation; when it is null, clicks run their action without
         * dismissing anything.
         */
        private Dialog _dialog;
        private Activity _activity;

        /**
         * OrganizerLeaveMeetingDialogOnClickListener constructor
         * 
         * @param activity
         *            sets the activity context from which the listener was
         *            called
         */
        public OrganizerLeaveMeetingDialogOnClickListener(Activity activity) {
            this._activity = activity;
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
            case R.id.leave_session_button:
                OutOfSessionModel.getInstance().setLeaveReason(IOutOfSessionModel.LeaveReason.LEFT);
                G2MApplication.getApplication()
                        .doOperation(UIOperation.LEAVE_MEETING);
                break;

            case R.id.end_meeting_for_everyone_button:

                //Retrieve the delegation token
                String delegationToken = MeetingModel.getInstance().getSessionInfo().getDelegationToken();
                
                //Just leave if the user isn't logged in and there is no delegation token
                if(!_organizerModel.isLoggedIn() && (delegationToken == null || delegationToken.isEmpty())) {
                    G2MApplication.getApplication().doOperation(UIOperation.LEAVE_MEETING);
                } else {
                    //Otherwise use the MeetingService to end the meeting
                    try {
                        MeetingService meetingService = MeetingService.getInstance();
                        IMeetingInfo info = MeetingModel.getInstance().getMeetingInfo();
                        // Creating the response handler shows the "Ending session" progress dialog
                        // before the request is sent.
                        meetingService.endMeeting(info.getMeetingId().toString(), new EndMeetingResponseHandler(_activity));
                    } catch (IllegalArgumentException iae) {
                        ExceptionLogger.log("Unable to end meeting.", iae);
                        // The progress dialog was already shown by the handler's constructor, so
                        // the fallback path must dismiss it before leaving.
                        PreSessionHelper.dismissProgressDialog();
                        OutOfSessionModel.getInstance().setLeaveReason(IOutOfSessionModel.LeaveReason.LEFT);
                        G2MApplication.getApplication().doOperation(UIOperation.LEAVE_MEETING);
                    }
                }
                break;
            // Cancel takes no action of its own; it reaches the shared dismissal below.
            case R.id.leave_meeting_cancel_button:
                break;

            case R.id.choose_organizer_button:
                // The choose-organizer dialog is shown first, and this dialog is then dismissed by
                // the shared code below.
                G2MDialogHelper.getInstance().showDialog(
                        _chooseOrganizerDialog.chooseOrgDialog(_activity),
                        _activity);
                break;

            default:
                Log.error("LeaveMeetingDialog.OranizerLeaveMeetingDialogOnClickListener default case reached, this shouldn't happen!");
                break;
            }

            // Runs after every branch, including cancel, so any button click closes the organizer
            // dialog.
            if (null != _dialog) {
                G2MDialogHelper.getInstance().dismissDialog(_dialog);
            }
        }

        /**
         * Sets the dialog that is associated with this listener.
         * 
         * @param dialog
         *            is the dialog that is associated with this listener.
         */
        public void setDialog(Dialog dialog) {
            _dialog = dialog;
        }
    }

    /**
     * BasicDialogOnKeyListener consumes the menu and search keys.
     */
    private static class BasicDialogOnKeyListener implements
            DialogInterface.OnKeyListener {

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            boolean consumeEvent = false;

            switch (keyCode) {
            /* menu */
            case KeyEvent.KEYCODE_MENU:
                consumeEvent = true;
                break;

            /* search */
            case KeyEvent.KEYCODE_SEARCH:
                consumeEvent = true;
                break;

            /* default: */
            default:
                break;
            }

            return consumeEvent;
        }
    }

    /*
     * Handles the response to an end meeting request.
     */
    private static class EndMeetingResponseHandler implements
            IServiceResponseListener {

        /**
         * Each end-meeting request gets its own handler, and so its own log builder.
         */
        LoggingService.LogBuilder _logBuilder;

        public EndMeetingResponseHandler(Activity activity) {
            _logBuilder = new LoggingService.LogBuilder();
            PreSessionHelper.showProgressDialog(activity,
                    activity.getString(R.string.Ending_Session), null);
        }

        @Override
        public void processResponse(int responseCode, Object reply) {
            // The progress dialog is dismissed for every response code, before branching.
            PreSessionHelper.dismissProgressDialog();

            switch (responseCode) {
            // On success only ENDED_FOR_ALL is recorded; this branch does not issue LEAVE_MEETING.
            case IServiceResponseListener.OK:
                Log.debug("Succesfully ended the meeting");
                OutOfSessionModel.getInstance().setLeaveReason(
                        IOutOfSessionModel.LeaveReason.ENDED_FOR_ALL);
                break;
            default:
                // Any non-OK code falls back to an ordinary leave, recorded as LEFT.
                Log.debug("Failed to end the meeting, leaving silently");
                OutOfSessionModel.getInstance().setLeaveReason(IOutOfSessionModel.LeaveReason.LEFT);
                G2MApplication.getApplication().doOperation(
                        UIOperation.LEAVE_MEETING);
                break;
            }
        }
    }
}
