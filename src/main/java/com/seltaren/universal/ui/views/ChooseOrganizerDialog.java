package com.seltaren.universal.ui.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.android.gotomeeting.R;
import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.models.AttendeeListModel;
import com.seltaren.universal.models.IAttendeeListModel;
import com.seltaren.universal.models.IOutOfSessionModel;
import com.seltaren.universal.models.IParticipantModel;
import com.seltaren.universal.models.OutOfSessionModel;
import com.seltaren.universal.models.Participant;
import com.seltaren.universal.models.ParticipantModel;
import com.seltaren.universal.ui.helpers.UIOperation;

import java.util.ArrayList;

/**
 * Builds a dialog for choosing participants to promote to organizer. Confirming the choice also
 * leaves the session.
 */
public class ChooseOrganizerDialog {

    private IAttendeeListModel _attendeeListModel = AttendeeListModel.getInstance();
    private IParticipantModel _participantModel = ParticipantModel.getInstance();

    private CharSequence[] getParticipantNames(Participant[] attendees) {
        CharSequence[] attendeeNames = new CharSequence[attendees.length];
        int i = 0;
        for (Participant a : attendees) {
            attendeeNames[i++] = a.getName();
        }
        return attendeeNames;
    }

    // return a list of attendees that can become Organizer. We do not return
    // attendees that we already know do not support organizer capabilities.
    private Participant[] getParticipantsForOrganizerSelection(ArrayList<Participant> participants) {
        Log.debug("In getAttendeesForOrganizerSelection");
        ArrayList<Participant> participantsWithOrganizerCapability = new ArrayList<Participant>();
        // Excludes the local user, anyone not active, and anyone whose machine does not report
        // organizer support.
        for (Participant p : participants) {
            if (!p.isMe() // don't let the user try to make themself organizer
                    && p.getState() == Participant.State.eActive
                    && p.getCapabilities().machineSupportsOrganizer()) { // only allow platforms that are known to be able to support the feature
                participantsWithOrganizerCapability.add(p);
            }
        }

        // The result may be empty. The dialog then lists nothing, and the choose button stays
        // disabled.
        return participantsWithOrganizerCapability.toArray(new Participant[participantsWithOrganizerCapability.size()]);
    }

    public Dialog chooseOrgDialog(Activity activity) {
        // The names, the selection flags and this array share one index, which the click handler
        // relies on.
        final Participant[] participantsForOrganizerSelection = getParticipantsForOrganizerSelection(_participantModel.getParticipants());

        // Init for the list dialog
        final CharSequence[] items = getParticipantNames(participantsForOrganizerSelection);

        // intializing selections to false so that all the items are
        // unselected in dialog
        final boolean[] selections = new boolean[participantsForOrganizerSelection.length];
        for (int i = 0; i < selections.length; ++i) {
            selections[i] = false;
        }

        // Create alert dialog with multi-selection list in it.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(R.drawable.icon_actionbar_daisy);
        builder.setTitle(R.string.Choose_Organizer_Title);

        // Retrieve custom layout from xml
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.choose_organizer_dialog, null);
        // The choose and cancel buttons live in this custom layout rather than being builder
        // buttons. Their handlers must therefore dismiss or cancel the dialog themselves.
        builder.setView(layout);

        // Adding Cancel and Promote and Leave buttons for the dialog
        final Button chooseButton = (Button) layout.findViewById(R.id.Choose_And_Leave_button);
        Button cancelButton = (Button) layout.findViewById(R.id.Cancel_button);

        // Adding items to multiselect dialog with Toggle listener for the
        // positive button
        builder.setMultiChoiceItems(items, selections, new DialogInterface.OnMultiChoiceClickListener() {
            // Counts the checked rows. It starts at 0 to match the all-false selections, and the
            // choose button is enabled only while it is at least 1.
            int selectedAttendeesCount = 0;

            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                // Storing the selection for which attendee checkbox is selected
                selections[which] = isChecked;
                togglePositiveButtonEnable(dialog, isChecked);
            }

            private void togglePositiveButtonEnable(DialogInterface dialog, boolean isChecked) {
                // Enable and disabling "Choose and Leave" button based on
                // my current selections
                if (isChecked) {
                    this.selectedAttendeesCount++;
                    chooseButton.setEnabled(true);
                } else {
                    this.selectedAttendeesCount--;
                    if (selectedAttendeesCount < 1) {
                        chooseButton.setEnabled(false);
                    }
                }
            }
        });

        final AlertDialog alertDialog = builder.create();

        //Set listener for Choose And Leave button
        chooseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Promotes each checked participant in list order, pausing 500 ms after each one.
                // With three selections, the dialog closes after about 1.5 s.
                for (int selectionIdx = 0; selectionIdx < selections.length; selectionIdx++) {
                    if (selections[selectionIdx]) {
                        boolean success = _attendeeListModel.promoteToOrganizer(participantsForOrganizerSelection[selectionIdx].getId());
                        
                        if(success) {
                        }
                        
                        // pause to allow the Organizer to update
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        
                    }
                }
                // Leave the session
                alertDialog.dismiss();
                // The leave reason is set before doOperation runs.
                OutOfSessionModel.getInstance().setLeaveReason(IOutOfSessionModel.LeaveReason.LEFT);
                G2MApplication.getApplication().doOperation(UIOperation.LEAVE_MEETING);
            }
        });

        //Disabled this button until a selection is made.
        chooseButton.setEnabled(false);

        //Cancel button always works
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // cancel, unlike the choose path, leaves the session untouched.
                alertDialog.cancel();
            }
        });

        return alertDialog;
    }
}
