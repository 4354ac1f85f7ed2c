/*
 * Drives a screen that schedules a new meeting or edits an existing one, collecting a subject, a
 * date, start and end times, a recurring flag and an audio mode with its phone numbers or custom
 * text. onCreateView only binds views, while onResume rebuilds every field from defaults or from
 * the item passed to edit(). Pressing the schedule button reads the fields, turns the date and
 * times into offset-stamped strings and hands them to MeetingService. The service's response
 * listeners then either close the screen or show an error dialog on the UI thread. While a request
 * is outstanding the whole view is dimmed and a progress bar shows, and hideProgressCircle undoes
 * both.
 */
package com.seltaren.universal.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.android.gotomeeting.R;
import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.models.IOrganizerModel;
import com.seltaren.universal.networking.rest.IAudioInfo;
import com.seltaren.universal.networking.rest.IMeetingInfo;
import com.seltaren.universal.networking.rest.meeting.IOrganizerSettingsInfo;
import com.seltaren.universal.networking.rest.meeting.MeetingInfoHelper;
import com.seltaren.universal.networking.rest.meeting.audio.AudioInfoDataAdapter;
import com.seltaren.universal.networking.rest.meeting.audio.PhoneNumber;
import com.seltaren.universal.services.IServiceResponseListener;
import com.seltaren.universal.services.MeetingService;
import com.seltaren.universal.ui.helpers.G2MAlertDialogBuilder;
import com.seltaren.universal.ui.helpers.G2MDialogHelper;
import com.seltaren.universal.ui.helpers.InviteByEmail;
import com.seltaren.universal.ui.helpers.MyMeetingsItem;
import com.seltaren.universal.util.NetworkInformation;
import com.google.inject.Inject;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.fragment.RoboFragment;

/**
 * This class is its own listener for clicks, the recurring checkbox, the date dialog and the audio
 * spinner. Each callback switches on the view id, so any new view wired to this object needs its
 * id added to the matching switch.
 */
public class ScheduleMeetingFragment extends RoboFragment implements View.OnClickListener,
																	 CompoundButton.OnCheckedChangeListener,
																	 DatePickerDialog.OnDateSetListener,
																	 AdapterView.OnItemSelectedListener {
	// Constants

	private enum AudioType {
		/**
		 * Each label is read from the application's string resources when the enum class is first
		 * initialized. Labels therefore keep the locale in effect at that moment.
		 */
		VOIP (G2MApplication.getApplication().getString(R.string.Schedule_Meeting_Audio_Mode_VoIP)),
		PSTN (G2MApplication.getApplication().getString(R.string.Schedule_Meeting_Audio_Mode_PSTN)),
		BOTH (G2MApplication.getApplication().getString(R.string.Schedule_Meeting_Audio_Mode_Both)),
		CUSTOM (G2MApplication.getApplication().getString(R.string.Schedule_Meeting_Audio_Mode_Custom));

		private String _displayString;

		private AudioType (String displayString) {
			_displayString = displayString;
		}

		/**
		 * Maps each mode to the key that is sent to MeetingService and that setupAudioType
		 * compares with an existing meeting's audio type. The switch covers all four constants, so
		 * the final return is there only to satisfy the compiler.
		 */
		private String getResourceString() {
			switch (this) {
				case VOIP:
					return "voip";
				case PSTN:
					return "pstn";
				case BOTH:
					return "voipAndPstn";
				case CUSTOM:
					return "private";
			}
			return "";
		}

		/**
		 * ArrayAdapter renders each spinner row with toString, which is why this returns the
		 * localized label instead of the constant name.
		 */
		@Override
		public String toString() {
			return _displayString;
		}
	}

	// Private Variables

	private TextView _titleTextView;

	private EditText _subjectEditText;

	private TextView _dateTitle;
	private TextView _startTimeTitle;
	private TextView _endTimeTitle;

	private TextView _dateDropDown;
	private TextView _startTimeDropDown;
	private TextView _endTimeDropDown;

	private CheckBox _recurringCheckbox;

	private Spinner _audioSpinner;

	private TextView _voipHintTextView;
	private TextView _pstnChooseCountriesClickableTextView;
    private EditText _customAudioEditText;

	private Button _scheduleMeetingButton;
	private Button _cancelButton;

	private DatePickerDialog _datePickerDialog;
	private TimePickerDialog _startTimePickerDialog;
	private TimePickerDialog _endTimePickerDialog;
	
	/**
	 * This is null for a new meeting. When edit() sets it, onResume prefills the form from it and
	 * the schedule button calls updateMeeting instead of scheduleMeeting.
	 */
	private MyMeetingsItem _myMeetingsItem;

	/**
	 * The same two formats both write the drop-down texts and parse them back in onClick and
	 * StartTimeSetListener. Text written with one format cannot be parsed with another.
	 */
	private DateFormat _dateFormat;
	private DateFormat _timeFormat;
	
	/**
	 * Holds every number the organizer may offer, each with its own selected flag.
	 * preparePhoneNumbers splits the selected entries into the two country-code lists below.
	 */
	private List<PhoneNumber> _phoneNumbers;
	private List<String> _tollNumbers;
	private List<String> _tollFreeNumbers;
	
	private View _rootView;
	
	private ProgressBar _progressBar;
	
	/**
	 * Injected when the fragment is created. It supplies the organizer settings and is the only
	 * thing that closes this screen.
	 */
	@Inject
	private IOrganizerModel _organizerModel;

	// Public Methods

	public void edit(final MyMeetingsItem subject){
		// Only stores the item. The form is filled from it on the next onResume, and the schedule
		// button reads it at press time to choose update over schedule.
		_myMeetingsItem = subject;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// A recurring meeting is sent with null start and end, so checking the box disables the
		// date and time fields and their titles. Unchecking the box re-enables them.
		switch (buttonView.getId()) {
		case R.id.ScheduleMeetingRecurringCheckBox:
			_dateTitle.setEnabled(!isChecked);
			_dateDropDown.setEnabled(!isChecked);
			_startTimeTitle.setEnabled(!isChecked);
			_startTimeDropDown.setEnabled(!isChecked);
			_endTimeTitle.setEnabled(!isChecked);
			_endTimeDropDown.setEnabled(!isChecked);
			break;
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ScheduleMeetingDateDropdown:
			_datePickerDialog.show();
			break;
		case R.id.ScheduleMeetingStartTimeDropdown:
			_startTimePickerDialog.show();
			break;
		case R.id.ScheduleMeetingEndTimeDropdown:
			_endTimePickerDialog.show();
			break;
		case R.id.ScheduleMeetingPSTNChooseCountriesClickableTextView:
			// this TextView only launches another modal
			// when the user selects PSTN mode
			EditPhoneNumbersDialogFragment editPhoneNumberDialog = new EditPhoneNumbersDialogFragment();
			// Passes the same list object that preparePhoneNumbers later scans for selected flags.
			editPhoneNumberDialog.show(getFragmentManager(), _phoneNumbers);
			break;
		case R.id.ScheduleMeetingScheduleButton:
			// With no network, nothing is sent and the progress circle is not shown; the user only
			// sees an OK dialog.
			if (!NetworkInformation.getInstance().isNetworkAvailable()) {
				AlertDialog.Builder ad = G2MAlertDialogBuilder.alertDialog(getActivity(),
																		   G2MAlertDialogBuilder.DIALOG_OKAYBUTTON,
																		   null,
																		   R.string.Lost_Connection_Title,
																		   R.string.Lost_Connection);
				G2MDialogHelper.getInstance().showDialog(ad.create(), getActivity());
			} else {
				String subject = _subjectEditText.getText().toString();
				// fall back to the default subject
				if (subject == null || subject.trim().equals("")) {
					subject = getString(R.string.Schedule_Meeting_Default_Subject);
				}

				// The spinner adapter holds AudioType values, so the selected item casts directly.
				AudioType audioType = (AudioType)_audioSpinner.getSelectedItem();
				String customAudio = "";

				// Only CUSTOM reads the free-text field. PSTN and BOTH rebuild the toll lists from
				// the selected numbers, and VOIP uses neither.
				if (audioType == AudioType.CUSTOM) {
					customAudio = _customAudioEditText.getText().toString();
				} else if (audioType != AudioType.VOIP) {
					// collect the selected phone numbers
					preparePhoneNumbers();
				}
				
				if (_recurringCheckbox.isChecked()) {
					// An item from edit() makes this call updateMeeting with that item's meeting
					// id; without one, a new meeting is scheduled.
					if (_myMeetingsItem == null){
						// pass null for start and end
						MeetingService.getInstance().scheduleMeeting(subject,
																 null,
																 null,
																 audioType.getResourceString(),
																 customAudio,
																 _tollNumbers,
																 _tollFreeNumbers,
																 new ScheduleMeetingResponseListener());
					} else {
						MeetingService.getInstance().updateMeeting(_myMeetingsItem.getMeetingInfo().getMeetingId().toString(),
								subject, 
								null, 
								null, 
								audioType.getResourceString(), 
								customAudio, 
								_tollNumbers, 
								_tollFreeNumbers, 
								new UpdateMeetingResponseListener());
					}
				} else {
					// adjust the times
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ");
					// overwrite the different days/months/years
					Calendar date = stringToCalendar(_dateDropDown.getText().toString(), _dateFormat);
					// The time texts hold no real date, so the parsed calendars carry the format's
					// base date until the next lines copy the chosen day onto them.
					Calendar startTime = stringToCalendar(_startTimeDropDown.getText().toString(), _timeFormat);
					Calendar endTime = stringToCalendar(_endTimeDropDown.getText().toString(), _timeFormat);
					// both times take the year, month and day of the selected date
					startTime.set(Calendar.YEAR, date.get(Calendar.YEAR));
					startTime.set(Calendar.MONTH, date.get(Calendar.MONTH));
					startTime.set(Calendar.DAY_OF_MONTH, date.get(Calendar.DAY_OF_MONTH));
					endTime.set(Calendar.YEAR, date.get(Calendar.YEAR));
					endTime.set(Calendar.MONTH, date.get(Calendar.MONTH));
					endTime.set(Calendar.DAY_OF_MONTH, date.get(Calendar.DAY_OF_MONTH));
					// an end time before the start time falls on the next day
					if (endTime.getTimeInMillis() < startTime.getTimeInMillis()) {
						// Example: a start of 23:00 and an end of 01:00 on the same day put the
						// end first, so the end moves to the following day at 01:00. A lenient
						// Calendar rolls day 32 into the next month.
						endTime.set(Calendar.DAY_OF_MONTH, endTime.get(Calendar.DAY_OF_MONTH) + 1);
					}
					// The pattern writes local wall time plus a numeric zone offset such as +0100,
					// taken from the device's default time zone.
					String start = dateFormat.format(startTime.getTime());
					String end = dateFormat.format(endTime.getTime());
					
					if (_myMeetingsItem == null){
						MeetingService.getInstance().scheduleMeeting(subject,
								 start,
								 end,
								 audioType.getResourceString(),
								 customAudio,
								 _tollNumbers,
								 _tollFreeNumbers,
								 new ScheduleMeetingResponseListener());
					} else {
						MeetingService.getInstance().updateMeeting(_myMeetingsItem.getMeetingInfo().getMeetingId().toString(),
								subject, 
								start, 
								end, 
								audioType.getResourceString(), 
								customAudio, 
								_tollNumbers, 
								_tollFreeNumbers, 
								new UpdateMeetingResponseListener());
					}
					
				} 
				// Reached after every send. The response listener then either closes the screen or
				// shows an error dialog whose button hides the circle again.
				showProgressCircle();
			}
			break;
		case R.id.ScheduleMeetingCancelButton:
			// Cancelling closes the screen without sending anything.
			_organizerModel.closeScheduleMeeting();
			break;
		}
	}

	@Override
	public void onDateSet(DatePicker picker, int year, int monthOfYear, int dayOfMonth) {
		// Starts from the current instant, so the chosen day keeps the current hour and minute.
		Calendar date = Calendar.getInstance();
		date.set(Calendar.YEAR, year);
		date.set(Calendar.MONTH, monthOfYear);
		date.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		// if the date is in the past, replace it with today
		if (date.getTimeInMillis() < Calendar.getInstance().getTimeInMillis()) {
			// Picking today also lands here, because the first instance is a few milliseconds
			// older than the second, but the resulting day is the same.
			date = Calendar.getInstance();
			picker.updateDate(date.get(Calendar.YEAR),
							  date.get(Calendar.MONTH),
							  date.get(Calendar.DAY_OF_MONTH));
		}
		// Only this text records the chosen date; onClick parses it back with the same
		// _dateFormat.
		_dateDropDown.setText(_dateFormat.format(date.getTime()));
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// The selection is read from the spinner rather than from position.
		AudioType dropDownItem = (AudioType)parent.getSelectedItem();
		
		// hide/show the appropriate views based on the user's selection
		_voipHintTextView.setVisibility((dropDownItem == AudioType.VOIP) ?
										View.VISIBLE :
										View.GONE);
		// PSTN and BOTH both need phone numbers, so both show the country link. VOIP shows only
		// the hint, and CUSTOM shows only the text field.
		_pstnChooseCountriesClickableTextView.setVisibility((dropDownItem == AudioType.PSTN ||
																		 dropDownItem == AudioType.BOTH) ?
														   View.VISIBLE :
														   View.GONE);
		_customAudioEditText.setVisibility((dropDownItem == AudioType.CUSTOM) ?
										   View.VISIBLE :
										   View.GONE);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// not used
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// inflate the appropriate View
		_rootView = inflater.inflate(R.layout.schedulemeeting, container, false);
		
		// Only views and their fixed listeners are bound here. The date and time fields, the
		// spinner contents and the picker dialogs are set up in onResume, because they need the
		// formats fetched there.
		_titleTextView = (TextView)_rootView.findViewById(R.id.ScheduleMeetingTitle);

		_subjectEditText = (EditText)_rootView.findViewById(R.id.ScheduleMeetingSubject);

		_dateTitle = (TextView)_rootView.findViewById(R.id.ScheduleMeetingDateTitle);
		_startTimeTitle = (TextView)_rootView.findViewById(R.id.ScheduleMeetingStartTimeTitle);
		_endTimeTitle = (TextView)_rootView.findViewById(R.id.ScheduleMeetingEndTimeTitle);

		_dateDropDown = (TextView)_rootView.findViewById(R.id.ScheduleMeetingDateDropdown);
		_startTimeDropDown = (TextView)_rootView.findViewById(R.id.ScheduleMeetingStartTimeDropdown);
		_endTimeDropDown = (TextView)_rootView.findViewById(R.id.ScheduleMeetingEndTimeDropdown);

		_recurringCheckbox = (CheckBox)_rootView.findViewById(R.id.ScheduleMeetingRecurringCheckBox);
		_recurringCheckbox.setOnCheckedChangeListener(this);

		_audioSpinner = (Spinner)_rootView.findViewById(R.id.ScheduleMeetingAudioSpinner);

		_voipHintTextView = (TextView)_rootView.findViewById(R.id.ScheduleMeetingVoipTextView);
		_pstnChooseCountriesClickableTextView = (TextView)_rootView.findViewById(R.id.ScheduleMeetingPSTNChooseCountriesClickableTextView);
		_pstnChooseCountriesClickableTextView.setOnClickListener(this);
		// The country link text is wrapped in underline tags so it reads as a link.
		_pstnChooseCountriesClickableTextView.setText(Html.fromHtml(
				"<u>" +
				getString(R.string.Schedule_Meeting_PSTN_Select_Country_Link) +
				"</u>"));
		_customAudioEditText = (EditText)_rootView.findViewById(R.id.ScheduleMeetingCustomAudioEditText);
		
		_scheduleMeetingButton = (Button)_rootView.findViewById(R.id.ScheduleMeetingScheduleButton);
		_scheduleMeetingButton.setOnClickListener(this);

		_cancelButton = (Button)_rootView.findViewById(R.id.ScheduleMeetingCancelButton);
		_cancelButton.setOnClickListener(this);
		
		_progressBar = (ProgressBar)_rootView.findViewById(R.id.ScheduleMeetingProgressBar);
		return _rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// the formats follow the current locale, so fetch them on every resume
		_dateFormat = android.text.format.DateFormat.getLongDateFormat(getActivity());
		_timeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());

		// intialize/overwrite variables in case of pause/resume
		_subjectEditText.setText("");
		// The setup methods must run after the formats are assigned above, because they format the
		// initial texts with them. setupPhoneNumbers also resets the toll lists the schedule
		// button fills.
		setupDate();
		setupStartTime();
		setupEndTime();
		setupAudioType();
		setupPhoneNumbers();
        _customAudioEditText.setText("");
        // Every field is rewritten on each resume, so any text typed before a pause is replaced.
        if (_myMeetingsItem != null && _myMeetingsItem.getAudioInfo() != null) {
            _customAudioEditText.setText(_myMeetingsItem.getAudioInfo().getPrivateMessage());
        }
        if (_myMeetingsItem != null) {
        	_titleTextView.setText(R.string.Edit_Meeting_Title);
            _subjectEditText.setText(_myMeetingsItem.getMeetingInfo().getSubject());
    		// Setting the checkbox fires onCheckedChanged, which enables or disables the date and
    		// time fields to match the meeting.
    		_recurringCheckbox.setChecked(_myMeetingsItem.getMeetingInfo().isRecurring());
    		_scheduleMeetingButton.setText(R.string.Edit_Meeting_Button);
        }
        // When the item has no audio info yet, the full meeting is fetched.
        // GetMeetingResponseListener then fills in the audio mode, numbers and custom text, and
        // hides the circle.
        if (_myMeetingsItem != null && _myMeetingsItem.getAudioInfo() == null){
        	MeetingService.getInstance().getMeeting(_myMeetingsItem.getMeetingInfo().getMeetingId().toString(),
					 new GetMeetingResponseListener());
			showProgressCircle();
        }
	}
	
	// Private Methods

	private void hideProgressCircle() {
		// A zero-length animation with fill-after snaps the whole view to full opacity and holds
		// it there. This undoes the dimming to 25% done by showProgressCircle.
		AlphaAnimation fadeIn = new AlphaAnimation(0.25f,1.0f);
		fadeIn.setDuration(0);
		fadeIn.setFillAfter(true);
		_rootView.startAnimation(fadeIn);
		_progressBar.setVisibility(View.GONE);
	}
	
	private void preparePhoneNumbers() {
	    // Both lists are cleared first, so numbers deselected since an earlier press are dropped.
	    // Each selected entry adds its country code to exactly one list, chosen by its toll-free
	    // flag.
	    _tollNumbers.clear();
        _tollFreeNumbers.clear();
        for (PhoneNumber number : _phoneNumbers) {
			// only add the selected phone numbers
			if (number.isSelected()) {
				if (number.isTollFree()) {
					_tollFreeNumbers.add(number.getCountryCode());
				} else {
					_tollNumbers.add(number.getCountryCode());
				}
			}
		}
	}

	private void setupAudioType() {
		// If the settings are null, the adapter stays empty and no default selection is computed.
		final IOrganizerSettingsInfo organizerSettings = _organizerModel.getOrganizerSettingsInfo();
		ArrayAdapter<AudioType> audioTypeArrayAdapter = new ArrayAdapter<AudioType>(getActivity(),
																					R.layout.schedule_meeting_audio_spinner_item);
		// populate an adapter with only the AudioType options the user can choose
		if (organizerSettings != null) {
			List<String> audioModes = organizerSettings.getAllowedAudioModes();
			// Example: allowed modes VOIP and TOLLFREE give the order VOIP, PSTN, BOTH. BOTH is
			// offered only when VOIP and at least one PSTN kind are both allowed.
			if (audioModes.contains("VOIP")) {
				audioTypeArrayAdapter.add(AudioType.VOIP);
			}
			if (audioModes.contains("TOLL") || audioModes.contains("TOLLFREE")) {
				audioTypeArrayAdapter.add(AudioType.PSTN);
				if (audioModes.contains("VOIP")) {
					audioTypeArrayAdapter.add(AudioType.BOTH);
				}
			}
			if (audioModes.contains("PRIVATE")) {
				audioTypeArrayAdapter.add(AudioType.CUSTOM);
			}
		}
		// Setting the adapter on each resume replaces the options from any earlier resume.
		_audioSpinner.setAdapter(audioTypeArrayAdapter);
		_audioSpinner.setOnItemSelectedListener(this);

		String selection = null;
		
		// initialize selection based on the user's previous selection
		if (_myMeetingsItem != null && _myMeetingsItem.getAudioInfo() != null) {
			// An existing meeting's stored audio type is compared with the getResourceString keys;
			// for example, voipAndPstn selects BOTH.
			selection = _myMeetingsItem.getAudioInfo().getAudioType();
		} else {
			// otherwise select an initial audio selection, based on any default provided for use by the user
			if (organizerSettings != null) {
				List<String>defaultAudioType = organizerSettings.getDefaultAudioModes();
				if(defaultAudioType != null){
				  // Any PSTN kind together with VOIP gives BOTH, and PSTN kinds alone give PSTN.
				  // Otherwise only the first default entry is checked: PRIVATE gives CUSTOM and
				  // anything else gives VOIP.
				  if(defaultAudioType.contains("TOLL") || defaultAudioType.contains("TOLLFREE")){
					if(defaultAudioType.contains("VOIP")){
						selection = AudioType.BOTH.getResourceString();
					}else{
						selection = AudioType.PSTN.getResourceString();
					}
				  }else{
					  if("PRIVATE".equals(defaultAudioType.get(0))){
						  selection = AudioType.CUSTOM.getResourceString();
					  } else {
						  selection = AudioType.VOIP.getResourceString();
					  }
				  }
				}

			}
		}
		// If the chosen key is not among the offered options, setSelection is never called and the
		// spinner keeps its first item.
		if (selection != null) {
			for (int i = 0; i < audioTypeArrayAdapter.getCount(); i++) {
				if (audioTypeArrayAdapter.getItem(i).getResourceString().equals(selection)) {
					_audioSpinner.setSelection(i);
				}
			}
		}
	}

	private void setupDate() {
		// Defaults to now, or to the existing meeting's start. The dialog is rebuilt on each
		// resume so it opens on that date.
		Calendar date = Calendar.getInstance();
		_dateDropDown.setOnClickListener(this);
		if (_myMeetingsItem != null && _myMeetingsItem.getMeetingInfo().getStartTime() != null){
			date.setTime(_myMeetingsItem.getMeetingInfo().getStartTime());	
		}
		_dateDropDown.setText(_dateFormat.format(date.getTime()));

		_datePickerDialog = new DatePickerDialog(getActivity(),
												 this,
												 date.get(Calendar.YEAR),
												 date.get(Calendar.MONTH),
												 date.get(Calendar.DAY_OF_MONTH));
		// dates before today can't be picked
		_datePickerDialog.getDatePicker().setMinDate(Calendar.getInstance().getTimeInMillis() - 1000);
	}

	private void setupEndTime() {
		// A new meeting ends two hours ahead, on the hour, one hour after the default start; for
		// example, at 14:37 the start is 15:00 and the end is 16:00. Lenient Calendar rolls hour
		// 24 or 25 into the next day, but only the time is shown.
		Calendar time = Calendar.getInstance();
		if (_myMeetingsItem != null && _myMeetingsItem.getMeetingInfo().getEndTime() != null) {
			time.setTime(_myMeetingsItem.getMeetingInfo().getEndTime());
		} else {
			time.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY) + 2);
			time.set(Calendar.MINUTE, 0);
		}
		_endTimeDropDown.setOnClickListener(this);
		_endTimeDropDown.setText(_timeFormat.format(time.getTime()));

		// The 24-hour flag follows the device setting, matching the style that _timeFormat writes.
		_endTimePickerDialog = new TimePickerDialog(getActivity(),
													new EndTimeSetListener(),
													time.get(Calendar.HOUR_OF_DAY),
													time.get(Calendar.MINUTE),
													android.text.format.DateFormat.is24HourFormat(getActivity()));
	}

	private void setupPhoneNumbers() {
		// get the phone numbers
		_phoneNumbers = _organizerModel.getOrganizerSettingsInfo().getAvailablePhoneNumbers();
		// Fresh lists are created on each call, and the schedule button fills them only for PSTN
		// and BOTH.
		_tollNumbers = new ArrayList<String>();
		_tollFreeNumbers = new ArrayList<String>();
		// For an existing PSTN meeting, a number is selected when the meeting's list contains it,
		// as judged by PhoneNumber's equals. An existing non-PSTN meeting leaves the flags
		// unchanged. A new meeting, or one without audio info, selects each number's default.
		if (_myMeetingsItem != null && _myMeetingsItem.getAudioInfo() != null) {
			if (_myMeetingsItem.getAudioInfo().isPstn()){
				List<PhoneNumber> activeNumbers = _myMeetingsItem.getAudioInfo().getPhoneNumbers();
				for (PhoneNumber phoneNumber : _phoneNumbers) {
					// set the available phone numbers that belong to this meeting as "selected"
					phoneNumber.setSelected(activeNumbers.contains(phoneNumber));
				}
			}
		} else {
			for (PhoneNumber phoneNumber : _phoneNumbers) {
				phoneNumber.setSelected(phoneNumber.isDefault());
			}
		}
	}

	private void setupStartTime() {
		// Follows the same pattern as setupEndTime with a one-hour offset. Both defaults are
		// computed from the current clock independently.
		Calendar time = Calendar.getInstance();
		if (_myMeetingsItem != null && _myMeetingsItem.getMeetingInfo().getStartTime() != null) {
			time.setTime(_myMeetingsItem.getMeetingInfo().getStartTime());
		} else {
			time.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY) + 1);
			time.set(Calendar.MINUTE, 0);
		}
		_startTimeDropDown.setOnClickListener(this);
		_startTimeDropDown.setText(_timeFormat.format(time.getTime()));

		_startTimePickerDialog = new TimePickerDialog(getActivity(),
													  new StartTimeSetListener(),
													  time.get(Calendar.HOUR_OF_DAY),
													  time.get(Calendar.MINUTE),
													  android.text.format.DateFormat.is24HourFormat(getActivity()));
	}
	
	private void showProgressCircle() {
		// Dims the whole view to 25% opacity at once and makes the progress bar visible.
		AlphaAnimation fadeOut = new AlphaAnimation(1.0f,0.25f);
		fadeOut.setDuration(0);
		fadeOut.setFillAfter(true);
		_rootView.startAnimation(fadeOut);
		_progressBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Utility function to convert a time of day and date to a Calendar
	 */
	private Calendar stringToCalendar(String time, DateFormat timeFormat) {
		try {
			// Returns a Calendar set to the parsed instant. If the text does not match the format,
			// it logs the failure and returns null.
			Date date = timeFormat.parse(time);
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			return cal;
		} catch (ParseException e) {
			Log.error("ScheduleMeetingFragment.stringToCalendar: Failed to convert String date/time to Calendar", e);
			return null;
		}
	}

	private class StartTimeSetListener implements TimePickerDialog.OnTimeSetListener {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			// Only the hour and minute are set on a calendar for now, because only the time is
			// displayed.
			Calendar time = Calendar.getInstance();
			time.set(Calendar.HOUR_OF_DAY, hourOfDay);
			time.set(Calendar.MINUTE, minute);
			_startTimeDropDown.setText((_timeFormat.format(time.getTime())));
			Calendar endTime = stringToCalendar(_endTimeDropDown.getText().toString(), _timeFormat);
			// if the end time is the same or earlier, move it to an hour after the start time
			if (hourOfDay > endTime.get(Calendar.HOUR_OF_DAY) ||
				(hourOfDay == endTime.get(Calendar.HOUR_OF_DAY) && minute >= endTime.get(Calendar.MINUTE))) {
				// Example: with the end at 10:00 and the start set to 10:30, the end becomes
				// 11:30. A start of 23:15 gives hour 24, which a lenient Calendar turns into
				// 00:15.
				endTime.set(Calendar.HOUR_OF_DAY, hourOfDay + 1);
				endTime.set(Calendar.MINUTE, minute);
				// update the dialog itself in case it's viewed again
				_endTimePickerDialog.updateTime(endTime.get(Calendar.HOUR_OF_DAY), minute);
				_endTimeDropDown.setText(_timeFormat.format(endTime.getTime()));
			}
		}
		
	}
	
	private class EndTimeSetListener implements TimePickerDialog.OnTimeSetListener {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			// The end time is taken as given. An end earlier than the start is resolved only when
			// scheduling, by moving it to the next day.
			Calendar time = Calendar.getInstance();
			time.set(Calendar.HOUR_OF_DAY, hourOfDay);
			time.set(Calendar.MINUTE, minute);
			_endTimeDropDown.setText((_timeFormat.format(time.getTime())));
		}
		
	}
	/**
	 * Closing an error dialog restores the dimmed form so the user can change it and press again.
	 */
	private class ErrorDialogOnClickListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int button) {
			hideProgressCircle();
		}
	}
	
	private class GetMeetingResponseListener implements IServiceResponseListener {
		@Override
		public void processResponse(int responseCode, Object response) {
			// A response that arrives after the fragment is detached finds no activity, and it is
			// dropped before any field is touched.
			final Activity activity = getActivity();
			if (activity == null) {
				return;
			}
			switch (responseCode) {
			case IServiceResponseListener.OK: 
				// Only the fetched audio info is copied onto the item from edit(); the subject and
				// times already shown are kept.
				MyMeetingsItem updatedMeeting = (MyMeetingsItem) response;
				_myMeetingsItem.setAudioInfo( updatedMeeting.getAudioInfo());
				
				// setupPhoneNumbers changes only the number flags and lists, so it runs here
				// directly. The spinner, text field and progress bar changes are posted with
				// runOnUiThread.
				setupPhoneNumbers();
				activity.runOnUiThread(new Runnable(){
					@Override
					public void run()  {
						setupAudioType();
						if (_myMeetingsItem != null && _myMeetingsItem.getAudioInfo() != null) {
					         _customAudioEditText.setText(_myMeetingsItem.getAudioInfo().getPrivateMessage());
					    }
						hideProgressCircle();
						
					}
				});
				break;
				
			default:
				// Any failure only removes the progress circle, leaving the audio choices as
				// onResume set them.
				activity.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						hideProgressCircle();
					}
				});
				break;
				}
			}
	}
	private class UpdateMeetingResponseListener implements IServiceResponseListener {

		@Override
		public void processResponse(int responseCode, Object response) {
			
			int errorMessage = -1; // don't display an error dialog by default
			
			switch (responseCode) {
			case IServiceResponseListener.OK: 
				// Success closes the screen without showing a dialog.
				_organizerModel.closeScheduleMeeting();
				break;
				
			case IServiceResponseListener.AUTHORIZATION_FAILED:
				errorMessage = R.string.StartMeeting_SessionExpired;
				break;
				
			// Only the update path gives MEETING_DOES_NOT_EXIST its own message; the schedule
			// listener sends that code to the generic error.
			case IServiceResponseListener.MEETING_DOES_NOT_EXIST:
				errorMessage = R.string.Meeting_Does_Not_Exist;
				break;
				
			case IServiceResponseListener.BAD_REQUEST_TIME:
				errorMessage = R.string.Schedule_Meeting_Bad_Request_Invalid_Time;
				break;
				
			case IServiceResponseListener.BAD_REQUEST_SUBJECT:
				errorMessage = R.string.Schedule_Meeting_Bad_Request_Invalid_Subject;
				break;
				
			case IServiceResponseListener.BAD_REQUEST_CUSTOM_INFO:
				errorMessage = R.string.Schedule_Meeting_Bad_Request_Invalid_Custom_Info;
				break;
				
			default:
				errorMessage = R.string.Unexpected_error_try_again;
			}
			
			// The builder is made on the callback's thread, but the dialog is created and shown
			// inside runOnUiThread.
			if (errorMessage != -1){
				// generate the error dialog with the appropriate resource
				final AlertDialog.Builder ad = G2MAlertDialogBuilder.alertDialog(
						getActivity(),
						G2MAlertDialogBuilder.DIALOG_CLOSE,
						new ErrorDialogOnClickListener(),
						R.string.Edit_Meeting_Failed_Title,
						errorMessage);
				// show the dialog on the UI thread
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						G2MDialogHelper.getInstance().showDialog(ad.create(), getActivity());
					}
				});
			}
		}
	}
	
	private class ScheduleMeetingResponseListener implements IServiceResponseListener {
		@Override
		public void processResponse(int responseCode, Object response) {
			int errorMessage = -1; // don't display an error dialog by default
			
			switch (responseCode) {
			case IServiceResponseListener.OK: 
				// A null body is only logged: no dialog is shown and the screen stays open.
				if (response != null) {
					try {
						// create each piece of data from the REST response
						JSONObject jsonResponse = new JSONObject((String)response);
						IMeetingInfo newMeeting = MeetingInfoHelper.convertJsonToMeetingInfo(jsonResponse);
						AudioInfoDataAdapter audioAdapter = new AudioInfoDataAdapter();
						
						audioAdapter.setAudioInfo(new JSONObject((String)response).getJSONObject("audio"), false);
						IAudioInfo audio = audioAdapter.getAudioInfo();
						
						// close the ScheduleMeeting screen before sending the email
						_organizerModel.closeScheduleMeeting();
						
						// after creating the meeting, prompt for a companion email with information
						// about the new meeting
						InviteByEmail invite = new InviteByEmail(getActivity(), new MyMeetingsItem(newMeeting, audio));
						// The invite is built from the freshly parsed meeting and audio info
						// rather than from any form field.
						invite.sendEmail();
					} catch (JSONException e) {
						Log.error("ScheduleMeetingFragment$ScheduleMeetingResponseListener.processResponse: error creating JSON object from response body", e);					
					} catch (IOException e) {
						Log.error("ScheduleMeetingFragment$ScheduleMeetingResponseListener.processResponse: error parsing MeetingInfo and/or AudioInfo from response body", e);
					}
				} else {
					Log.error("ScheduleMeetingFragment$ScheduleMeetingResponseListener.processResponse: got OK response but empty response body", new Exception());
				}
				break;
				
			case IServiceResponseListener.AUTHORIZATION_FAILED:
				errorMessage = R.string.StartMeeting_SessionExpired;
				break;
				
			case IServiceResponseListener.BAD_REQUEST_TIME:
				errorMessage = R.string.Schedule_Meeting_Bad_Request_Invalid_Time;
				break;
				
			case IServiceResponseListener.BAD_REQUEST_SUBJECT:
				errorMessage = R.string.Schedule_Meeting_Bad_Request_Invalid_Subject;
				break;
				
			case IServiceResponseListener.BAD_REQUEST_CUSTOM_INFO:
				errorMessage = R.string.Schedule_Meeting_Bad_Request_Invalid_Custom_Info;
				break;
				
			default:
				errorMessage = R.string.Unexpected_error_try_again;
			}
			
			// Reached for every non-OK code. The dialog's button later hides the progress circle
			// through ErrorDialogOnClickListener.
			if (errorMessage != -1) {
				// generate the error dialog with the appropriate resource
				final AlertDialog.Builder ad = G2MAlertDialogBuilder.alertDialog(
						getActivity(),
						G2MAlertDialogBuilder.DIALOG_CLOSE,
						new ErrorDialogOnClickListener(),
						R.string.Schedule_Meeting_Failed_Title,
						errorMessage);
				// show the dialog on the UI thread
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						G2MDialogHelper.getInstance().showDialog(ad.create(), getActivity());
					}
				});
			}
		}
	}
}
