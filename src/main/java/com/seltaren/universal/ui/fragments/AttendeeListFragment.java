/*
 * Shows the meeting's participants in a sorted list with a count header, and offers dial-out and
 * invite buttons plus a per-participant context menu for mute or unmute, copy email, make
 * presenter, make organizer and dismiss. onCreateView takes a snapshot of ParticipantModel's
 * participants, drops those in eGone, sorts them into a ParticipantAdapter, then registers with
 * AttendeeListModel and MeetingModel. Those models push changes through updateParticipant and
 * updateMeetingInfo, which apply them on the UI thread until onDestroyView unregisters.
 * onCreateContextMenu stores the tapped participant and the mute direction in fields that
 * onContextItemSelected and the confirmation dialog listeners read later, so the menu must be
 * built before any of its items is handled.
 */
package com.seltaren.universal.ui.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.android.gotomeeting.R;
import com.seltaren.universal.helpers.VersionCheck;
import com.seltaren.universal.helpers.preferences.LabsSharedPreferences;
import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.models.AttendeeListModel;
import com.seltaren.universal.models.IAttendeeListModel;
import com.seltaren.universal.models.IMeetingModel;
import com.seltaren.universal.models.IOrganizerModel;
import com.seltaren.universal.models.IVoiceModel;
import com.seltaren.universal.models.MeetingModel;
import com.seltaren.universal.models.Participant;
import com.seltaren.universal.models.ParticipantModel;
import com.seltaren.universal.models.VoiceModel;
import com.seltaren.universal.networking.rest.IMeetingInfo;
import com.seltaren.universal.services.LoggingService;
import com.seltaren.universal.ui.adapters.ParticipantAdapter;
import com.seltaren.universal.ui.helpers.G2MAlertDialogBuilder;
import com.seltaren.universal.ui.helpers.G2MDialogHelper;
import com.seltaren.universal.ui.helpers.InviteByEmail;
import com.seltaren.universal.ui.helpers.LabsFeature;
import com.seltaren.universal.util.ClipboardManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import javax.inject.Inject;

import roboguice.fragment.RoboFragment;

public class AttendeeListFragment extends RoboFragment implements View.OnClickListener, View.OnTouchListener, AdapterView.OnItemClickListener, IAttendeeListModel.IAttendeeInfoUpdatedListener, IMeetingModel.MeetingModelListener {
    /**
     * Tag under which the dial-out dialog is added to the activity's fragment manager.
     */
    private static final String DIALOUT_MAKE_CALL_TAG = "DIALOUT_MAKE_CALL_TAG";
    private LoggingService.LogBuilder _logBuilder = new LoggingService.LogBuilder();
    private View _dialoutButton;
    private TextView _headerText;
    private ListView _participantList;
    private ParticipantAdapter _participantAdapter;
    /**
     * Set each time a context menu is built for a participant. Read when a menu item is chosen and
     * again when a confirmation dialog's button is pressed. Only the Cancel item clears it.
     */
    private Participant _selectedParticipant;
    /**
     * True when the mute item means "mute" and false when it means "unmute". It is written only
     * when the mute item gets a title, so when the item is hidden it keeps the value from an
     * earlier menu.
     */
    private boolean _selectedMute;
    private ImageButton _inviteOthersImageButton;

    /**
     * Injected by RoboGuice and asked only whether organizer promotion is turned off for the
     * meeting.
     */
    @Inject
    IOrganizerModel _organizerModel;

    @Override
    public void onClick(View view) {
        // Both buttons route here by view id; any other view id does nothing.
        switch (view.getId()) {
            case R.id.DialOutButton:
                new DialoutMakeCallFragment().show(getActivity().getFragmentManager(), DIALOUT_MAKE_CALL_TAG);
                break;
            case R.id.AttendeeListInviteButton:
                new InviteByEmail().sendEmail();
                break;
            default:
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View viewRoot = inflater.inflate(R.layout.attendeelist, container, false);

        // Save references for convenience.
        _headerText = (TextView) viewRoot.findViewById(R.id.AttendeeListHeaderText);

        // Do not allow list content to be clicked underneath the header/footer.
        View listHeader = viewRoot.findViewById(R.id.AttendeeListHeaderLayout);
        listHeader.setOnTouchListener(this);

        _dialoutButton = viewRoot.findViewById(R.id.DialOutButton);
        _dialoutButton.setOnClickListener(this);

        // The returned meeting info is not kept here. If a later meeting-info update reports a
        // webinar, updateMeetingInfo hides the dial-out button.
        MeetingModel.getInstance().getMeetingInfo();

        // Dial-out stays visible only if all three hold: the labs flag is on, the version check
        // allows it, and the meeting is not a webinar. For example, labs on and enabled but a
        // webinar gives a hidden button.
        if (!LabsSharedPreferences.isLabsFeatureOn(LabsFeature.DIALOUT)
                || !VersionCheck.getInstance().isDialoutEnabled()
                || MeetingModel.getInstance().isWebinar()) {
            _dialoutButton.setVisibility(View.GONE);
        }

        _inviteOthersImageButton = (ImageButton)viewRoot.findViewById(R.id.AttendeeListInviteButton);
        _inviteOthersImageButton.setOnClickListener(this);

        // hide the invite others button in the hallway or if this is a webinar meeting
        if(G2MApplication.getApplicationState() == G2MApplication.EnumApplicationState.Hallway 
           || MeetingModel.getInstance().isWebinar()) {
            _inviteOthersImageButton.setVisibility(View.GONE);
        }

        // Build the list of participants.
        _participantList = (ListView) viewRoot.findViewById(R.id.AttendeeListParticipantList);
        // This is a one-time copy of the current participants. Departed (eGone) entries are
        // skipped so they never appear, and later arrivals or departures come in through
        // updateParticipant.
        ArrayList<Participant> participants = new ArrayList<Participant>();
        Collection<Participant> meetingParticipants = ParticipantModel.getInstance().getParticipants();

        for (Participant participant : meetingParticipants) {
            Participant.State state = participant.getState();
            if (state != Participant.State.eGone) {
                participants.add(participant);
            }
        }

        // Sorts by Participant's own natural ordering before the adapter is built.
        Collections.sort(participants);

        _participantAdapter = new ParticipantAdapter(getActivity(), participants);
        _participantList.setAdapter(_participantAdapter);
        _participantList.setOnItemClickListener(this);

        // Set up the header text.
        _headerText.setText(String.format(
                getString(R.string.attendee_list_header_string), _participantAdapter.getCount()));

        // Registration happens only after the adapter and header exist, because the callbacks
        // write to both. It is paired with the unregister calls in onDestroyView.
        AttendeeListModel.getInstance().registerListener(this);
        MeetingModel.getInstance().registerListener(this);

        // Register the listView for context menu.
        registerForContextMenu(_participantList);

        return viewRoot;
    }

    @Override
    public void onDestroyView() {
        // Unregistering stops the models from calling back into views that no longer exist once
        // the view is torn down.
        super.onDestroyView();
        AttendeeListModel.getInstance().unregisterListener(this);
        MeetingModel.getInstance().unregisterListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A plain tap opens the same context menu that a long press would.
        if (view.getParent() != null) {
            // Only show the context menu if the current item belongs to a parent.
            getActivity().openContextMenu(view);
        }
    }

    // Consumes all touches on the list header.
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true consumes the touch, so taps on the header never reach list rows scrolled
        // underneath it.
        return true;
    }

    // This gets called when you register a context menu with a view.
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // Only the participant list is registered for a context menu, so menuInfo carries the
        // adapter position of the pressed row.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Participant participant = _participantAdapter.getItem(info.position);

        if (participant == null) {
            Log.error("Unable to get participant for the given location.");
            return;
        }
        _selectedParticipant = participant;
        boolean isMeOrganizer = ParticipantModel.getInstance().getMe().isOrganizer();
        boolean isParticipantOrganizable = _selectedParticipant.canOrganize();
        boolean isParticipantPresentable = _selectedParticipant.canPresent();
        boolean isParticipantOrganizer = ParticipantModel.getInstance().isOrganizer(_selectedParticipant.getId());
        boolean participantIsActive = _selectedParticipant.getState() == Participant.State.eActive;
        boolean participantHasEmail = !TextUtils.isEmpty(_selectedParticipant.getEmail());
        // Disable options if the participant is not active.
        if (!participantIsActive && !(participantHasEmail || participant.isMe())) {
            return;
        } else if (isMeOrganizer || participantHasEmail || participant.isMe()) {
            menu.setHeaderTitle(_selectedParticipant.getName());
            MenuInflater m = getActivity().getMenuInflater();
            m.inflate(R.menu.attendee_options, menu);

            // Display mute/un-mute context menu for organizer or presenter.
            if (VoiceModel.getInstance().getVoiceState() == IVoiceModel.VoiceState.CONNECTED &&
                    _selectedParticipant.getConnectionType() != Participant.ConnectionType.eModeNone &&
                    _selectedParticipant.getConnectionType() != Participant.ConnectionType.eModePstnWaiting) {
                // eUnmuted, or someone else's self-mute, offers "mute" (_selectedMute true).
                // eForced, or the current user's own self-mute, offers "unmute" (false). For
                // example, a self-muted current user sees Unmute, while another self-muted
                // attendee can be force-muted. Any other mute state hides the item.
                if (participant.getMuteState() == Participant.MuteState.eUnmuted || (!participant.isMe() && participant.getMuteState() == Participant.MuteState.eSelf)) {
                    menu.findItem(R.id.MuteUser).setTitle(String.format(getString(R.string.MuteUser), (participant.isMe() ? getString(R.string.attendee_me) : participant.getName())));
                    _selectedMute = true;
                } else if (participant.getMuteState() == Participant.MuteState.eForced || (participant.isMe() && participant.getMuteState() == Participant.MuteState.eSelf)) {
                    menu.findItem(R.id.MuteUser).setTitle(String.format(getString(R.string.UnmuteUser), (participant.isMe() ? getString(R.string.attendee_me) : participant.getName())));
                    _selectedMute = false;
                } else {
                    menu.findItem(R.id.MuteUser).setVisible(false);
                }
            } else {
                menu.findItem(R.id.MuteUser).setVisible(false);
            }

            // Display/hide options based on the current participant.
            if (isMeOrganizer && participantIsActive) {
                if (!isParticipantOrganizable || isParticipantOrganizer) {
                    menu.findItem(R.id.MakeOrganizer).setVisible(false);
                }
                if (!isParticipantPresentable || _selectedParticipant.isPresenter()) {
                    menu.findItem(R.id.MakePresenter).setVisible(false);
                }
            } else {
                // Only show "mute current user" option if organizer prevents current user re-unmute themselves.
                if (!participant.isMe()) {
                    menu.findItem(R.id.MuteUser).setVisible(false);
                } else {
                    if (participant.getMuteState() == Participant.MuteState.eForced) {
                        // When the organizer has force-muted the current user, the item stays
                        // visible but disabled. onContextItemSelected checks isEnabled and shows
                        // an alert in that case.
                        menu.findItem(R.id.MuteUser).setEnabled(false);
                    }
                }
                menu.findItem(R.id.MakeOrganizer).setVisible(false);
                menu.findItem(R.id.MakePresenter).setVisible(false);
                menu.findItem(R.id.DismissAttendee).setVisible(false);
            }

            // Hide "Make Organizer" option if organizer promotion is disabled.
            if (_organizerModel.getOrganizerOptionsInfo().isOrganizerPromotionDisabled()) {
               menu.findItem(R.id.MakeOrganizer).setVisible(false);     
            } 
            
            // Do not allow current user to dismiss self from the attendee list.
            if (participant.isMe()) {
                menu.findItem(R.id.DismissAttendee).setVisible(false);
            }

            // Hide the copy option if the attendee has no email.
            if (!participantHasEmail) {
                menu.findItem(R.id.CopyEmail).setVisible(false);
            }
        }
    }

    // This gets called when you click on an item of your context menu.
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context item selections are passed to fragments, so items outside this menu's group are
        // forwarded to super untouched.
        if (item.getGroupId() == R.id.GroupAttendee) {
		    getActivity().closeContextMenu();
            // The selection is null after Cancel, so the item is handed to super instead of acting
            // on nobody.
            if (_selectedParticipant == null) {
                return super.onContextItemSelected(item);
            }
            boolean bDialogDisplayed = false;
            AlertDialog.Builder builder = null;
            switch (item.getItemId()) {
                case R.id.CopyEmail:
                     ClipboardManager cbm = new ClipboardManager(getActivity());
                    cbm.copyToClipboard(getString(R.string.copy_email), _selectedParticipant.getEmail());
                    Toast.makeText(getActivity(), R.string.EmailCopied, Toast.LENGTH_SHORT).show();
                    return true;

                case R.id.MuteUser: {
                    if(item.isEnabled()) {
						// The current user who is not force-muted toggles their own local mute. In
						// every other case each non-zero connection id gets its own forceMute. For
						// example, VoIP id 7 with PSTN id 0 makes one call. The current user is
						// also muted locally.
						if ((_selectedParticipant.getMuteState() != Participant.MuteState.eForced) && (_selectedParticipant.isMe())) {
							// User wants to mute or unmute self.
							VoiceModel.getInstance().mute(_selectedMute);
						} else {
							// Force mute or un-mute the selected participant's connections.
							if (_selectedParticipant.getVoipConnectionId() != 0) {
								VoiceModel.getInstance().forceMute(_selectedMute, _selectedParticipant.getVoipConnectionId());
							}

							if (_selectedParticipant.getPstnConnectionId() != 0) {
								VoiceModel.getInstance().forceMute(_selectedMute, _selectedParticipant.getPstnConnectionId());
							}
							
							if (_selectedParticipant.isMe()) {
								VoiceModel.getInstance().mute(_selectedMute);
							}
						}     
						// The mute action sends no dialog, so it returns here without reaching the
						// dialog code below.
						return true;
                    } else {
                        // current muted state is ineligible to be un-muted, display alert
                        builder = G2MAlertDialogBuilder.alertDialog(getActivity(),
                                G2MAlertDialogBuilder.DIALOG_OKAYBUTTON, null, R.string.Unmute_Not_Possible_Title, R.string.Unmute_Not_Possible);
                    }
                    break;
                }

                case R.id.MakePresenter: {
                    int buttonTextId;
                    // The title defaults to the generic confirmation. Only the web-viewer branch
                    // replaces it.
                    int titleId = R.string.are_you_sure;
                    String dialogMessageFormat;
                    
                    // Web-viewer endpoints get their own button text, title and message, asking
                    // them to switch rather than promoting them directly.
                    if (_selectedParticipant.getEndpointType() == Participant.EndpointType.eWebViewer) {
                    	buttonTextId = R.string.ask_to_switch;
                    	titleId = R.string.make_presenter;
                    	dialogMessageFormat = getString(R.string.make_webviewer_presenter_dialog_msg);
                    } else {
                    	buttonTextId = R.string.make_presenter_button;
                    	dialogMessageFormat = getString(R.string.make_presenter_dialog_msg);
                    }
                    // The chosen message format is filled with the participant's name. The
                    // positive button hands off to MakePresenterDialogListener.
                    builder = G2MAlertDialogBuilder.customButtonDialog(getActivity(),
                            G2MAlertDialogBuilder.DIALOG_CANCELBUTTON, buttonTextId, new MakePresenterDialogListener(),
                            titleId, String.format(dialogMessageFormat, _selectedParticipant.getName()));
                    break;
                }

                case R.id.MakeOrganizer: {
                    builder = G2MAlertDialogBuilder.customButtonDialog(getActivity(),
                            G2MAlertDialogBuilder.DIALOG_CANCELBUTTON, R.string.make_organizer_button, new MakeOrganizerDialogListener(),
                            R.string.are_you_sure,
                            String.format(getString(R.string.make_organizer_dialog_msg), _selectedParticipant.getName()));
                    break;
                }

                case R.id.DismissAttendee: {
                    builder = G2MAlertDialogBuilder.customButtonDialog(getActivity(),
                            G2MAlertDialogBuilder.DIALOG_CANCELBUTTON, R.string.dismiss_attendee_button, new DismissAttendeeDialogListener(),
                            R.string.are_you_sure,
                            String.format(getString(R.string.dismiss_attendee_dialog_msg), _selectedParticipant.getName()));
                    break;
                }

                case R.id.Cancel: {
                    // Clearing the selection means a later selection without a new menu falls
                    // through to super.
                    _selectedParticipant = null;
                    return true;
                }

                default:
                    return super.onContextItemSelected(item);
            }
            // Any case that reaches here has set a builder. The dialog is shown through
            // G2MDialogHelper and true is returned; super is consulted only if the builder came
            // back null.
            if (builder != null) {
                G2MDialogHelper.getInstance().showDialog(builder.create(), getActivity());
                bDialogDisplayed = true;
            } else {
                bDialogDisplayed = super.onContextItemSelected(item);
            }

            return bDialogDisplayed;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Listener callbacks this screen does not react to. They stay empty to satisfy the interfaces.
     */
    @Override
    public void updateOrganizer(String organizerName) {
    }

    @Override
    public void updatePresenter(String presenterName) {
    }

    @Override
    public void updateMeetingTitle(String meetingTitle) {
    }  
      
    @Override
    public void updateParticipantCanViewAttendeeList(int participantId, boolean canViewAttendeeList) {
    }
    
    @Override
    public void updateParticipant(Participant participant) {
        // Checked before posting and again inside the runnable, since the fragment can be detached
        // between the callback and the UI thread running the work.
        if (isAdded()) {
            final Participant participantFinal = participant;
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (!isAdded()) {
                        return;
                    }

                    // eGone removes the row and eUninitialized is ignored. Any other state inserts
                    // or refreshes the row, and the header count is recomputed after each update.
                    Participant.State state = participantFinal.getState();

                    if (state == Participant.State.eGone) {
                        _participantAdapter.remove(participantFinal);
                     } else if (state != Participant.State.eUninitialized) {
                        _participantAdapter.addOrUpdate(participantFinal);
                     }

                    _headerText.setText(String.format(
                            getString(R.string.attendee_list_header_string), _participantAdapter.getCount()));
                }
            });
        }
    }

    @Override
    public void onUserNameChanged(final String username) {
    }

    @Override
    public void onUserEmailChanged(final String email) {
    }

    @Override
    public void onMeetingIdChanged(String uniqueMeetingId) {
    }

    @Override
    public void updateMeetingInfo(IMeetingInfo meetingInfo) {
        // Updates that arrive with no activity or no meeting info are dropped. This path only ever
        // hides the dial-out button and never shows it again.
        if (getActivity() != null && meetingInfo != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (MeetingModel.getInstance().isWebinar()) {
                        _dialoutButton.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Reads _selectedParticipant when the button is pressed, not when the dialog was built. The
     * positive button asks AttendeeListModel to make that participant presenter, and the negative
     * button just closes the dialog.
     */
    private class MakePresenterDialogListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    AttendeeListModel.getInstance().makePresenter(_selectedParticipant.getId());
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.dismiss();
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Works like the presenter listener, but the positive button promotes the selected participant
     * to organizer.
     */
    private class MakeOrganizerDialogListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    AttendeeListModel.getInstance().promoteToOrganizer(_selectedParticipant.getId());
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.dismiss();
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * The positive button removes the selected participant from the meeting through
     * AttendeeListModel. The negative button only closes the dialog.
     */
    private class DismissAttendeeDialogListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                	AttendeeListModel.getInstance().dismissAttendee(_selectedParticipant.getId());
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.dismiss();
                    break;

                default:
                    break;
            }
        }
    }
}
