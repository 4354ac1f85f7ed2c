/*
 * Builds the dialogs a user sees when leaving a meeting. showLeaveDialog queues a plain confirm
 * dialog unless the session is connected and the local participant is an organizer; organizers get
 * a custom layout whose buttons leave, end the meeting for everyone, cancel, or open
 * OrganizerSelectionDialog to hand over the role. Ending for everyone calls
 * LegacyMeetingService.deleteUserField with an auth token, while EndMeetingCallback shows a
 * progress dialog until the result arrives. Each leave path sets an exit reason in
 * ConferenceStatusStore before calling the launcher's doOperation(0).
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.android.gotomeeting.R;
import com.google.inject.Inject;

/**
 * LeaveMeetingDialogs
 */
public class LeaveMeetingDialogs
{
  

    /**
     * Injected by Guice; used for the auth token fallback and for the organizer handover dialog.
     */
    @Inject private SessionControl meetingSource;
    @Inject private OrganizerSelectionDialog organizerDialog;

    /**
     * Both collaborators are fetched from singletons in the constructor; the local participant's
     * id comes from attendeeController.
     */
    private AudioController attendeeController;

    private RosterSource          attendees;

    public LeaveMeetingDialogs(){
        attendeeController = AttendeeListModel.getInstance();

        attendees = ParticipantModel.getInstance();

    }

    /*
     * Shows the leave dialog; organizers of a connected session get extra options.
     */
    public void showLeaveDialog(Activity context){

        if ( ! MeetingConnector.getInstance().isConnected()){
            showSimpleLeaveDialog(context);

        } else {
            boolean userIsOrganizer = false;

            Participant organizer = null;
            // A NullPointerException from the lookup is swallowed, leaving organizer null, so the
            // user is treated as a non-organizer and gets the simple dialog.
            try{
                organizer = attendees.getParticipant(attendeeController.getId());
            } catch (NullPointerException ex){}

            if (organizer != null){
                userIsOrganizer = Participant.Role.eOrganizer == organizer.getRole() ? true: false;
            }

            if (userIsOrganizer) {  //If the user is the organizer on the session.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                LeaveMeetingClickListener listener= new LeaveMeetingClickListener(context);

                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View rootView = null;

                // Counts active, present, non-sharing participants. If any of them is an
                // organizer, the plain leave_meeting layout is inflated, once per such organizer,
                // with the last one kept.
                int presentAttendees = 0;
                for (Participant participant : attendees.getParticipants()) {
                    if (participant.isSharing() == false && participant.getPresence() == Participant.Presence.eActive && participant.getState().isPresent()) {
                       ++presentAttendees;
                       if (participant.getRole() == Participant.Role.eOrganizer) {
                           rootView = inflater.inflate(R.layout.leave_meeting, null);

                       }
                    }
                }


                // When no eligible organizer was found, the handover layout is used instead; its
                // choose button is hidden when presentAttendees is 0, since there is nobody to
                // pick.
                if (rootView == null){
                    rootView = inflater.inflate(R.layout.leave_meeting_choose_organizer, null);
                    if (presentAttendees < 1 ){
                        Button chooseOrganizerButton = (Button) rootView.findViewById(R.id.choose_organizer_button);
                        if (chooseOrganizerButton != null){
                            chooseOrganizerButton.setVisibility(View.GONE);
                        }
                    }
                }

                // The root of either layout is cast to RelativeLayout, and only its direct Button
                // children receive the listener.
                RelativeLayout layout = (RelativeLayout)rootView;
                for (int i = 0, count = layout.getChildCount(); i < count; i++) {
                  if (layout.getChildAt(i) instanceof Button) {
                     layout.getChildAt(i).setOnClickListener(listener);
                   }
                }

                builder.setView(rootView);
                AlertDialog dialog = builder.create();
                // The listener needs the dialog to dismiss it after a click, so it is handed over
                // after create and before queueing.
                listener.setDialog(dialog);
                DialogHelper2.getInstance().enqueueDialog(dialog, context);

            } else {    // User is just a presenter or attendee so show simple leave dialog
                showSimpleLeaveDialog(context);
            }
        }


    }

    class LeaveMeetingClickListener implements View.OnClickListener{
        private Activity activity;
        private Dialog dialog;

        public LeaveMeetingClickListener(Activity activ){
            activity = activ;
        }

        public void setDialog(Dialog dial){
            dialog = dial;
        }

        /**
         * Dispatches on the clicked view's id; after any branch, including cancel, the dialog is
         * dismissed through DialogHelper2 if it was set.
         */
        public void onClick (android.view.View v) {
            switch(v.getId()){
                case R.id.leave_session_button:
                    ConferenceStatusStore.getInstance().setExitReason(SessionExitSource.SessionExitReason.LEFT);
                    G2MApplication.launcherActivity.doOperation(0);
                    break;

                case R.id.end_meeting_for_everyone_button:
                    // Uses the cached token when present, otherwise requests one from the session;
                    // with no token at all only doOperation(0) is called, with no exit reason set
                    // here.
                    AuthTokenInfo authTokenInfo = MeetingInfoModelImpl.getInstance().getSessionInfo().getAuthTokenInfo();
                    if (authTokenInfo == null){
                        authTokenInfo = meetingSource.requestAuthTokenInfo();
                    }

                    if (authTokenInfo != null) {
                        try {
                            // An IllegalArgumentException is logged; the progress dialog is
                            // dismissed and the user leaves the session.
                            LegacyMeetingService.getInstance().deleteUserField(authTokenInfo, MeetingInfoModelImpl.getInstance().getMeetingInfo().getMeetingId().toString(), new EndMeetingCallback(activity));
                        } catch (IllegalArgumentException ex) {
                            Log3.log("Unable to end meeting.", ex);
                            DialogHelper.dismissCurrentDialog();
                            ConferenceStatusStore.getInstance().setExitReason(SessionExitSource.SessionExitReason.LEFT);
                            G2MApplication.launcherActivity.doOperation(0);
                        }
                    } else {
                        G2MApplication.launcherActivity.doOperation(0);
                    }
                    break;

                case R.id.leave_meeting_cancel_button:
                    //Do nothing.
                    break;
                // Queues the handover dialog; the current dialog is still dismissed after the
                // switch.
                case R.id.choose_organizer_button:
                    DialogHelper2.getInstance().enqueueDialog(organizerDialog.createDialog(activity), activity);
                    break;
                default: // Shouldn't get here
                    Log2.error("LeaveMeetingDialog.OranizerLeaveMeetingDialogOnClickListener default case reached, this shouldn't happen!");
                    break;
            }

            if (dialog != null){
                DialogHelper2.getInstance().dismissDialog(dialog);
            }

        }
    }

    /*
     * This dialog is for a user who is either a presenter or attendee.
     * Performing this action leaves the session.
     */
    public void showSimpleLeaveDialog(Activity activityContext){

        // One listener handles both buttons, and the dialog is queued through DialogHelper2 rather
        // than shown directly.
        AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);

        LeaveConfirmationListener listener = new LeaveConfirmationListener();
        builder.setPositiveButton(R.string.Leave_Session, listener);
        builder.setNegativeButton(R.string.Cancel_Button, listener);
        builder.setCancelable(true);
        builder.setTitle(R.string.Leave_Session);
        builder.setMessage(R.string.Leave_Session_Message);
        builder.setIcon(android.R.drawable.ic_dialog_alert);

        DialogHelper2.getInstance().enqueueDialog( builder.create(), activityContext);
    }


    /**
     * Positive dismisses and leaves with reason LEFT; negative only dismisses; any other value is
     * logged.
     */
    static class LeaveConfirmationListener implements DialogInterface.OnClickListener {

        private LeaveConfirmationListener() {
        }

        public void onClick(DialogInterface dialog, int which) {

            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // User requests to leave session
                dialog.dismiss(); //Immediately dismiss dialog
                
                ConferenceStatusStore.getInstance().setExitReason(SessionExitSource.SessionExitReason.LEFT);
                G2MApplication.launcherActivity.doOperation(0);
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                dialog.dismiss();   // User cancelled operation so hide dialog
                break;
            default:
                Log2.log(30, "Invalid case reached in onClick");
                break;
            }
        }

    }

    /**
     * Constructing the callback shows the progress dialog at once; it is dismissed in onResult, or
     * by the caller's catch block if the request throws.
     */
    static class EndMeetingCallback implements MessageHandlerCallback {
        public EndMeetingCallback(Activity context){
            DialogHelper.showProgressDialog(context, context.getString(R.string.Ending_Session), null);
        }

        /**
         * A result of 1 sets ENDED_FOR_ALL without calling doOperation here; any other value falls
         * back to leaving with reason LEFT.
         */
        public void onResult(int ret, Object extra){
            DialogHelper.dismissCurrentDialog();

            switch (ret) {
                case 1:
                    Log2.debug("Succesfully ended the meeting");
                    ConferenceStatusStore.getInstance().setExitReason(SessionExitSource.SessionExitReason.ENDED_FOR_ALL);
                    break;
                default:
                    Log2.debug("Failed to end the meeting, leaving silently");

                    ConferenceStatusStore.getInstance().setExitReason(SessionExitSource.SessionExitReason.LEFT);
                    G2MApplication.launcherActivity.doOperation(0);
                    break;
            }
        }
    }
}
