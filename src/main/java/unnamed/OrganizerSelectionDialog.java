/*
 * Builds the dialog in which a leaving organizer picks participants to promote before leaving.
 * createDialog filters the roster to active, present, non-sharing participants, shows their names
 * as a multi-choice list, and keeps the ticks in a boolean array shared with the button handlers.
 * The Choose button, disabled until a name is ticked, asks the controller to make each ticked
 * participant an organizer, pausing between requests, then dismisses and leaves with exit reason
 * LEFT. The dialog is returned unshown for the caller to queue.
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

import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.android.gotomeeting.R;

import java.util.ArrayList;

/**
 * OrganizerSelectionDialog
 */
public class OrganizerSelectionDialog
{
    private AudioController    attendeeController;
    private RosterSource          attendees;

    public OrganizerSelectionDialog(){
        attendeeController = AttendeeListModel.getInstance();
        attendees = ParticipantModel.getInstance();
    }

    /**
     * Same eligibility test as the leave dialog's count; the result keeps roster order, so index i
     * in names, checked and participants refers to the same person.
     */
    private Participant[] filterOrganizers(ArrayList<Participant> participants) {
        Log2.debug("In getAttendeesForOrganizerSelection");
        ArrayList<Participant> filteredAttendees = new ArrayList<Participant>();
        for ( Participant part: participants){
            if ((part.isSharing() == false)
                  && (part.getPresence() == Participant.Presence.eActive)
                  && (part.getState().isPresent()))
            {
                filteredAttendees.add(part);
            }
        }
        return filteredAttendees.toArray(new Participant[filteredAttendees.size()]);
    }

    /**
     * names[i] is the name of participants[i], keeping the list rows aligned with the participant
     * array.
     */
    private CharSequence[] getNames(Participant[] participants){
        CharSequence[] names = new CharSequence[participants.length];
        int i = 0;
        for(Participant p: participants){
            names[i++] = p.getName();
        }
        return names;
    }

    public Dialog createDialog(Activity context){
        /*
         * Get and filter the possible attendees for organizer.
         */
        final Participant[] participants = filterOrganizers(attendees.getParticipants());
        final CharSequence[] names = getNames(participants);

        /*
         * Set up the checked boolean array for storing whether a user has chosen
         * them as organizer.
         */
        final boolean[] checked = new boolean[participants.length];
        // Java already starts boolean arrays as false; the loop makes the all-unchecked starting
        // state explicit.
        for(int i = 0; i < checked.length; i++){ checked[i] = false; }

        /*
         * Create and setup the buttons.
         */
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.drawable.icon_actionbar_daisy);
        builder.setTitle(R.string.Choose_Organizer_Title);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(R.layout.choose_organizer_dialog, null);
        builder.setView(rootView);

        // These are buttons from the inflated layout, not AlertDialog buttons, so they get their
        // own click listeners and close the dialog themselves.
        final Button chooseButton = (Button)rootView.findViewById(R.id.Choose_And_Leave_button);
        final Button cancelButton = (Button)rootView.findViewById(R.id.Cancel_button);

        /*
         * Set up the multi-selection dialog.
         */
        builder.setMultiChoiceItems(names,
                                    checked,
                                    new DialogInterface.OnMultiChoiceClickListener() {
            // Running tally of ticked rows; for example ticking two and unticking one leaves 1 and
            // Choose stays enabled, while unticking the last brings it to 0 and disables Choose.
            private int checkedCount = 0;

            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                checked[which] = isChecked;
                updateChooseButton(dialog, isChecked);
            }

            private void updateChooseButton(DialogInterface dialog, boolean isChecked){
                if (isChecked){
                    ++checkedCount;
                    chooseButton.setEnabled(true);

                } else {
                    --checkedCount;

                    if (checkedCount < 1){
                       chooseButton.setEnabled(false);
                    }
                }

            }

        });

        /*
         * Build and show the dialog
         */
        final AlertDialog dialog = builder.create();
        
        /*
         * This button is disabled because there's no one selected.
         */ 
        chooseButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                for(int i = 0; i < checked.length; ++i){
                    if (checked[i] == true){
                        // Each ticked participant is promoted by id, and a 500 ms sleep follows
                        // each request on the thread running the click, so three ticks delay the
                        // leave by about 1.5 seconds.
                        if(attendeeController.makeOrganizer(participants[i].getId())){
                        }

                        // Pause briefly after each organizer request
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e){
                            e.printStackTrace();
                        }
                    }
                }

                // Leaving follows once all requests have been made, whatever each request
                // returned.
                dialog.dismiss();
                ConferenceStatusStore.getInstance().setExitReason(SessionExitSource.SessionExitReason.LEFT);
                G2MApplication.launcherActivity.doOperation(0);
            }
        });
        // Starts disabled because checked begins all false.
        chooseButton.setEnabled(false);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // cancel rather than dismiss, so any cancel listener on the dialog runs before it
                // closes.
                dialog.cancel();
            }
        });

        return dialog;
    }
}
