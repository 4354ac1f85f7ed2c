/*
 * Drives the join-meeting form, with meeting id, name and email fields, a join button and a
 * free-trial link, and turns its input into a join request and error dialogs. onViewCreated wires
 * the field listeners, fills the fields from the stored meeting details and registers with the
 * layout, the meeting-info model and, on tablets, the help bubble. Each text change revalidates
 * the meeting id and name, which toggles the join button. joinMeeting registers this fragment with
 * sessionManager, strips dashes from the id and maps a failed JoinResult to a dialog. Later
 * session callbacks deregister it and either show a failure dialog or continue the join.
 */
package com.seltaren.android.presentation.presession;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.android.gotomeeting.R;
import com.seltaren.android.presentation.util.ClearableEditText;
import com.seltaren.android.presentation.util.MeetingIdEditText;
import com.google.inject.Inject;

import roboguice.fragment.RoboFragment;
import roboguice.inject.ContextSingleton;
import roboguice.inject.InjectView;

import unnamed.AppEnvironment;
import unnamed.DialogFactory;
import unnamed.DialogHelper;
import unnamed.DialogHelper2;
import unnamed.FocusNavigator;
import unnamed.JoinMeetingController;
import unnamed.Log2;
import unnamed.MeetingInfoModel;
import unnamed.MeetingInfoModelImpl;
import unnamed.NetworkInformation;
import unnamed.SessionControl;

/**
 * Meeting join panel
 */

@ContextSingleton
public class JoinMeetingFragment extends RoboFragment 
		implements 
			TextWatcher, View.OnClickListener, View.OnFocusChangeListener, View.OnKeyListener, 
			TextView.OnEditorActionListener, HelpBubbleFragment.BubbleListener, PreSessionLayout.LayoutListener, 
			MeetingInfoModel.MeetingInfoListener, SessionControl.SessionVolumeListener {

	@InjectView(R.id.JoinMeetingId) private MeetingIdEditText meetingIdField;
	@InjectView(R.id.JoinMeetingName) private ClearableEditText nameField = null;
	@InjectView(R.id.JoinMeetingEmail) private ClearableEditText emailField = null;
	@InjectView(R.id.JoinMeetingButton) private Button joinButton = null;
	@InjectView(R.id.JoinMeetingLayout) private PreSessionLayout layout;
	@InjectView(R.id.JoinMeetingFreeTrialButton) private Button freeTrialButton;
	@InjectView(R.id.JoinMeetingIdClearButton) private Button meetingIdClearButton;
	@InjectView(R.id.JoinMeetingNameClearButton) private Button nameClearButton;
	@InjectView(R.id.JoinMeetingEmailClearButton) private Button emailClearButton;
	
	@Inject private FocusNavigator inputHelper;
	@Inject private JoinMeetingController joinService;
	@Inject private Activity activity;
	@Inject private SessionControl sessionManager;
	@Inject private Context context;
	
	/**
	 * True while the layout is slid up for the help bubble, so show and hide only slide the layout
	 * when the state actually changes; the same object is used as the monitor in showHelpBubble,
	 * hideHelpBubble and resetHelpBubble.
	 */
	private Boolean helpBubbleShown = false;
	/**
	 * Set on entry to joinMeeting and cleared at its end, so it only turns away calls that arrive
	 * while a joinMeeting call is still running.
	 */
	private boolean joining = false;

	/**
	 * Every edit in any of the three fields lands here, because onViewCreated adds this fragment
	 * as their TextWatcher.
	 */
	public void afterTextChanged(Editable s) {
		updateJoinButton();
	}
	
	private void showErrorDialog(int titleId, int messageId) {
        AlertDialog.Builder adb = DialogFactory.createDialog(getActivity(), 3, null, titleId, messageId);
        DialogHelper2.getInstance().showDialog(adb, getActivity());
	}
	
	/**
	 * Only the meeting id and name are validated; the email never affects whether the button is
	 * enabled. When they are valid, the email field's IME action becomes GO, so its keyboard
	 * action reaches joinMeeting through onEditorAction. Otherwise it becomes NEXT and moves focus
	 * instead.
	 */
	private void updateJoinButton() {		
		if(joinService.isValidCredentials(meetingIdField.getText().toString(), nameField.getText().toString())) {
			emailField.setImeOptions(EditorInfo.IME_ACTION_GO);
			DialogHelper.enableButton(joinButton);
		}
		else {
			emailField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
			DialogHelper.disableButton(joinButton);
		}
	}
	
	@Override
	public void onCloseBubble() {
	}
	
	/**
	 * Dismisses the progress dialog and deregisters before looking at the code, so each
	 * registration is answered by one callback. Codes 0, 2, 3 and 20 share a title and differ in
	 * the message, code 1 returns with no dialog, code 6 asks whether to start anyway, and unknown
	 * codes are only logged.
	 */
	public void onStartMeetingUpdated(int msgCode) {		
		DialogHelper.dismissCurrentDialog();

		sessionManager.removeListener(this);

		String title;
		String message;
		
		switch (msgCode)
		{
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
			title = getString(R.string.Unable_to_start_meeting);
			message = getString(R.string.Meeting_expired); 
			break;
		case 6:
		{
			// EndStartMeetingListener handles both buttons; its positive branch registers this
			// fragment again, because it was removed above.
			AlertDialog.Builder endStartDialog = new AlertDialog.Builder(getActivity());
			EndStartMeetingListener clickListener = new EndStartMeetingListener();
			
			endStartDialog.setIcon(0);
			endStartDialog.setIcon(android.R.drawable.ic_dialog_alert);
			endStartDialog.setTitle(R.string.Start_Session)
				.setMessage(getString(R.string.Start_session_end_other_sessions))
				.setPositiveButton(R.string.Start_Button, clickListener)
				.setNegativeButton(R.string.Cancel_Button, clickListener);
	
			DialogHelper2.getInstance().showDialog(endStartDialog, getActivity());
	
			return;
		}
		case 20:
			title = getString(R.string.Unable_to_start_meeting);
			message = getString(R.string.Webinar_Already_Running_On_Account);
			break;
		default:
			Log2.error("JoinMeetingFragment.onStartMeetingUpdated(): Received unknown response code");
			return;
		}

		// Reached only from cases 0, 2, 3 and 20, which set both title and message.
		AlertDialog.Builder adb = DialogFactory.createDialog(getActivity(), 5, null, title, message);
		DialogHelper2.getInstance().showDialog(adb, getActivity());

		return;
	}
	
	/**
	 * The same listener goes on the layout, the three fields and the join button; the free-trial
	 * and clear buttons do not get it.
	 */
	public void setTouchListener(View.OnTouchListener listener) {
		layout.setOnTouchListener(listener);
		meetingIdField.setOnTouchListener(listener);
		emailField.setOnTouchListener(listener);
		nameField.setOnTouchListener(listener);	
		joinButton.setOnTouchListener(listener);
	}

	public void onSessionInfoChanged(String message) {
	}

	/**
	 * The button stays disabled until the next text change or a refreshJoinState call revalidates
	 * the fields.
	 */
	public void onHelpTextClicked() {
		disableJoinButton();
	}
	
	/**
	 * Status 1 continues the join for the current session with the dashless meeting id. Any other
	 * status dismisses the progress dialog and shows a join-failed dialog.
	 */
	public void onEndMeetingUpdated(int endMeetingStatus) {
		sessionManager.removeListener(this);
		
		switch (endMeetingStatus) {
		case 1:
			// Dashes and surrounding spaces are removed, for example " 123-456-789 " becomes
			// "123456789", the same normalization as joinMeeting.
			String meetingId = meetingIdField.getText().toString().replaceAll("-", "").trim();
			joinService.joinFromUrl(sessionManager.getSession(), meetingId);
			break;
		default:
			sessionManager.removeListener(this);
			DialogHelper.dismissCurrentDialog();
			AlertDialog.Builder adb2 = DialogFactory.createDialog(getActivity(), 5, null, R.string.End_Meeting_Error_Title, R.string.Join_Failed_Message);
	        DialogHelper2.getInstance().showDialog(adb2, getActivity());
	        break;
		}
	}

	public void onMeetingError(String message) {
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	/*
 	* Save off the field values when we are paused.
 	*/
 	public void saveFieldValues() {
		// Strip the '-'s out of the meeting id before storing it off. We don't want them to be a
		// part of the meeting id. We just show '-'s between parts of the meeting id.
		String meetingId = meetingIdField.getText().toString().replaceAll("-", "");
		
		String name = nameField.getText().toString();
		String email  = emailField.getText().toString();
		
		joinService.storeMeetingDetails(meetingId.trim(), name.trim(), email.trim(), "");
 	}

	@Override
	public void onNameReceived(final String name) {
		if(name != null) {
	 		activity.runOnUiThread(new Runnable() {
	 			public void run() {
	 				nameField.setText(name.trim());
	 			}
	 		});
 		}
	}
	
	/**
	 * Called by the layout once it settles, which slides the bubble back down.
	 */
	public void onLayoutSettled() {
		hideHelpBubble();
	}

	@Override
	public void onEmailReceived(final String email) {
		if(email != null) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					emailField.setText(email.trim());
				}
			});
		}
	}
	
	/**
	 * Called when an EditText gains focus; moving between fields slides the layout up only once.
	 */
	public void showHelpBubble() {
	    synchronized (helpBubbleShown)  {
		    if(!helpBubbleShown) {
		        layout.slideUp();
		        helpBubbleShown = true; 
		    }
	    }
	}

	@Override
	public void onMeetingIdReceived(final String meetingId) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (meetingId != null) {
					meetingIdField.setText(meetingId.trim());
				}
			}
		});
	}

	public void hideHelpBubble() {
	    synchronized (helpBubbleShown) {
		    if(helpBubbleShown) {
		        layout.slideDown();
		        helpBubbleShown = false; 
		    }
	    }
	}
	
	/**
	 * Unlike hideHelpBubble, this resets the layout whatever the flag says. onResume calls it, so
	 * each resume starts with the flag cleared.
	 */
	public void resetHelpBubble() {
		synchronized (helpBubbleShown) {
			layout.reset();
			helpBubbleShown = false;
		}
	}
	
	/**
	 * The progress dialog appears before joinMeeting3 runs. On any result other than OK it is
	 * dismissed here and a dialog matching the result is shown. On OK it is left up, and this
	 * fragment stays registered with sessionManager so its session callbacks can take over.
	 */
	public void joinMeeting() {
		// Only allow this to get called once at a time
		if (!joining) {
			joining = true;
			sessionManager.addListener(this);
			
			DialogHelper.hideKeyboard(activity);
			DialogHelper.showProgressDialog(context, context.getString(R.string.Joining_Session_Progress), null);
			
			// Trimmed values are written back into the fields so the screen shows exactly what is
			// sent; each setText also revalidates the join button.
			String name = nameField.getText().toString().trim();
			String email  = emailField.getText().toString().trim();
			nameField.setText(name);
			emailField.setText(email);
			
			// Strip the '-'s out of the meeting id before storing it off. We don't want them to be a
			// part of the meeting id. We just show '-'s between parts of the meeting id. 
			String meetingId = meetingIdField.getText().toString().replaceAll("-", "").trim();
			
			JoinMeetingController.JoinResult result = joinService.joinMeeting3(meetingId, name, email);
			if(result != JoinMeetingController.JoinResult.OK) {				
				DialogHelper.dismissCurrentDialog();
				switch(result) {
				case ERROR_NO_SUCH_MEETING:
					showErrorDialog(R.string.Unable_To_Join_Session_Title, R.string.No_Such_Meeting_Message);
					break;
				case ERROR_WEBBINAR_PANELIST_ORGANIZER_NOT_SUPPORTED:
					showErrorDialog(R.string.Unable_To_Join_Webinar_Title, R.string.Panelist_Organizer_Not_Supported_Error_Message);
					break;
				case ERROR_NAME_NOT_PRESENT:
					// Focus is requested first so that the delayed showSoftInput call targets the
					// focused name field.
					nameField.requestFocus();
					// Show the keyboard for the name field after a short delay
					nameField.postDelayed(new Runnable() {
						public void run() {
							InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.showSoftInput(nameField, 0);
						}
					}, 200);
					break;
				case NO_INTERNET_CONNECTIVITY:
					AlertDialog.Builder adb2 = DialogFactory.createDialog(getActivity(), 5, null, R.string.Unable_To_Join_Session_Title, R.string.Lost_Connection);
			        DialogHelper2.getInstance().showDialog(adb2, getActivity());
			        break;
				case ERROR_EMAIL_INVALID_DOMAIN:
					showErrorDialog(R.string.Provide_Valid_Email_Title, R.string.Email_Message3);
					break;
				case ERROR_EMAIL_ILLEGAL_CHARS:
					showErrorDialog(R.string.Provide_Valid_Email_Title, R.string.Email_Message2);
					break;
				case ERROR_EMAIL_ILLEGAL_FORMAT:
					showErrorDialog(R.string.Provide_Valid_Email_Title, R.string.Email_Message1);
					break;
				// Any other non-OK result only removes the progress dialog and shows nothing
				// further.
				default:
					break;
				}
			}
	
			joining = false;
		}
	}
	
	/**
	 * Public hook for other code to revalidate after changing the fields or button from outside
	 * the TextWatcher path.
	 */
	public void refreshJoinState() {
		//Trigger a validation of entered fields
		updateJoinButton();
	}

	public void disableJoinButton() {
		DialogHelper.disableButton(joinButton);
	}
	
	/**
	 * Handles the dialog from code 6. Cancel only closes it. Start first checks isAudioConnected;
	 * if that passes, it shows progress, registers this fragment again and calls joinFromUrl with
	 * just the dashless id. Otherwise it shows the lost-connection dialog.
	 */
	public class EndStartMeetingListener implements
			android.content.DialogInterface.OnClickListener {

		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:
					dialog.cancel();
					break;
				case DialogInterface.BUTTON_POSITIVE:
					//Dismiss current dialog
					dialog.dismiss();
					
					if (NetworkInformation.getInstance().isAudioConnected()) {
						String meetingId = meetingIdField.getText().toString().replaceAll("-", "").trim();
						DialogHelper.showProgressDialog(activity, getString(R.string.Start_Meeting_ProgressDialogMessage), null);
						
						sessionManager.addListener(JoinMeetingFragment.this);
						joinService.joinFromUrl (meetingId);
					}
					else {
						// Show declining connectivity dialog
					    AlertDialog.Builder adb2 = DialogFactory.createDialog(getActivity(), 5, null, R.string.Unable_To_Join_Session_Title, R.string.Lost_Connection);
				        DialogHelper2.getInstance().showDialog(adb2, getActivity());
					}
					
					break;
				default:
					Log2.log(30, "End & Start Meeting Dialog - Invalid Option onClick()");
					break;
			}
		}

	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.JoinMeetingButton:
				// joinMode is set to Normal so that a join started by the button is not treated as
				// a URL join or rejoin.
				G2MApplication.joinMode = G2MApplication.JoinMode.Normal;
				joinMeeting();
				break;
			case R.id.JoinMeetingFreeTrialButton:
				// Opens the sign-up URL string resource through an ACTION_VIEW intent.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.Sign_Up_URL))));
				break;
			default:
				Log2.info("Invalid case reached in JoinMeetingFragment::onClick");
				break;
		}

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The @InjectView fields are filled by RoboGuice only after the view exists, so they are
		// used from onViewCreated onward, not here.
		View v = inflater.inflate(R.layout.joinmeeting, container, false);
		
		return v;
	}
	
	/**
	 * Removes the model listener and, on tablets only, the help-bubble listener, mirroring the
	 * registrations in onViewCreated.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(activity != null) {
			MeetingInfoModelImpl.getInstance().removeListener(this);
			
			if(AppEnvironment.getInstance().isTablet()) {
				HelpBubbleFragment.removeListener(this);
			}
			
			Log2.debug("JoinMeetingfragment.onDestroy() called");
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
    	// Session callbacks read the fields and show dialogs, so the registration ends together
    	// with the view.
    	sessionManager.removeListener(this);
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = true;
		
		//The field must have focus and the event must be one of
		//the following for this handler to kick in
		if(v.hasFocus() && (event == null || event.getAction() == KeyEvent.ACTION_DOWN)) {		
			switch(actionId) {
				case EditorInfo.IME_ACTION_NEXT:
					inputHelper.moveFocusToNext(v);
					break;
				case EditorInfo.IME_ACTION_GO:
					joinMeeting();
					break;
				default:
					Log2.info("Unhandled case in JoinMeetingFragment::onEditorAction");
					handled = false;
					break;
			}
		}
		//If an invalid event or field occurs, then we did not handle it 
		else {
			handled = false; 
		}
		
		return handled;
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		
		//Make sure the view that has changed is an edit text
		if(v instanceof EditText) {
			
			if(hasFocus) {
				//Show the help Bubble
				showHelpBubble();
			}
		}
	}
		
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean handled = true;
		
		switch(keyCode) {
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_DOWN:
				//Do nothing here.
				break;
			case KeyEvent.KEYCODE_ENTER:
				
				//If the key is not being released then bail
				if(event.getAction() != KeyEvent.ACTION_UP) {
					handled = false;
				}
				else {
					//If the email field has focus and the button is enabled
					//we go to the button, otherwise on to the next field
					if((emailField.hasFocus() == true) && joinButton.isEnabled()) {
						//Request focus
						joinButton.setFocusableInTouchMode(true);
						v = joinButton;
						v.requestFocus();
					}
					else {
						inputHelper.moveFocusToNext(v);
					}
				}
				
				break;
			default:
				handled = false;
				break;
		}
		
		return handled;
	}
	
	@Override
	public void onPause() {
		super.onPause();
        
        // Saving here lets onViewCreated restore the fields from the model next time. Resetting
        // joinMode stops a pending ViaURL or ReJoin mode from starting a join again on the next
        // onResume.
        saveFieldValues();
        G2MApplication.joinMode = G2MApplication.JoinMode.Normal;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		//Remove the soft keyboard
		DialogHelper.hideKeyboard(activity);
		
		resetHelpBubble();
		
		Intent i = getActivity().getIntent();
		// An int extra stored under the ACTION_VIEW key and equal to 18 starts one join. Setting
		// the extra to -1 and putting the intent back keeps later resumes from joining again.
		// Without that extra, joinMode ViaURL or ReJoin also starts a join.
		if (i != null && i.getIntExtra(Intent.ACTION_VIEW, -1) == 18) {
			joinMeeting();
			
			i.putExtra(Intent.ACTION_VIEW, -1);
			getActivity().setIntent(i);
		}
		else if(G2MApplication.joinMode == G2MApplication.JoinMode.ViaURL || G2MApplication.joinMode == G2MApplication.JoinMode.ReJoin) {
			joinMeeting();
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// onViewCreated already added this listener, so it is removed first to avoid a second
		// registration.
		layout.removeListener(this);
		layout.addListener(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		layout.removeListener(this);
	}
	
	/**
	 * Fires only when the edit starts at index 10 and leaves 11 characters, meaning the 11th
	 * character was just appended; focus then moves to the name field. Pasting a full 11-character
	 * id changes text from index 0, so it does not trigger.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		//If we are in the meeting id field and it has the auto text
		//and we have added text to the end of it, then move the focus
		if(meetingIdField.hasFocus() && (meetingIdField.getText().toString().length() == 11) && (start == 10)) {
			inputHelper.moveFocusToNext(meetingIdField);
		}
	}

	
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// The controller is registered before any field can trigger validation or a join through
		// it.
		joinService.register();
		
		// The 'Meeting ID' field
		meetingIdField.setOnFocusChangeListener(this);
		meetingIdField.setOnEditorActionListener(this);
		meetingIdField.addTextChangedListener(this);
		meetingIdField.setClearButton(meetingIdClearButton);
		meetingIdField.setOnKeyListener(this);
		
		//The 'Your Name' field
		nameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		nameField.setOnFocusChangeListener(this);
		nameField.setOnEditorActionListener(this);
		nameField.addTextChangedListener(this);
		nameField.setClearButton(nameClearButton);
		nameField.setOnKeyListener(this);
		
		//The 'Email Address' field
		emailField.setOnFocusChangeListener(this);
		emailField.setOnEditorActionListener(this);
		emailField.addTextChangedListener(this);
		emailField.setClearButton(emailClearButton);
		emailField.setOnKeyListener(this);
		
		//Set default for join button
		joinButton.setOnClickListener(this);
		// The button starts disabled; the setText calls below revalidate it against the restored
		// values.
		DialogHelper.disableButton(joinButton);
		
		//NOTE: The inputHelper is for moving focus
		inputHelper.addView(meetingIdField);
		inputHelper.addView(nameField);
		inputHelper.addView(emailField);
		
		// Restore the stored meeting details
		MeetingInfoModel meetingInfo = MeetingInfoModelImpl.getInstance();
		// These setText calls run the listeners added above, so the join button and the id's focus
		// jump react to the restored details.
		meetingIdField.setText(meetingInfo.getMeetingId());
		nameField.setText(meetingInfo.getName());
		emailField.setText(meetingInfo.getEmail());
		
		//Listen for layout changes
		layout.addListener(this);
		
		//Listen for model changes
		MeetingInfoModelImpl.getInstance().addListener(this);
		
		if(AppEnvironment.getInstance().isTablet()) {
			HelpBubbleFragment.addListener(this);
		}
				
		//Handle free trial links
		freeTrialButton.setOnClickListener(this);
		
		// The free-trial section is hidden when the display name equals "CN" or the session is
		// already logged in.
		if(NetworkInformation.getInstance().getDisplayName().equals("CN") || sessionManager.isLoggedIn()) {
			view.findViewById(R.id.JoinMeetingFreeTrialLayout).setVisibility(View.GONE);
		}
	}
}
