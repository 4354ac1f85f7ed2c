/*
 * Offers one shared dialog for picking a dial-in number from the audio model's list and editing
 * it, then moves voice to a phone line and starts a call. displayDialog runs on the UI thread,
 * stores the context and rebuilds every view through init each time. Any dialog button ends in
 * dismissDialog, which closes it and nulls the context and view references. Picking a spinner item
 * copies its number into the text field, and each text change enables Dial only when the text
 * passes Linkify's phone number filter.
 */
package com.seltaren.universal.ui.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.seltaren.android.gotomeeting.R;
import com.seltaren.universal.models.AudioModel;
import com.seltaren.universal.models.IVoiceModel;
import com.seltaren.universal.models.VoiceModel;
import com.seltaren.universal.networking.rest.meeting.audio.PhoneNumber;
import com.seltaren.universal.ui.helpers.CallIntentHelper;
import com.seltaren.universal.ui.helpers.G2MDialogHelper;
import com.seltaren.universal.util.NetworkInformation;

public class DialerDialog implements
		DialogInterface.OnClickListener,
		AdapterView.OnItemSelectedListener,
		TextWatcher {

	private static DialerDialog _instance = null;
	private Context _context;
	private View _view;
	private AlertDialog _dialog;
	private IVoiceModel _voiceModel;
	private Spinner _spinner;
	private EditText _phoneNumber;
	private TextView _infoText;
	private ArrayAdapter<PhoneNumber> _adaper;
	
	private DialerDialog() {
		// do nothing
	}
	
	/**
	 * Creates the single instance on first use; synchronized so concurrent first calls get the
	 * same object.
	 */
	public static synchronized DialerDialog getInstance() {
		if(_instance == null) {
			_instance = new DialerDialog();
		}
		return _instance;
	}
	
	/**
	 * Needs _context set first. With no default phone number only a neutral OK button is added,
	 * otherwise Dial and Cancel.
	 */
	private void init(){
		
		_view = ((LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
		        			.inflate(R.layout.dialer_dialog, null, false);
		
		_voiceModel = VoiceModel.getInstance();
		_spinner = (Spinner) _view.findViewById(R.id.dialer_dialog_spinner);
		_phoneNumber = (EditText) _view.findViewById(R.id.dialer_dialog_phonenumber_text);	
		_phoneNumber.addTextChangedListener(this);		
		_infoText = (TextView) _view.findViewById(R.id.dialer_info_text);
		
		_adaper = new ArrayAdapter<PhoneNumber>(_context,
						R.layout.dialer_dialog_country_list_item, 
						AudioModel.getInstance().getPhoneNumbers() );
		
		_spinner.setAdapter(_adaper);
		_spinner.setOnItemSelectedListener(this);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(_context);
		builder.setTitle(R.string.Audio_Dialer_Dialog_Title);
		builder.setCancelable(true);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setView(_view);		
		
		if(AudioModel.getInstance().getDefaultPhoneNumber() == null) {
			builder.setNeutralButton(R.string.Ok_Button, this);
		} else {
			builder.setPositiveButton(R.string.Audio_Dialer_Dial_Button, this); 
			builder.setNegativeButton(R.string.Cancel_Button, this);
		}

		_dialog = builder.create();
		
	}
	
	public void afterTextChanged(Editable s) {
		
		// Reads the field itself rather than s, and checks the whole text from start to end.
		String text = _phoneNumber.getText().toString();
		
		Button ok_button = _dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		
		if(Linkify.sPhoneNumberMatchFilter.acceptMatch(text, 0, text.length())){			
			ok_button.setEnabled(true);			
		}else {
			ok_button.setEnabled(false);
		}
	}
	
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {	}
	
	/**
	 * Clears spinner focus before handing the dialog to G2MDialogHelper. After this, displayDialog
	 * must run init again before the fields are usable.
	 */
	public synchronized void dismissDialog(){
		if(_spinner!= null){
			if(_spinner.hasFocus()){
				_spinner.clearFocus();
			}
		}
		
		G2MDialogHelper.getInstance().dismissDialog(_dialog);

		// Drop references to the Activity and its views so they can be collected
		_dialog = null;
		_view = null;
		_spinner = null;
		_phoneNumber = null;
		_infoText = null;
		_adaper = null;
		_context = null;
	}
	
	/**
	 * Callers must pass an Activity, because of the cast. The build and show are posted to its UI
	 * thread, so they happen after this returns.
	 */
	public synchronized void displayDialog(final Context context){
		
		Activity activity = (Activity)context;
		
		activity.runOnUiThread(new Runnable() {					
			@Override
			public void run() {	
				
				_context = context;
				init();
				
				PhoneNumber defaultNumber = AudioModel.getInstance().getDefaultPhoneNumber();			
				
				if(defaultNumber == null){
					_spinner.setVisibility(View.GONE);
					_phoneNumber.setVisibility(View.GONE);
					_infoText.setText(R.string.Audio_No_Phone_Numbers_Available);
				}else{
					// Selecting the default position leads to onItemSelected, which fills the text
					// field and so runs the Dial button check.
					_spinner.setSelection(_adaper.getPosition(defaultNumber));
					if (NetworkInformation.getInstance().canSurfAndTalk()) {
						_infoText.setText(R.string.Audio_Dialer_GSM_Message);
					}else{
						_infoText.setText(R.string.Audio_Dialer_CDMA_Message);
					}
				}

				G2MDialogHelper.getInstance().showDialog(_dialog, G2MDialogHelper.HIGH_PRIORITY, _context);
			}
		});
	
	}

	public void onNothingSelected(AdapterView<?> arg0) { }
	
	public void onTextChanged(CharSequence s, int start, int after, int count) { }

	public void onClick(DialogInterface dif, int which) {
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			// Without a network, Dial does nothing but dismiss. With one, the typed number is
			// stored and voice is disconnected and set to PSTN before the call intent is launched.
			if (NetworkInformation.getInstance().isNetworkAvailable()) {
				// set the phone number
				String phoneNumber = _phoneNumber.getText().toString();
				AudioModel.getInstance().setDialerPhoneNumber(phoneNumber);
				
				// disconnect voice
				_voiceModel.disconnect();
				// switch the connectiontype to PSTN
				_voiceModel.setConnectionType(IVoiceModel.ConnectionType.PSTN);
				// launch the dialer
				CallIntentHelper intentHelper = new CallIntentHelper(_context);
				intentHelper.launchIntent(); 				
			}
			break;
		case DialogInterface.BUTTON_NEGATIVE:
		case DialogInterface.BUTTON_NEUTRAL:
			// do nothing
			break;
		}
		// Runs for every button, so _context is cleared only after the dialer has been launched
		// with it.
		dismissDialog();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		// The fields are null after dismissDialog, so a late selection callback is ignored.
		if (_phoneNumber == null) {
			return;
		}
		String phoneNumber = ((PhoneNumber)(parent.getItemAtPosition(pos))).getNumber();
		_phoneNumber.setText(phoneNumber);
	}
}
