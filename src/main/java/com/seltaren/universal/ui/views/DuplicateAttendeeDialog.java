/*
 * Shows an error dialog when the current user is already attending this meeting, with the user's
 * email formatted into the message. For impromptu meetings it is a plain dialog with only an OK
 * button. Otherwise it offers cancel and register buttons that both go to the inner listener. That
 * listener leaves the meeting if the app is still in the hallway state, dismisses the dialog and
 * clears the in-session user id. The positive button then also opens the webinar registration page
 * for the current meeting id in an external viewer.
 */
package com.seltaren.universal.ui.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.android.gotomeeting.R;
import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.models.IInSessionModel;
import com.seltaren.universal.models.IOutOfSessionModel;
import com.seltaren.universal.models.InSessionModel;
import com.seltaren.universal.models.MeetingModel;
import com.seltaren.universal.models.OutOfSessionModel;
import com.seltaren.universal.services.URLService;
import com.seltaren.universal.ui.helpers.G2MAlertDialogBuilder;
import com.seltaren.universal.ui.helpers.G2MDialogHelper;
import com.seltaren.universal.ui.helpers.UIOperation;

public class DuplicateAttendeeDialog {

    /**
     * Handler for the duplicate attendee dialog buttons. Both buttons leave the hallway and clear the user id; the
     * register button also opens the webinar registration page.
     */
    private class DuplicateAttendeeDialogOnClickListener implements DialogInterface.OnClickListener {

        /**
         * Acts only when the app is in the Hallway state, so a click in any other state just
         * dismisses the dialog. The leave reason is set before LEAVE_MEETING is dispatched so it
         * is already recorded when that operation runs.
         */
        private void leaveHallwayState() {
            if (G2MApplication.getApplicationState() == 
                G2MApplication.EnumApplicationState.Hallway) {
                OutOfSessionModel.getInstance().setLeaveReason(IOutOfSessionModel.LeaveReason.LEFT);
                G2MApplication.getApplication().doOperation(UIOperation.LEAVE_MEETING);
            }
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Fetched once before the switch because both button branches clear its user id after
            // leaving the hallway.
            IInSessionModel inSession = InSessionModel.getInSessionModel();

            switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    // Leave hallway
                    leaveHallwayState();

                    dialog.dismiss();
                    inSession.setUserId("");
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    // Leave hallway and register to join webinar
                    leaveHallwayState();

                    dialog.dismiss();
                    inSession.setUserId("");
                    // The URL is built from the meeting id still held by MeetingModel, which this
                    // branch reads after leaving the hallway.
                    String url = URLService.getURLService().getWebinarResgistrationURL(
                            MeetingModel.getInstance().getMeetingId());
                    // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
                    // Application context rather than from an Activity.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    G2MApplication.getApplication().startActivity(intent);
                    break;


                // Any other button id, such as a neutral button, only logs a warning and leaves
                // the dialog open.
                default:
                    Log.warn("DuplicateAttendeeDialog: Invalid case reached in onClick");
                    break;
            }
        }
    }

    public void show(Context context) {
        // Impromptu meetings get a plain error; otherwise registration is offered.
        String message =
                String
                        .format(context.getString(R.string.Duplicate_Attendee_error_Message), MeetingModel.getInstance().getUserEmail());
        if (MeetingModel.getInstance().getMeetingInfo().isImPromptu()) {
            AlertDialog.Builder dialog = G2MAlertDialogBuilder.alertDialog(context,
                    G2MAlertDialogBuilder.DIALOG_OKAYBUTTON, null, 
                    context.getString(R.string.Unable_To_Join_Webinar_Title), message);
            G2MDialogHelper.getInstance().showDialog(dialog.create(), context);
        } else {
            // Only this variant gets the listener, so only non-impromptu meetings run the leave
            // and registration logic.
            AlertDialog.Builder dialog = G2MAlertDialogBuilder.customButtonDialog(context,
                    G2MAlertDialogBuilder.DIALOG_CANCELBUTTON, R.string.Register_Button,
                    new DuplicateAttendeeDialogOnClickListener(),
                    R.string.Unable_To_Join_Webinar_Title, message);
            G2MDialogHelper.getInstance().showDialog(dialog.create(), context);
        }
    }
}
