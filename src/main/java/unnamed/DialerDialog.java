/*
 * Shows a single shared dialog for dialling into the meeting's audio by phone. show moves to the
 * UI thread, where createDialog inflates the layout, fills a country spinner from AudioInfo2's
 * phone numbers and picks the buttons; show then selects the default number and queues the dialog
 * at top priority. Picking a country copies its number into the text field, and each edit turns
 * the Dial button on or off by phone-number matching. Every button click ends in dismiss, which
 * drops the view and context references, so the next show rebuilds everything.
 */
package unnamed;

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

import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.android.gotomeeting.R;
import com.seltaren.universal.networking.rest.meeting.audio.PhoneNumber;
import com.seltaren.gotomeeting.models.IVoiceModel;

public class DialerDialog implements DialogInterface.OnClickListener, TextWatcher, AdapterView.OnItemSelectedListener {

    private View                         dialogView;
    private EditText                     phoneNumberField;
    private Spinner                      countrySpinner;
    private AlertDialog                  dialog;
    private Context                      context;
    private ArrayAdapter<PhoneNumber>    countryAdapter;

    /**
     * The view fields below are rebuilt on each show and cleared on dismiss, so they describe one
     * open dialog at a time.
     */
    private static DialerDialog instance;
    
    private IVoiceModel voiceModel;
    private TextView infoText;

  
    private DialerDialog() {
    }

    /**
     * Lazily creates the instance; synchronized so two concurrent first calls cannot build two
     * instances.
     */
    public synchronized static DialerDialog getInstance() {
        if (instance == null) {
            instance = new DialerDialog();
        }
        return instance;
    }

    /**
     * Needs context to be set first, which show does just before calling this. The adapter is
     * built from the current phone list each time, so it reflects AudioInfo2 at show time.
     */
    private void createDialog() {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dialogView = inflater.inflate(R.layout.dialer_dialog, null, false);
        voiceModel = VoiceModel.getInstance();
    	
        countrySpinner = (Spinner) dialogView.findViewById(R.id.dialer_dialog_spinner);
        phoneNumberField = (EditText) dialogView.findViewById(R.id.dialer_dialog_phonenumber_text);
        // Registering this as the TextWatcher makes afterTextChanged run on every edit, including
        // the setText done by onItemSelected.
        phoneNumberField.addTextChangedListener(this);
        infoText = (TextView) dialogView.findViewById(R.id.dialer_info_text);

        countryAdapter = new ArrayAdapter<PhoneNumber>(context, R.layout.dialer_dialog_country_list_item, AudioInfo2.getInstance().getPhoneNumbers());
        countrySpinner.setAdapter(countryAdapter);
        countrySpinner.setOnItemSelectedListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.Audio_Dialer_Dialog_Title);
        builder.setCancelable(true);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setView(dialogView);
        
        //If no valid phone numbers are available then display only a neutral ok button
        if(AudioInfo2.getInstance().getDefaultPhone() == null) {
        	builder.setNeutralButton(R.string.Ok_Button, this);
        } else {
        	//Else, offer dial and cancel buttons
        	builder.setPositiveButton(R.string.Audio_Dialer_Dial_Button, this);
        	builder.setNegativeButton(R.string.Cancel_Button, this);
        } 
       
        
        // The dialog is only created here; show hands it to DialogHelper2's queue.
        dialog = builder.create();
    	
    }

    /**
     * All work is posted with runOnUiThread because views are inflated and changed; ctx is cast to
     * Activity, so any other Context throws ClassCastException.
     */
    public synchronized void show(final Context ctx) {
        ((Activity)ctx).runOnUiThread(new Runnable() {
            public void run() {
                context = ctx;
                createDialog();

                //Country spinner to the item in the list which has the default number
                PhoneNumber defaultPN = AudioInfo2.getInstance().getDefaultPhone();
                
                // With no default number the spinner and field are hidden and only the info text
                // stays, matching the Ok-only button set chosen in createDialog.
                if (defaultPN == null) {
                    countrySpinner.setVisibility(View.GONE);
                    phoneNumberField.setVisibility(View.GONE);
                    
                    infoText.setText(R.string.Audio_No_Phone_Numbers_Available);
                    
                } else {
                    // getPosition finds the default by the adapter's equality lookup; changing the
                    // selection fires onItemSelected, which fills the number field.
                    countrySpinner.setSelection(countryAdapter.getPosition(defaultPN));
                    
                    // The explanatory text depends on the network type reported by
                    // NetworkInformation.
                    if (NetworkInformation.getInstance().isGsm()) {
                    	infoText.setText(R.string.Audio_Dialer_GSM_Message);
                    } else {
                    	infoText.setText(R.string.Audio_Dialer_CDMA_Message);
                    }
                }
                


                //Show the dialog at high priority
                DialogHelper2.getInstance().enqueueDialogWithPriority(dialog, DialogHelper2.maxPriority, context);
            }
        });
    }

    public void afterTextChanged(Editable arg0) {
        //Disable the clickable button if the text entered is not a valid phone number
        String phoneNo = phoneNumberField.getText().toString();
        // getButton returns the button of the built dialog; Linkify's phone-number filter is
        // applied to the whole string, so the Dial button follows whether the current text passes
        // as a phone number.
        Button poitiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (Linkify.sPhoneNumberMatchFilter.acceptMatch(phoneNo, 0, phoneNo.length())) {
            poitiveButton.setEnabled(true);
        } else {
            poitiveButton.setEnabled(false);
        }
    }

    /**
     * Called after every button click. Because the fields are nulled after dismissal, a later show
     * depends on createDialog running again, which it does each time.
     */
    public synchronized void dismiss() {
        //  Clear the focus from the spinner before dismissing
        if (countrySpinner != null && countrySpinner.hasFocus()) {
            countrySpinner.clearFocus();
        }
    	
        DialogHelper2.getInstance().dismissDialog(dialog);

        // Drop references to the Activity and its views so they can be collected
        dialog = null;
        dialogView = null;
        countrySpinner = null;
        phoneNumberField = null;
        infoText = null;
        countryAdapter = null;
        context = null;
    }

    /**
     * Empty TextWatcher callback; only afterTextChanged does work.
     */
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Only the positive button dials; neutral and negative reach the dismiss below directly. The
     * typed number is stored in AudioInfo2 before audio is restarted as PSTN in the order stop,
     * set type, start.
     */
    public void onClick(DialogInterface arg0, int which) {
    	
    	//Initiate the call if the user chooses to dial
    	switch(which) {
	    	case DialogInterface.BUTTON_POSITIVE:
	    		if(NetworkInformation.getInstance().isCallCapable()) {
	    			AudioInfo2.getInstance().setDialNumber(phoneNumberField.getText().toString());
		    		voiceModel.stopAudio();
		    		voiceModel.setAudioType(IVoiceModel.AudioType.PSTN);
		    		voiceModel.startAudio();
		    		// On a network not reported as GSM the session exit reason is set to LEFT and
		    		// the launcher's doOperation(0) is called.
		    		if( !NetworkInformation.getInstance().isGsm()){
		    		    ConferenceStatusStore.getInstance().setExitReason(SessionExitSource.SessionExitReason.LEFT);
		                G2MApplication.launcherActivity.doOperation(0);
		    		}
	    		}
	    		break;
    	}
    	
    	//Destroy the dialog
    	this.dismiss();
    }

    /**
     * The guard covers selection callbacks arriving after dismiss has nulled the field. Otherwise
     * the chosen PhoneNumber's number replaces the field text, which retriggers afterTextChanged.
     */
    public void onItemSelected(AdapterView<?> parentView, View spinner, int selectedItemPosition, long id) {
        //Set the text field to the selected country's phone number
        if (phoneNumberField == null) {
            return;
        }
        PhoneNumber pn = (PhoneNumber)parentView.getItemAtPosition(selectedItemPosition);
        String number = pn.getNumber();
       
        phoneNumberField.setText(number);
    }

    /**
     * Empty callbacks required by the listener interfaces.
     */
    public void onNothingSelected(AdapterView<?> parentView) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

}
