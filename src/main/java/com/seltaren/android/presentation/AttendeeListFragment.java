/*
 * Fragment for the meeting's attendee list, with a per-attendee context menu, confirmation dialogs
 * for attendee actions, and an invite button. onCreateView fetches the singleton models and
 * creates the list controller, then onViewCreated wires listeners, binds the list and registers
 * the context menu. Long-pressing an attendee makes onCreateContextMenu store that attendee in
 * selectedAttendee and show only the options that apply. onContextItemSelected then acts on
 * selectedAttendee directly or queues a confirmation dialog whose listener later calls
 * meetingController. onDestroy unregisters the audio listener that was added in onViewCreated.
 */
package com.seltaren.android.presentation;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.seltaren.android.gotomeeting.G2MApplication.MeetingStage;
import com.seltaren.android.gotomeeting.R;
import com.google.inject.Inject;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

import unnamed.AttendeeListController;
import unnamed.AttendeeListController2;
import unnamed.AttendeeListModel;
import unnamed.AudioController;
import unnamed.ClipboardHelper;
import unnamed.DialogFactory;
import unnamed.DialogHelper2;
import unnamed.Log2;
import unnamed.MeetingInviteEmailer;
import unnamed.Participant;
import unnamed.ParticipantModel;
import unnamed.RosterSource;

public class AttendeeListFragment extends RoboFragment implements View.OnClickListener, View.OnTouchListener, AudioController.AudioStateListener {
    private AttendeeListController attendeeAdapter;
    private AudioController meetingController;
    /**
     * Answers both isOrganizer and getRole queries; it is set to ParticipantModel's singleton in
     * onCreateView.
     */
    private RosterSource roleChecker;
    /** Object storing info relating to the selected attendee. */
    private Participant selectedAttendee;
    @InjectView(R.id.listHeader)
    private RelativeLayout listHeader;
    @Inject
    private MeetingInviteEmailer inviteManager;
    /** Button used for sending an invitation. */
    @InjectView(R.id.sendInvite)
    private ImageButton sendInviteButton;


    @Override
    public void onAudioAvailable(boolean available) {
        // The callback only ever shows the button; false hides nothing. The change is posted to
        // the UI thread because the callback's thread is not assumed to be it.
        if (available) {
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sendInviteButton.setVisibility(View.VISIBLE);
                }
            });
        }
    }


    @Override
    public void onAudioStateChanged(boolean audioActive) {
        // Nothing to do here
    }


    @Override
    public void onClick(View view) {

        // sendInvite is the only view registered with this listener, in onViewCreated.
        switch (view.getId()) {
            case R.id.sendInvite:
                inviteManager.sendInvite();
                break;

            default:
                Log2.error("G2M: AttendeeListFragment Invalid case reached. ");
                break;
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean wasContextActionSuccessful;

        // Do not intercept context menu items that aren't related to
        // attendees
        if (item.getGroupId() != R.id.GroupAttendee) {

            wasContextActionSuccessful = super.onContextItemSelected(item);

        } else {

            // The menu is closed before any action so that a dialog shown next does not sit behind
            // it.
            this.getActivity().closeContextMenu();


            // The selected attendee may have been cleared out at this point
            if (selectedAttendee != null) {

                AlertDialog.Builder builder;

                int contextSelection = item.getItemId();


                switch (contextSelection) {
                    case R.id.CopyEmail:
                        ClipboardHelper clipboardHelper = new ClipboardHelper(getActivity());
                        clipboardHelper.copyToClipboard(getString(R.string.copy_email), selectedAttendee.getEmail());
                        Toast.makeText(getActivity(), R.string.EmailCopied, Toast.LENGTH_SHORT).show();
                        // Copy and Cancel act at once and return, skipping the dialog path below.
                        return true;

                    case R.id.Cancel:
                        selectedAttendee = null;
                        return true;

                    case R.id.DismissAttendee:
                        // Each of the three confirmation dialogs passes the listener whose
                        // positive button performs that action, and formats the message with the
                        // attendee's name.
                        builder = DialogFactory.createDialog(getActivity(), 2, R.string.dismiss_attendee_button, new DismissAttendeeListener(),
                                R.string.are_you_sure, String.format(getString(R.string.dismiss_attendee_dialog_msg), selectedAttendee.getName()));
                        break;

                    case R.id.MakeOrganizer:
                        builder = DialogFactory.createDialog(getActivity(), 2, R.string.make_organizer_button, new MakeOrganizerListener(),
                                R.string.are_you_sure, String.format(getString(R.string.make_organizer_dialog_msg), selectedAttendee.getName()));
                        break;

                    case R.id.MakePresenter:
                        builder = DialogFactory.createDialog(getActivity(), 2, R.string.make_presenter_button, new MakePresenterListener(),
                                R.string.are_you_sure, String.format(getString(R.string.make_presenter_dialog_msg), selectedAttendee.getName()));
                        break;

                    default:
                        return super.onContextItemSelected(item);
                }


                // Dialogs are queued through DialogHelper2, not shown directly. If builder is
                // null, the item goes to the superclass.
                if (builder != null) {

                    DialogHelper2.getInstance().enqueueDialog(builder.create(), getActivity());
                    wasContextActionSuccessful = true;
                } else {

                    wasContextActionSuccessful = super.onContextItemSelected(item);
                }

            } else {

                wasContextActionSuccessful = super.onContextItemSelected(item);
            }
        }


        return wasContextActionSuccessful;
    }


    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(contextMenu, view, menuInfo);

        // The menu is registered only on the attendee ListView, so menuInfo is the adapter's info
        // and position indexes attendeeAdapter.
        final AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Participant attendee = attendeeAdapter.getAttendee(adapterMenuInfo.position);

        boolean me;
        boolean online;
        boolean organizer;
        boolean presenter;
        boolean selectedIsOrganizer;
        boolean sharing;
        boolean validEmail;

        boolean setupContextMenu;


        if (attendee != null) {


            // Stored even when the menu ends up hidden, so a later selection acts on the most
            // recently long-pressed attendee.
            selectedAttendee = attendee;

            // me means the local user is an organizer, not that the row is the local user.
            me = roleChecker.isOrganizer(meetingController.getMyId());


            organizer = selectedAttendee.getState().canBecomeOrganizer();

            presenter = selectedAttendee.getState().canBecomePresenter();

            selectedIsOrganizer = roleChecker.isOrganizer(selectedAttendee.getId());

            sharing = selectedAttendee.isSharing();

            validEmail = !TextUtils.isEmpty(selectedAttendee.getEmail());


            online = selectedAttendee.getPresence() == Participant.Presence.eActive;


            // Together with the next line, this works out to online && !sharing && (me ||
            // validEmail). For example, a non-organizer long-pressing an online, non-sharing
            // attendee without an email gets no menu.
            setupContextMenu = me || sharing || !online || validEmail;


            // Never show the menu for a sharing or inactive attendee
            setupContextMenu = setupContextMenu && !sharing && online;


            // Only show a context menu for the allowed cases
            if (setupContextMenu) {

                contextMenu.setHeaderTitle(selectedAttendee.getName());

                getActivity().getMenuInflater().inflate(R.menu.attendee_options, contextMenu);

                // Hide the Organizer and Presenter options when they don't apply to the selected attendee
                if (!me || !organizer || selectedIsOrganizer) {

                    contextMenu.findItem(R.id.MakeOrganizer).setVisible(false);
                }


                // Presenter is offered only to an organizer, for an attendee whose state allows it
                // and who is not connected.
                if (!me || !presenter || selectedAttendee.isConnected()) {

                    contextMenu.findItem(R.id.MakePresenter).setVisible(false);
                }


                // Only organizers can see the Dismiss Attendee option.
                if (!me) {

                    contextMenu.findItem(R.id.DismissAttendee).setVisible(false);
                }

                // Will not show "Copy email" in cases where the attendee
                // has no email.
                if (!validEmail) {
                    contextMenu.findItem(R.id.CopyEmail).setVisible(false);
                }

            }

        } else {

            Log2.error("Unable to get participant for the given location.");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Only fetches models and builds the controller; the injected views are not used until
        // onViewCreated.
        super.onCreateView(inflater, container, savedInstanceState);

        meetingController = AttendeeListModel.getInstance();

        roleChecker = ParticipantModel.getInstance();

        attendeeAdapter = new AttendeeListController2();
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.attendeelist, container, false);

        return v;
    }


    @Override
    public boolean onTouch(View view, MotionEvent event) {

        // Returning true consumes every touch on the list header, so it does not reach the views
        // beneath it.
        return true;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // RoboFragment fills the @InjectView fields in super.onViewCreated, so listHeader and
        // sendInviteButton must not be used before this call.
        super.onViewCreated(view, savedInstanceState);

        listHeader.setOnTouchListener(this);

        /* Assign the invite listener */
        sendInviteButton.setOnClickListener(this);

        // Registers for onAudioAvailable; the matching removal happens in onDestroy, not
        // onDestroyView.
        meetingController.addChangeListener(this);


        MeetingStage currentStage = MeetingStage.getCurrentStage();

        /* Hide the invite button unless an organizer is in the meeting */
        if (currentStage == MeetingStage.Hallway ||
                roleChecker.getRole(meetingController.getMyId()) != Participant.Role.eOrganizer) {

            // The button is hidden in the Hallway stage or when the local user's role is not
            // eOrganizer. A later onAudioAvailable(true) makes it visible again regardless of
            // role.
            sendInviteButton.setVisibility(View.GONE);
        }


        final ListView listView = (ListView) view.findViewById(android.R.id.list);

        TextView messageText = (TextView) view.findViewById(R.id.textHeader);
        // The controller fills listView and uses messageText as the list's header text.
        attendeeAdapter.bind(listView, getActivity(), messageText);

        // Without this, long presses on rows would not call onCreateContextMenu.
        registerForContextMenu(listView);
    }


    @Override
    public void onDestroy() {

        super.onDestroy();

        // Null checks cover a fragment destroyed before onCreateView set these fields.
        if (attendeeAdapter != null) {

            attendeeAdapter.refresh();
        }

        if (meetingController != null) {

            meetingController.removeChangeListener(this);
        }
    }


    @Override
    public void onDestroyView() {

        super.onDestroyView();

        // Closes any context menu still open for rows of the view being destroyed.
        getActivity().closeContextMenu();
    }


    /**
     * Listener for the dismiss attendee alert dialog.
     */
    class DismissAttendeeListener implements DialogInterface.OnClickListener {

        /**
         * Both button callbacks read selectedAttendee at click time; buttons other than positive
         * and negative are ignored.
         */
        private DismissAttendeeListener() {
        }

        @SuppressWarnings("synthetic-access")
        @Override
        public void onClick(DialogInterface dialog, int which) {

            switch (which) {

                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.dismiss();
                    break;


                case DialogInterface.BUTTON_POSITIVE:

                    // Confirming Dismiss calls setRole with the selected attendee's id. This
                    // throws if selectedAttendee was cleared before the button was pressed.
                    meetingController.setRole(selectedAttendee.getId());
                    break;
            }
        }
    }


    /**
     * Listener for the make organizer alert dialog.
     */
    class MakeOrganizerListener implements DialogInterface.OnClickListener {

        private MakeOrganizerListener() {
        }

        @SuppressWarnings("synthetic-access")
        @Override
        public void onClick(DialogInterface dialog, int which) {

            switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.dismiss();
                    break;


                case DialogInterface.BUTTON_POSITIVE:
                    // Confirming Make Organizer calls canView with the selected attendee's id.
                    meetingController.canView(selectedAttendee.getId());
                    break;
            }

        }
    }


    /**
     * Listener for the make presenter dialog.
     */
    class MakePresenterListener implements DialogInterface.OnClickListener {

        private MakePresenterListener() {
        }

        @SuppressWarnings("synthetic-access")
        @Override
        public void onClick(DialogInterface dialog, int which) {

            switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.dismiss();
                    break;


                case DialogInterface.BUTTON_POSITIVE:
                    // Confirming Make Presenter calls sendAttendeeCommand with the selected
                    // attendee's id.
                    meetingController.sendAttendeeCommand(selectedAttendee.getId());
                    break;
            }
        }
    }
}
