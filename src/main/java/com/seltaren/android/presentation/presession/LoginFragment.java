/*
 * Drives the organizer login form, with an email field, a password field, a login button and links
 * for a forgotten password and a free trial. onCreateView finds and wires the views by hand and
 * registers with sessionManager as both a panel listener and an action listener. Each edit
 * revalidates both fields with LoginValidator, which toggles the login button. attemptLogin checks
 * connectivity and then calls sessionManager.login; progress, dismissal and error outcomes come
 * back through session callbacks. Each error dialog uses the shared LoginDialogListener. The email
 * is kept in SecurePrefs across onPause and onStart, the password is blanked on every start, and
 * the help bubble is disabled on tablets.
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

import com.seltaren.android.gotomeeting.R;
import com.seltaren.android.presentation.util.ClearableEditText;
import com.google.inject.Inject;

import roboguice.fragment.RoboFragment;
import roboguice.inject.ContextSingleton;

import unnamed.AppEnvironment;
import unnamed.DialogFactory;
import unnamed.DialogHelper;
import unnamed.DialogHelper2;
import unnamed.FocusNavigator;
import unnamed.Log2;
import unnamed.Log3;
import unnamed.LoginValidator;
import unnamed.NetworkInformation;
import unnamed.SecurePrefs;
import unnamed.SessionControl;

@ContextSingleton
public class LoginFragment extends RoboFragment 
		implements 
			DialogInterface.OnKeyListener, TextWatcher, View.OnClickListener, 
			View.OnFocusChangeListener, View.OnKeyListener, TextView.OnEditorActionListener,
			PreSessionLayout.LayoutListener, SessionControl.SessionActionListener, SessionControl.SessionPanelListener { 
	
	private PreSessionLayout layout;
    private ClearableEditText emailField;
    private ClearableEditText passwordField;
    private Button loginButton;
    private Button emailClearButton;
    private Button passwordClearButton;
    private FocusNavigator inputHelper;
    private LoginValidator loginValidator;
    private Activity activity;
    /**
     * One instance handles the buttons of every login error dialog, so each of those dialogs
     * clears the password.
     */
    private LoginDialogListener dialogListener;
    
    @Inject private SessionControl sessionManager;
    
    private Boolean helpBubbleShown = false;
    /**
     * Set to true on tablets in onCreateView, which turns showHelpBubble, hideHelpBubble and
     * resetHelpBubble into no-ops.
     */
    private Boolean helpSuppressed = false;
    
	/**
	 * Used by the neutral dialog button: it empties the password, focuses it and forces the soft
	 * keyboard up so it can be retyped. The toggle is skipped if no InputMethodManager is
	 * returned.
	 */
	private void clearPassword() {
		passwordField.setText("");
		passwordField.requestFocus();
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
    		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		return;
	}
	
    /**
     * The keyboard is hidden first. If isAudioConnected is false, a lost-connection dialog is
     * shown and login is never called. Otherwise the raw, untrimmed field text is passed on, and
     * the result comes back through the SessionActionListener callbacks.
     */
    private void attemptLogin() {
    	DialogHelper.hideKeyboard(activity);
    	if (NetworkInformation.getInstance().isAudioConnected()) {
    		sessionManager.login(emailField.getText().toString(), passwordField.getText().toString());
    	}
    	else {
    		AlertDialog.Builder adb = DialogFactory.createDialog(getActivity(), 3, dialogListener, R.string.Lost_Connection_Title, R.string.Lost_Connection);
    		DialogHelper2.getInstance().showDialog(adb.create(), getActivity());
    	}
    }
        
    public void showHelpBubble() {
		synchronized(helpBubbleShown) {
	    	if((!helpBubbleShown) && (!helpSuppressed)) {
	    		layout.slideUp();
	            helpBubbleShown = true;
	    	}
		}
    }

    /**
     * Both fields are validated together. When they are valid, the password's IME action becomes
     * GO, so its keyboard action logs in through onEditorAction; otherwise it becomes NEXT.
     */
    public void afterTextChanged(Editable s) {
    	//Do any enabling and disabling of the button
		if (loginValidator.isValid(emailField.getText().toString(), passwordField.getText().toString())) {
			passwordField.setImeOptions(EditorInfo.IME_ACTION_GO);
			DialogHelper.enableButton(loginButton);
		} 
		else {
			passwordField.setImeOptions(EditorInfo.IME_ACTION_NEXT);		
			DialogHelper.disableButton(loginButton);
		}
    }

    public void hideHelpBubble() {
    	synchronized(helpBubbleShown) {
	    	if(helpBubbleShown && (!helpSuppressed)) {
		    	layout.slideDown();
		        helpBubbleShown = false;
	    	}
    	}
    }

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}
	
	public void resetHelpBubble() {
		synchronized(helpBubbleShown) {
			if(!helpSuppressed) {
				layout.reset();
				helpBubbleShown = false; 
			}
		}
	}
	
	@Override
	public void onLayoutSettled() {
		hideHelpBubble();
	}
	
	/**
	 * Passing this fragment as the dialog's key listener routes Back during the login to
	 * onKey(DialogInterface...), which cancels it.
	 */
	@Override
	public void onProgress() {
		DialogHelper.showProgressDialog(activity, getString(R.string.Logging_In), this);
	}

	@Override
	public void onDismiss() {
		DialogHelper.dismissCurrentDialog();
	}

	@Override
	public void onLoginFailed() {
		// The builder is created on the calling thread and only shown through runOnUiThread;
		// onJoinFailed, onAccountLocked and onNoPlan follow the same pattern.
		final AlertDialog.Builder adb = DialogFactory.createDialog(activity, 3, dialogListener, R.string.Login_Error_Title, R.string.Login_Invalid_Credentials);
		// Show on the UI thread
		activity.runOnUiThread(new Runnable() {
			public void run() {
				DialogHelper2.getInstance().showDialog(adb.create(), activity);
			}
		});
	}

	@Override
	public void onJoinFailed() {
		final AlertDialog.Builder adb = DialogFactory.createDialog(activity, 3, dialogListener, R.string.Login_Error_Title, R.string.Join_Failed_Message);
		// Show on the UI thread
		activity.runOnUiThread(new Runnable() {
			public void run() {
				DialogHelper2.getInstance().showDialog(adb.create(), activity);
			}
		});
	}

	@Override
	public void onAccountLocked() {
		final AlertDialog.Builder adb = DialogFactory.createDialog(activity, 3, dialogListener, R.string.Login_Error_Title, R.string.Login_Account_Locked);
		// Show on the UI thread
		activity.runOnUiThread(new Runnable() {
			public void run() {
				DialogHelper2.getInstance().showDialog(adb.create(), activity);
			}
		});
	}

	@Override
	public void onNoPlan() {
		// The positive button of this dialog is handled by LoginDialogListener, which opens the
		// commerce URL.
		final AlertDialog.Builder adb = DialogFactory.createDialog(activity, 4, dialogListener, R.string.Login_Error_Title, R.string.Account_Doesnt_Have_G2M_Plan_Message);
		// Show on the UI thread
		activity.runOnUiThread(new Runnable() {
			public void run() {
				DialogHelper2.getInstance().showDialog(adb.create(), activity);
			}
		});
	}

    public void onClick(View v) {
    	switch (v.getId()) {
    	case R.id.LoginButton:
    		attemptLogin();
    		break;
    	case R.id.ForgotPassword:    		
    		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.Forgot_Password_URL))));
    		break;    	
    	case R.id.LoginFreeTrialButton:
    		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.Sign_Up_URL))));
    		break;
    	default:
    		// A new Exception is passed only so the log records where the unexpected click came
    		// from.
    		Log3.logException("Default case for onClick() reached, this should not happen.", new Exception());
    		break;
    	}
    }
 

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.login, container, false);
		
		// On tablets the help bubble is suppressed before any listener can call showHelpBubble.
		if(AppEnvironment.getInstance().isTablet()) {
			helpSuppressed = true;
		}
		
		activity = getActivity();
		
        loginValidator = new LoginValidator();
        
        // The userid
        emailField = (ClearableEditText) v.findViewById(R.id.LoginEmail);
        emailField.setOnFocusChangeListener(this);
        emailField.setOnEditorActionListener(this);
        emailField.addTextChangedListener(this);
        emailClearButton = (Button)v.findViewById(R.id.LoginEmailClearButton);
        emailField.setClearButton(emailClearButton);
        emailField.setOnKeyListener(this);
        
        // The password
        passwordField = (ClearableEditText) v.findViewById(R.id.LoginPassword);
        passwordField.setOnFocusChangeListener(this);
        passwordField.setOnEditorActionListener(this);
        passwordField.addTextChangedListener(this);
        passwordClearButton = (Button)v.findViewById(R.id.LoginPasswordClearButton);
        passwordField.setClearButton(passwordClearButton);
        passwordField.setOnKeyListener(this);
        
        // The login button
        loginButton = (Button) v.findViewById(R.id.LoginButton);
        loginButton.setOnClickListener(this);
        DialogHelper.disableButton(loginButton);
        
        inputHelper = new FocusNavigator();
        inputHelper.addView(emailField);
		inputHelper.addView(passwordField);
		
		layout = (PreSessionLayout)v.findViewById(R.id.LoginLayout);
        
        //Register to know when the forgot password link was clicked
        final TextView t = (TextView)v.findViewById(R.id.ForgotPassword);
        t.setOnClickListener(this);
        
        Button freeTrialButton = (Button)v.findViewById(R.id.LoginFreeTrialButton);
		// The layout may not contain a free-trial button, so wiring and hiding it are skipped when
		// it is missing; the section is hidden when the display name equals "CN".
		if(freeTrialButton != null)
        {
			freeTrialButton.setOnClickListener(this);

			if(NetworkInformation.getInstance().getDisplayName().equals("CN")){
			    v.findViewById(R.id.LoginFreeTrialLayout).setVisibility(View.GONE);
			}
        }
        
    	dialogListener = new LoginDialogListener();
    	
		//Start listening to the help bubble
		if(!AppEnvironment.getInstance().isTablet()) {
			layout.addListener(this);
		}

        // The casts choose the addListener overload, because this class implements both listener
        // types and an uncast call would be ambiguous.
        sessionManager.addListener((SessionControl.SessionPanelListener)this);
		sessionManager.addListener((SessionControl.SessionActionListener) this);

		return v;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Undoes the registrations from onCreateView, including the phone-only layout listener.
		if(activity != null) {
			if(!AppEnvironment.getInstance().isTablet()) {
				layout.removeListener(this);
			}
			
			sessionManager.removeListener((SessionControl.SessionPanelListener)this);
			sessionManager.removeListener((SessionControl.SessionActionListener)this);
			
			Log2.debug("LoginFragment.onDestroy() called");
		}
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
					attemptLogin();
					break;
				default:
					Log2.info("LoginFragment: Unhandled case in onEditorAction");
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
		if(v instanceof EditText)
		{
			if(hasFocus)
			{
				//Show the help Bubble
				showHelpBubble();
			}
		}
	}
	
	@Override
    public boolean onKey (DialogInterface dialog, int keyCode, KeyEvent event) {
		boolean handled = true;

		switch(keyCode) {
		case KeyEvent.KEYCODE_SEARCH:
			break;
		case KeyEvent.KEYCODE_MENU:
			break;
		case KeyEvent.KEYCODE_BACK:
			sessionManager.cancelLogin();
			DialogHelper.dismissCurrentDialog();
			break;
		default:
			handled = false;
			break;
		}

		return handled;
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
					//If the password field has focus and the button is enabled
					//we go to the button, otherwise on to the next field
					if((passwordField.hasFocus() == true) && loginButton.isEnabled()) {
						//Request focus
						loginButton.setFocusableInTouchMode(true);
						v = loginButton;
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
        
		//Remove the soft keyboard
		DialogHelper.hideKeyboard(activity);

        // Only the email is saved, untrimmed; the password is never stored.
        SecurePrefs.setOrganizerEmailName(emailField.getText().toString());
	}

	@Override
	public void onStart() {
		super.onStart();
		
		//Populate UI with the stored email
        String oldName = SecurePrefs.getOrganizerEmailName();
        // Restoring the email and blanking the password both fire afterTextChanged, so the login
        // button reflects the validator's verdict on the new values.
        emailField.setText(oldName);
        passwordField.setText("");
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	class LoginDialogListener implements DialogInterface.OnClickListener {
		private LoginDialogListener() {
		}

		public void onClick(DialogInterface dialog, int which) {
			// Neutral runs clearPassword and falls through to the negative branch, which also
			// empties the password. Positive opens the commerce URL. Every click ends by
			// dismissing the dialog.
			switch (which) {
				case DialogInterface.BUTTON_NEUTRAL:
					clearPassword();
					// falls through
				case DialogInterface.BUTTON_NEGATIVE:
					passwordField.setText("");
					break;
				case DialogInterface.BUTTON_POSITIVE:
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.Global_Commerce_URL))));
					break;
				default:
					break;
			}
			dialog.dismiss();
		}
	}
}
