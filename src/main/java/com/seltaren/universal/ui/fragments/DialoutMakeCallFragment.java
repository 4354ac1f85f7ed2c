/*
 * Dialog for placing an outbound phone call from a typed number, a picked contact or a recent-call
 * entry. Each edit to the number re-validates it and clears the stored contact details. A picked
 * contact fills in the number, then stores the name, phone type and label as tags on the callee
 * view. Make Call reads those tags and asks DialoutService to place the call. A
 * DialoutResponseListener later shows a toast, saves successful calls as recent calls and counts
 * the outcome in session telemetry. The fragment is retained across configuration changes and
 * dismisses itself after each call request.
 */
package com.seltaren.universal.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.android.gotomeeting.R;
import com.seltaren.universal.helpers.dialout.DialoutRecentCallsModel;
import com.seltaren.universal.helpers.preferences.LabsSharedPreferences;
import com.seltaren.universal.miscellaneous.ApplicationModel;
import com.seltaren.universal.services.DialoutService;
import com.seltaren.universal.services.IServiceResponseListener;
import com.seltaren.universal.telemetry.SessionEventBuilder;
import com.seltaren.universal.ui.adapters.DialoutRecentCallsAdapter;
import com.seltaren.universal.ui.helpers.LabsFeature;

public class DialoutMakeCallFragment extends DialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener, TextWatcher
{
	/**
	 * Identifies the contact-picker result in onActivityResult; results with any other request
	 * code are ignored.
	 */
	private static final int PICK_CONTACT_REQUEST_CODE = 1001;
	
	private DialoutRecentCallsAdapter _recentCallsAdapter;
	private Button _makeCall;
	private EditText _phoneNumber;
	private TextView _calleeName;
	
	/**
	 * Tablets get a dialog theme and phones a full-screen theme, both without a frame.
	 */
	public DialoutMakeCallFragment()
	{
		super();
		setStyle(STYLE_NO_FRAME, 
				ApplicationModel.getInstance().isATablet() ? android.R.style.Theme_Holo_Light_Dialog_NoActionBar
								: android.R.style.Theme_Holo_Light_NoActionBar);
	}
	
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) 
    {
        if (reqCode == PICK_CONTACT_REQUEST_CODE)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                // The URI of the picked phone row; the projection reads its number, display name,
                // type and custom label.
                Uri contactData = data.getData();
                String[] projection = new String[]
                {
                    Phone.NUMBER,
                    Phone.DISPLAY_NAME, 
                    Phone.TYPE,
                    Phone.LABEL
                };

                Cursor cursor = null;
                try
                {
	                CursorLoader cursorLoader = new CursorLoader(getActivity(), contactData, projection, null, null, null);
	                // Queried synchronously on the calling thread; loadInBackground does not
	                // itself move the work elsewhere.
	                cursor = cursorLoader.loadInBackground();
	                
	                // Only the first row is read, since a picked phone URI refers to a single
	                // number.
	                cursor.moveToFirst();    
	                
	                int phoneIndex = cursor.getColumnIndex(Phone.NUMBER); 
	                int nameIndex = cursor.getColumnIndex(Phone.DISPLAY_NAME);
	                int typeIndex = cursor.getColumnIndex(Phone.TYPE); 
	                int labelIndex = cursor.getColumnIndex(Phone.LABEL); 
	                
	                onContactPicked(cursor.getString(phoneIndex), cursor.getString(nameIndex), cursor.getInt(typeIndex), cursor.getString(labelIndex));
                }
                catch(RuntimeException re)
                {
                    //Reading the contact failed, most likely because contacts access is blocked
                    displayToast(getActivity(), getString(R.string.Dialout_Failure_Message_Contacts_Access_Blocked));
                }
                finally
                {
                    // Closed on every path, including when reading the contact throws.
                    if (cursor != null)
                    {
                        cursor.close();
                    }
                }
            }
        }
    }
	
	private void onContactPicked(String number, String name, int type, String label)
	{
		// Validation uses only the dialable part of the number; for example, separators are
		// stripped and any pause or wait section is cut off before the check.
		if(DialoutService.isAValidNumber(PhoneNumberUtils.extractNetworkPortion(number)))
		{
			// setText fires afterTextChanged, which clears the callee text and tags, so the name
			// and tags must be set after this line.
			_phoneNumber.setText(DialoutService.formatPhoneNumber(number));
			_calleeName.setText(getString(R.string.Dialout_Person_Name, name, getPhoneType(type, label)));
			
			// The tags carry the contact details to onClick, which passes them into the response
			// listener.
			_calleeName.setTag(R.id.Dialout_Current_Callee_Name_Tag, name);
			_calleeName.setTag(R.id.Dialout_Current_Callee_Type_Tag, type);
			_calleeName.setTag(R.id.Dialout_Current_Callee_Label_Tag, label);
		}
		else
		{
			displayToast(getActivity(), getString(R.string.Dialout_Failure_Message_US_Numbers_Only));
		}
	}
	
	/**
	 * Holds what was dialled so the later result can be reported and, on success, saved as a
	 * recent call; the context is captured because the dialog is dismissed right after the
	 * request.
	 */
	private class DialoutResponseListener implements IServiceResponseListener
	{
		private Context _context;
		private String _number;
		private String _name;
		private int _type;
		private String _label;
		
		private DialoutResponseListener(Context context, String number, String name, int type, String label)
		{
			_context = context;
			_number = number;
			_name = name;
			_type = type;
			_label = label;
		}
		
		@Override
		public void processResponse(int responseCode, Object responseData)
		{
			switch (responseCode)
			{
			case IServiceResponseListener.DIALOUT_SUCCESS:
				DialoutRecentCallsModel.getInstance().addRecentCall(_number, _name, _type, _label);
				// The success toast names the callee, or shows the number when no name is known,
				// as with a typed number.
				displayToast(_context, _context.getString(R.string.Dialout_Success_Message, TextUtils.isEmpty(_name) ? _number : _name));
				break;
			case IServiceResponseListener.DIALOUT_RATE_LIMIT_REACHED:
				displayToast(_context, _context.getString(R.string.Dialout_Failure_Message_Rate_Limit_Reached));
				break;
			case IServiceResponseListener.DIALOUT_CALL_LIMIT_REACHED:
				displayToast(_context, _context.getString(R.string.Dialout_Failure_Message_Call_Limit_Reached));
				break;
			// Any response code other than the three handled above is reported as service
			// unavailable.
			default:
				displayToast(_context, _context.getString(R.string.Dialout_Failure_Message_Unavailable));
				break;
			}
			
			SessionEventBuilder sessionEventBuilder = G2MApplication.getApplication().getSessionEventBuilder();			
			// Telemetry is skipped when there is no session event builder; otherwise each response
			// increments exactly one counter.
			if (sessionEventBuilder != null) 
			{
				if (responseCode == IServiceResponseListener.DIALOUT_SUCCESS) 
				{
					sessionEventBuilder.incrementDialoutSuccess();
				} 
				else 
				{
					sessionEventBuilder.incrementDialoutFailure();
				} 
			}
		}
	}
	
	/**
	 * Posts the toast through the activity's UI thread so it can be called from any thread; a null
	 * context shows nothing, and a non-null one must be an Activity.
	 */
	private void displayToast(Context context, final String toastMessage)
	{
		if (context != null)
		{
			final Context finalContext = context;
			((Activity) context).runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					Toast.makeText(finalContext, toastMessage, Toast.LENGTH_LONG).show();
				}
			});
		}
	}
	
	/**
	 * Maps a contacts phone type to a display word: custom types keep their own label,
	 * TYPE_WORK_MOBILE shows as Work, and unknown types fall back to Other.
	 */
	private String getPhoneType(int type, String label)
	{
		switch(type)
		{
		case Phone.TYPE_CUSTOM:
			//No need to do anything, we already have the label, the app will just show the label
			break;
		case Phone.TYPE_HOME:
			label = getString(R.string.Dialout_Phone_Type_Home);
			break;
		case Phone.TYPE_MOBILE:
			label = getString(R.string.Dialout_Phone_Type_Mobile);
			break;
		case Phone.TYPE_MAIN:
			label = getString(R.string.Dialout_Phone_Type_Main);
			break;
		case Phone.TYPE_WORK:
		case Phone.TYPE_WORK_MOBILE:
			label = getString(R.string.Dialout_Phone_Type_Work);
			break;
		case Phone.TYPE_OTHER:
		default:
			label = getString(R.string.Dialout_Phone_Type_Other);
			break;
		}
		return label;
	}
	
	/**
	 * Used before the contact picker opens, so a cancelled pick leaves an empty field and no
	 * leftover contact details.
	 */
	private void clearPhoneNumberInput()
	{
		_phoneNumber.setText("");
		clearPhoneDetails();
	}
	
	private void clearPhoneDetails()
	{
		_calleeName.setText("");
		_calleeName.setTag(R.id.Dialout_Current_Callee_Name_Tag, null);
		// The type is stored as -1 instead of null because onClick unboxes this tag into an int.
		_calleeName.setTag(R.id.Dialout_Current_Callee_Type_Tag, -1);
		_calleeName.setTag(R.id.Dialout_Current_Callee_Label_Tag, null);
	}
	
	@Override
	public void onCancel(DialogInterface dialog)
	{
		super.onCancel(dialog);
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.MakeCallButton:
			String number = _phoneNumber.getText().toString();
			
			String name = (String) _calleeName.getTag(R.id.Dialout_Current_Callee_Name_Tag);
			// These tags were last set by onContactPicked or reset by clearPhoneDetails; a typed
			// number carries a null name, a null label and type -1.
			int type = (Integer) _calleeName.getTag(R.id.Dialout_Current_Callee_Type_Tag);
			String label = (String) _calleeName.getTag(R.id.Dialout_Current_Callee_Label_Tag); 

			// The listener keeps the activity rather than the fragment because the dialog is
			// dismissed straight after this call.
			DialoutService.getInstance().makeCall(number, new DialoutResponseListener(getActivity(), number, name, type, label));
			
			// On the first dialout use, asks for a feedback prompt, then resets the feature's
			// first-use marker.
			if (LabsSharedPreferences.isFirstUse(LabsFeature.DIALOUT))
			{
				LabsSharedPreferences.setPromptUserForFeedback(true);
				LabsSharedPreferences.resetFirstUse(LabsFeature.DIALOUT);
			}
			
			// Dismisses even if the activity has already saved its state, where a plain dismiss
			// would throw.
			dismissAllowingStateLoss();
			break;
		case R.id.PickAContactView:
			clearPhoneNumberInput();
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            // Restricting the type to phone rows makes the picker return a phone data URI, which
            // onActivityResult then queries.
            intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
            startActivityForResult(intent, PICK_CONTACT_REQUEST_CODE);
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Retained so the fragment and its recent-calls adapter survive configuration changes such
		// as rotation.
		setRetainInstance(true);
		
		_recentCallsAdapter = new DialoutRecentCallsAdapter(getActivity());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.dialout_make_call_fragment, container, false);
		
		//Make it so that the dialog will stick until the user actually does something, not when they tap outside the edge of it.
		Dialog dialog = getDialog();
		// getDialog is null when the fragment is embedded rather than shown as a dialog, so the
		// setting applies only when a dialog exists.
		if (dialog != null)
		{
			dialog.setCanceledOnTouchOutside(false);
		}
		
		_makeCall = (Button)view.findViewById(R.id.MakeCallButton);
		_makeCall.setOnClickListener(this);
		
		_phoneNumber = (EditText)view.findViewById(R.id.PhoneNumber);
		_phoneNumber.addTextChangedListener(this);
		
		_calleeName = (TextView)view.findViewById(R.id.CalleeName);
		view.findViewById(R.id.PickAContactView).setOnClickListener(this);
		
		ListView recentCalls = (ListView)view.findViewById(R.id.RecentCalls);
		recentCalls.setAdapter(_recentCallsAdapter);
		recentCalls.setOnItemClickListener(this);
		
		return view;
	}

	@Override
	public void afterTextChanged(Editable s)
	{
		// Any edit drops the picked contact details, including the setText call made in
		// onContactPicked.
		clearPhoneDetails();
		String remaining = PhoneNumberUtils.extractNetworkPortion(s.toString());
		// Make Call is enabled only while the dialable part of the text forms a valid number.
		_makeCall.setEnabled(DialoutService.isAValidNumber(remaining));
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}	
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}	

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Recent-call rows are cursor rows, read by the column names of the recent-calls store.
		Cursor selectedCall = (Cursor)_recentCallsAdapter.getItem(position);
		
		String number = selectedCall.getString(selectedCall.getColumnIndex("phone_number"));

		String name = selectedCall.getString(selectedCall.getColumnIndex("display_name"));
		int type = selectedCall.getInt(selectedCall.getColumnIndex("phone_type")); 
		String label = selectedCall.getString(selectedCall.getColumnIndex("custom_label"));
		
		// A tapped recent call is dialled straight away without passing through the number field
		// or its validation.
		DialoutService.getInstance().makeCall(number, new DialoutResponseListener(getActivity(), number, name, type, label));
		dismissAllowingStateLoss();
	}
}
