/*
 * Drives the login screen where the user types a meeting ID, a name and an optional email and then
 * joins a session. Text watchers and editor listeners keep the meeting ID in xxx-xxx-xxx form,
 * enable the join button and move focus between fields. joinMeeting2 validates the input, saves
 * the name and email, shows a progress dialog and starts the join while holding the shared static
 * lock. Results come back as handler messages through handleActivityMessage, which dismisses the
 * progress, re-enables the button and branches into session events, upgrade prompts or join
 * errors. The flags joining, validationFailed, versionCheckSkipped and joinPending tie together
 * the join, the daily version check, the upgrade dialogs and the refilling of fields on resume.
 */
package com.seltaren.android.presentation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.android.gotomeeting.G2MDebugSetting;
import com.seltaren.android.gotomeeting.R;

import java.util.Calendar;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.AlertDialogBuilder;
import unnamed.AppLogger;
import unnamed.FieldValidator;
import unnamed.InitTask;
import unnamed.MeetingIdValidator;
import unnamed.PreferenceStore;
import unnamed.SessionController;
import unnamed.SessionEvent;
import unnamed.SessionInfo;
import unnamed.UpgradeInfo;
import unnamed.UserRole;
import unnamed.UserSession;
import unnamed.VersionCheckTask;

public class LoginActivity extends
		UIControllerChildActivity {

	private static final String TAG = LoginActivity.class.getName();
	/**
	 * Static, so every instance of this activity and any caller of getLock share one lock. It is
	 * reentrant, so a thread that already holds it in onResume can take it again inside
	 * joinMeeting2.
	 */
	private static ReentrantLock meetingLock = new ReentrantLock();

	// UI Fields
	private EditText meetingIdField = null;
	private EditText nameField = null;
	private EditText emailField = null;
	/**
	 * Field that held focus when a session event (message 16) arrived; message 43 gives focus back
	 * to it.
	 */
	private EditText focusedField = null;
	private LinearLayout logoLayout = null;
	private LinearLayout innerLayout = null;

	private Button joinButton = null;

	private ProgressController progressController = null;

	/**
	 * Mirrors whether updateJoinButton last found the form valid; the editor listeners read it to
	 * decide whether Enter joins or only moves focus.
	 */
	private boolean joinEnabled = false;
	/**
	 * Set when name or email validation fails. While set, onPause keeps the stored email instead
	 * of the typed one, and onResume skips refilling the fields so the bad input stays for
	 * correction.
	 */
	private boolean validationFailed = false;

	private MeetingIdValidator meetingIdValidator = null;
	private SessionController sessionHandler = null;
	private InputMethodHandler uiHandler = null;

	/**
	 * Guards against starting a second join while one is running. Set in joinMeeting2, and cleared
	 * by validation failures or by ProgressController.dismissProgress.
	 */
	private boolean joining = false;
	/**
	 * Passed to the join call. Set when the user dismisses an optional upgrade or no upgrade URL
	 * is known, and reset on every resume that passes validation.
	 */
	private boolean versionCheckSkipped = false;

	/**
	 * Records that a join was running when an upgrade prompt interrupted it, so retryJoinIfPending
	 * can restart it after the prompt is dismissed.
	 */
	private boolean joinPending = false;

	/**
	 * The one progress dialog owned by ProgressController; null when none is showing.
	 */
	private ProgressDialog progressDialog = null;

	// Initialization task, run on creation until initialization is done.
	private AsyncTask<Void, Void, Void> initTask = new InitTask(this);

	// Set once initialization has been performed.
	private static boolean initialized = false;

	/**
	 * Native method whose only caller in this class is the static callInitJNI wrapper.
	 */
	private native void _initJNI(String key);

	/**
	 * Exposes the shared meeting lock so code outside this activity can take the same lock.
	 */
	public static ReentrantLock getLock(){
		return meetingLock;
	}
	/**
	 * Owns the progress dialog shown during a join. Dismissing the dialog also clears the joining
	 * flag, so the end of the progress and the end of the join state always happen together.
	 */
	private class ProgressController {
		/**
		 * Safe to call when no dialog exists; it still resets joining and drops the dialog
		 * reference.
		 */
		public void dismissProgress() {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			joining = false;
			progressDialog = null;
		}

		/**
		 * Replaces any earlier dialog reference with a new dialog. The style argument is a
		 * ProgressDialog style constant.
		 */
		public void showProgress(Context context, String message,
				boolean cancelable, int style) {
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(message);
			progressDialog.setCancelable(cancelable);
			progressDialog.setProgressStyle(style);
			progressDialog.setOnKeyListener(new ProgressKeyListener());
			progressDialog.show();
		}

		/**
		 * Returning true for MENU and SEARCH consumes them while the dialog is up. Every other
		 * key, BACK included, returns false and gets the dialog's default handling, which cancels
		 * only if the dialog is cancelable.
		 */
		private class ProgressKeyListener implements DialogInterface.OnKeyListener {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				boolean result = false;

				switch (keyCode) {
				// Eat these buttons.
				case KeyEvent.KEYCODE_MENU:
				case KeyEvent.KEYCODE_SEARCH:
					result = true;
					break;
				}

				return result;
			}
		}
	}

	/**
	 * Handles both the optional and the mandatory upgrade dialogs. For a mandatory upgrade no
	 * choice sets versionCheckSkipped or retries the interrupted join.
	 */
	private class UpgradeDialogListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {

			// Action: update the EP version.
			case DialogInterface.BUTTON_POSITIVE:
				dialog.dismiss();

				// For an optional upgrade, going to the store still marks the check as skipped, so
				// a later join in this resume does not prompt again.
				if (!UpgradeInfo.isMandatory()) {
					versionCheckSkipped = true;
				}

				openUrl(UpgradeInfo.getUpgradeUrl());
				break;

			// Action: continue without updating.
			case DialogInterface.BUTTON_NEGATIVE:
				dialog.dismiss();

				// Declining an optional upgrade resumes the join that the prompt interrupted, if
				// there was one.
				if (!UpgradeInfo.isMandatory()) {
					versionCheckSkipped = true;

					retryJoinIfPending();
				}

				break;

			default:
				AppLogger.logCoded(30,
						"UpgardeDialog: Invalid case reached in onClick");
				break;
			}
		}

		/**
		 * Cancelling (for example with BACK) is treated like the negative button: for an optional
		 * upgrade the check is skipped and a pending join is retried.
		 */
		@Override
		public void onCancel(DialogInterface dialog) {
			dialog.dismiss();

			if (!UpgradeInfo.isMandatory()) {
				versionCheckSkipped = true;

				retryJoinIfPending();
			}
		}

	}

	/**
	 * Buttons of the dialog shown when a non-impromptu webinar rejects the user as a duplicate
	 * attendee. Both choices clear the pending registration; only the positive one opens a
	 * registration page.
	 */
	private class DuplicateAttendeeDialogListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {

			case DialogInterface.BUTTON_POSITIVE:
				dialog.dismiss();
				G2MApplication.pendingRegistration = "";

				// Fills the Webinar_Register_URL format with the current meeting ID and the
				// registration key, using the debug default key when the stored key is empty.
				String redirectUrl = String.format(getString(R.string.Webinar_Register_URL), G2MApplication.meetingId,
						(G2MApplication.registrationKey.equals("") ? G2MDebugSetting.getDefaultRegistrationKey()
								: G2MApplication.registrationKey));

				Intent registrationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(redirectUrl));
				startActivity(registrationIntent);
				break;

			case DialogInterface.BUTTON_NEGATIVE:
				dialog.dismiss();
				G2MApplication.pendingRegistration = "";

				break;

			default:
				AppLogger.logCoded(30,
						"DuplicateAttendeeDialog: Invalid case reached in onClick");
				break;
			}
		}
	}

	/**
	 * Runs keyboard show (101) and hide (100) requests against whatever view is focused when the
	 * message is processed, not when it was sent. Nothing happens if no view has focus.
	 */
	private class InputMethodHandler extends Handler {
		@Override
		public void handleMessage(Message message) {
			InputMethodManager imm;
			View focusedField = getCurrentFocus();

			switch (message.what) {
			case 101:
				if (focusedField != null) {
					imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					if (imm != null) {
						imm.showSoftInput(focusedField, InputMethodManager.SHOW_FORCED);
					}
				}
				break;
			case 100:
				if (focusedField != null) {
					imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					if (imm != null) {
						imm.hideSoftInputFromWindow(focusedField.getWindowToken(), 0);
					}
				}

				break;
			}

			super.handleMessage(message);
		}
	}

	/**
	 * Passed to VersionCheckTask so that its result messages go through handleActivityMessage like
	 * every other activity message.
	 */
	private class MessageHandler extends Handler {
		@Override
		public void handleMessage(Message message) {
			handleActivityMessage(message);
			super.handleMessage(message);
		}
	}

	/**
	 * Clicking a field shows its cursor again, since joinMeeting2 hides all three cursors.
	 */
	private class ViewClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.Meeting_ID:
				meetingIdField.setCursorVisible(true);
				break;

			case R.id.Name:
				nameField.setCursorVisible(true);
				break;

			case R.id.Email:
				emailField.setCursorVisible(true);
				break;

			case R.id.Join_Meeting:
				joinMeeting2();
				break;
			case R.id.icon_settings_gear:
				Intent tabletSettingsIntent = new Intent(LoginActivity.this, ApplicationSettingsActivityForTablet.class);
				startActivity(tabletSettingsIntent);
				break;
			default:
				AppLogger.warn(TAG + ": Invalid case reached in onClick");
				break;
			}
		}
	}

	/**
	 * Rebuilds the xxx-xxx-xxx form from the digits alone. For "123456789", stripDashes leaves
	 * nine characters, a dash goes in at index 3 ("123-456789", length 10), then at index 7,
	 * giving "123-456-789". For "12345" the text becomes "123-45" (length 6), so the second dash
	 * is not added.
	 */
	private void formatMeetingId(Editable editable) {
		stripDashes(editable);

		// Create a formatted meeting ID.
		if (editable.length() >= 3) {
			// insert first dash
			editable.insert(3, Character.toString('-'));
		}

		if (editable.length() >= 7) {
			// insert second dash
			editable.insert(7, Character.toString('-'));

		}
	}

	/**
	 * Static entry point that lets other code call the private native method on a given activity.
	 */
	public static void callInitJNI(LoginActivity activity, String key) {
		activity._initJNI(key);
	}

	/**
	 * Re-checks the join button each time the name changes. The email field has no such watcher
	 * because isFormValid does not look at the email.
	 */
	private class ButtonStateTextWatcher implements TextWatcher {
		@Override
		public void afterTextChanged(Editable s) {
			updateJoinButton();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// No action taken.
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// No action taken.
		}
	}

	/**
	 * Meeting ID text watcher.
	 * 
	 * Simply formats the text contained in the meeting ID field to conform to
	 * the xxx-xxx-xxx format.
	 */
	private class MeetingIdTextWatcher implements TextWatcher {
		/**
		 * True while afterTextChanged edits the text, so the callbacks those edits trigger are
		 * ignored and the watcher does not recurse.
		 */
		private boolean busy;
		private boolean backspacing;

		/**
		 * Set by beforeTextChanged when the pending change removes exactly one dash with no
		 * selection. deletePosition is that dash's index, and backspacing tells whether the caret
		 * sat just after it.
		 */
		private boolean deleting;
		private int deletePosition;

		/**
		 * Deleting a dash alone would have no effect, because formatting puts it straight back, so
		 * a digit next to it is removed as well. Backspace on "123-456" with the caret after the
		 * dash leaves "123456"; delete(2,3) gives "12456", which is formatted to "124-56". A
		 * forward delete from index 3 removes index 3 instead: "12356" becomes "123-56".
		 */
		@Override
		public void afterTextChanged(Editable editable) {
			if (!busy) {
				busy = true;

				// deletePosition of 0 is skipped because there is no character before it to
				// remove. The length checks keep both delete calls inside the shortened text.
				if (deleting && deletePosition > 0) {
					if (backspacing) {
						if (deletePosition - 1 < editable.length()) {
							editable.delete(deletePosition - 1, deletePosition);
						}
					} else {
						if (deletePosition < editable.length()) {
							editable.delete(deletePosition,
									deletePosition + 1);
						}
					}
				}

				formatMeetingId(editable);

				int position = meetingIdField.getSelectionStart();

				meetingIdField.setSelection(position);

				busy = false;

				// Runs after busy is cleared so that the button reflects the final formatted text.
				updateJoinButton();
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			if (!busy) {
				int selectionStart = Selection.getSelectionStart(s);
				int selectionEnd = Selection.getSelectionEnd(s);

				// Matches only a single-character deletion (count 1, after 0) of a '-' with a
				// collapsed selection. Pasting, typing or deleting a range clears deleting, so
				// afterTextChanged only reformats.
				if (s.length() > 1 && count == 1 && after == 0 && s.charAt(start) == '-'
						&& selectionStart == selectionEnd) {
					deleting = true;
					deletePosition = start;

					// A caret one past the deleted dash means backspace, so the digit before the
					// dash goes; otherwise forward delete is assumed and the digit after it goes.
					if (selectionStart == start + 1) {
						backspacing = true;
					} else {
						backspacing = false;
					}
				} else {
					deleting = false;
				}
			}
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (!busy) {
				// Only user edits made while the field has focus clear the stored meeting ID and
				// registration key. A setText on an unfocused field keeps them.
				if (!G2MApplication.meetingId.equals(s.toString()) && meetingIdField.hasFocus()) {
					G2MApplication.meetingId = "";
					G2MApplication.registrationKey = "";
				}
			}
		}
	}

	private class EmailEditorActionListener implements TextView.OnEditorActionListener {
		@Override
		public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
			boolean result = false;

			// Acts only while the email field has focus, and only on a null event (soft keyboard
			// actions) or ACTION_DOWN, so a hardware Enter is not handled twice on down and up.
			if (emailField.hasFocus() && (event == null || event.getAction() == KeyEvent.ACTION_DOWN)) {
				switch (actionId) {
				case EditorInfo.IME_ACTION_GO:
					joinMeeting2();

					result = true;
					break;

				case EditorInfo.IME_ACTION_NEXT:
					emailField.clearFocus();
					meetingIdField.requestFocus();

					result = true;
					break;

				default:
					AppLogger.warn(TAG + ": Unhandled case in EmailEditorAction::onEditorAction");

					// Catch return button.
					if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
						// A hardware Enter joins when the form is valid; otherwise it moves focus
						// to the meeting ID.
						if (joinEnabled) {
							joinMeeting2();
						} else {
							meetingIdField.requestFocus();
						}

						result = true;
					}
				}
			}

			return result;
		}

	}

	private class NameEditorActionListener implements TextView.OnEditorActionListener {
		@Override
		public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
			boolean result = false;

			// Same focus and ACTION_DOWN filter as the email listener. NEXT moves to the email
			// field, and Enter joins or moves there.
			if (nameField.hasFocus() && (event == null || event.getAction() == KeyEvent.ACTION_DOWN)) {
				switch (actionId) {
				case EditorInfo.IME_ACTION_NEXT:
					nameField.clearFocus();
					emailField.requestFocus();

					result = true;
					break;

				default:
					// Catch return button.
					if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
						if (joinEnabled) {
							joinMeeting2();
						} else {
							emailField.requestFocus();
						}
						result = true;
					}
				}
			}

			return result;
		}
	}

	private class MeetingIdEditorActionListener implements TextView.OnEditorActionListener {
		@Override
		public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
			boolean result = false;

			// Same filter for the meeting ID field. NEXT moves to the name field, and Enter joins
			// or moves there.
			if (meetingIdField.hasFocus() && (event == null || event.getAction() == KeyEvent.ACTION_DOWN)) {
				switch (actionId) {
				case EditorInfo.IME_ACTION_NEXT:
					meetingIdField.clearFocus();
					nameField.requestFocus();

					result = true;
					break;

				default:
					AppLogger.warn(TAG + ": Unhandled case in MeetingIDEditorAction::onEditorAction");

					// Catch return button.
					if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
						if (joinEnabled) {
							joinMeeting2();
						} else {
							nameField.requestFocus();
						}
						result = true;
					}
				}
			}

			return result;
		}
	}

	/**
	 * Only closes the dialog; used as the single button of error dialogs.
	 */
	private static class DismissDialogListener implements DialogInterface.OnClickListener {
		public DismissDialogListener() {
		}

		@Override
		public void onClick(DialogInterface dialog, int id) {
			dialog.dismiss();
		}
	}
	
	/**
	 * Static flag checked in onCreate; once set to true, later activity instances do not run
	 * InitTask again. Returns the value just stored.
	 */
	public static boolean setInitialized(boolean init){
		initialized = init;
		return initialized;
	}

	/**
	 * Removes every '-', keeping index on the same position after a deletion so that adjacent
	 * dashes are all caught. When the loop ends, index equals the length, so anything past nine
	 * characters is cut: "123-456-7890" becomes "1234567890" and then "123456789".
	 */
	private void stripDashes(Editable editable) {
		int index = 0;

		// Delete vestigial formatting characters.
		while (index < editable.length()) {
			if (editable.charAt(index) == '-') {
				editable.delete(index, index + 1);
			} else {
				index++;
			}
		}

		if (index > 9) {
			editable.delete(9, index);
		}
	}

	/**
	 * launches the given url in browser
	 */
	private void openUrl(String url) {
		// A failure to start the browser, such as a malformed URL or no app to handle it, is
		// logged and otherwise ignored.
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			startActivity(intent);
		} catch (Exception e) {
			AppLogger.error(TAG + "Exception while launching APK URL: " + url + " : " + e.getMessage());
		}
	}

	/**
	 * Preference write failures are logged and ignored, so a save never interrupts a join or a
	 * pause.
	 */
	private void saveCredentials(String userName, String email) {
		// Set shared preferences with the user's credentials.
		try {
			PreferenceStore.setUserName(userName);
			PreferenceStore.setUserEmail(email);
		} catch (Exception ex) {
			AppLogger.warn("Exception while setting value to shared preference:" + ex.getMessage());
		}
	}

	/**
	 * Convenience method for showing an error dialog.
	 */
	private static void showErrorDialog(String title, String message, Context activity) {
		showErrorDialog(title, message, null, activity);
	}

	/**
	 * Convenience method for showing an error dialog.
	 */
	private static void showErrorDialog(String title, String message, String buttonText, Context activity) {
		// A null button text falls back to the Cancel_Button string. The Context is cast to
		// Activity, so callers must pass an Activity.
		String actualButtonText = buttonText == null ? activity.getString(R.string.Cancel_Button) : buttonText;

		DialogInterface.OnClickListener dismissHandler = new DismissDialogListener();
		AlertDialogBuilder dialog = AlertDialogBuilder.getInstance();

		dialog.setTitle(title);
		dialog.setIcon(android.R.drawable.ic_dialog_alert);
		dialog.setButtonText(actualButtonText);
		dialog.show((Activity) activity, -1, message, dismissHandler);
	}

	/**
	 * Validate format of string as meeting ID.
	 * 
	 * @param string
	 *            String to validate.
	 * 
	 * @return True if string is a meeting ID, false otherwise.
	 */
	private boolean isValidMeetingId(String string) {
		boolean result;
		// matches() must consume the whole input, so only exactly nine digits pass: "123456789"
		// passes, while the formatted "123-456-789" and "12345678" fail.
		Pattern p = Pattern.compile("(\\d{9})$");
		Matcher m = p.matcher(string);

		if (m.matches())
			result = true;
		else
			result = false;

		return result;
	}

	/**
	 * Enables or disables the join button
	 */
	private void updateJoinButton() {
		// Besides the button, switches the email keyboard's action between GO (which joins through
		// EmailEditorActionListener) and NEXT (which moves to the meeting ID).
		if (isFormValid()) {
			emailField.setImeOptions(EditorInfo.IME_ACTION_GO);
			joinButton.setEnabled(true);
			joinButton.setFocusable(true);
			joinEnabled = true;
		} else {
			emailField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
			joinButton.setEnabled(false);
			joinButton.setFocusable(false);
			joinEnabled = false;
		}
	}

	private boolean isFormValid() {

		// Meeting ID is required.
		String meetingId = meetingIdField.getText().toString();
		// Name is required.
		String name = nameField.getText().toString().trim();

		// Eleven characters is the formatted form, nine digits plus two dashes, so a partly typed
		// ID keeps the button disabled. Whitespace-only names count as empty.
		return meetingId.length() == 11 && !meetingId.equals("") && !name.equals("");
	}

	/**
	 * Synchronized together with the joining flag so that button clicks, editor actions, retries
	 * and intent-driven joins start at most one join at a time. Every early return resets joining
	 * and re-enables the button; on success both stay blocked until a result message arrives.
	 */
	private synchronized void joinMeeting2() {
		// ensure cursors for fields are not visible
		nameField.setCursorVisible(false);
		emailField.setCursorVisible(false);
		meetingIdField.setCursorVisible(false);

		if (!joining) {
			joining = true;
			joinButton.setClickable(false);
			// Get user input.

			String meetingIDString = meetingIdField.getText().toString().replaceAll("-", "");
			// The dash-free ID is published globally before any check, so onResume can put it back
			// after the activity is recreated.
			G2MApplication.meetingId = meetingIDString;

			// The meeting ID is blocked. Do not join the meeting.
			if (meetingIdValidator.isBlocked(meetingIDString)) {
				// unset joining

				joining = false;
				joinButton.setClickable(true);
			} else {
				String userName = nameField.getText().toString();
				String email = emailField.getText().toString();

				String progressMessage;
				String meetingId;
				// timeout (0) is passed to showProgress as the style argument, where 0 is
				// ProgressDialog's spinner style.
				int timeout = 0;
				boolean cancelable = false;

				// if this is a webinar and the fields were not filled out when
				// joining:
				if ((SessionInfo.getInstance().get(SessionInfo.SessionFlagKey.SESSION_IS_WEBINAR) != null)
						&& (SessionInfo.getInstance().get(SessionInfo.SessionFlagKey.SESSION_IS_WEBINAR))) {
					// and if this is an impromptu webinar
					if (SessionInfo.getInstance().get(SessionInfo.SessionFlagKey.SESSION_IS_IMPROMPTU) != null
							&& SessionInfo.getInstance().get(SessionInfo.SessionFlagKey.SESSION_IS_IMPROMPTU)) {
						// validate user name
						String error = FieldValidator.validateName(userName, this);

						// if there is an error with the user name
						if (!"VALID".equals(error)) {
							// Impromptu webinars require a valid name and a non-empty email. The
							// email's format is checked by the general rule that follows.
							validationFailed = true;

							showErrorDialog(getString(R.string.Invalid_FullName_Title),
									getString(R.string.Invalid_FullName_Message),
									this);

							nameField.setCursorVisible(true);

							// set focus on bad field
							nameField.requestFocus();

							joining = false;
							joinButton.setClickable(true);
							return;
						}

						// if there is an error with the email
						if ("".equals(email)) {
							validationFailed = true;

							showErrorDialog(getString(R.string.Email_Required_Title),
									getString(R.string.Email_Required),
									this);

							emailField.setCursorVisible(true);

							// set focus on bad field
							emailField.requestFocus();

							joining = false;
							joinButton.setClickable(true);
							return;
						}

						validationFailed = false;
					}
				}

				// An empty email is allowed for ordinary meetings. A non-empty one must pass
				// validateEmail, whose non-"VALID" result is shown as the message.
				if (!email.equals("")) {
					String result = FieldValidator.validateEmail(email, this);

					if (!"VALID".equals(result)) {
						validationFailed = true;

						showErrorDialog(getString(R.string.Provide_Valid_Email_Title),
								result, this);

						emailField.setCursorVisible(true);

						// set focus on bad field
						emailField.requestFocus();

						joining = false;
						joinButton.setClickable(true);
						return;
					}

					emailField.clearFocus();

					validationFailed = false;
				}

				// Credentials are saved trimmed before the join, so they persist even if the join
				// later fails.
				saveCredentials(userName.trim(), email.trim());

				progressMessage = getString(R.string.Joining_Meeting_Progress);

				meetingId = meetingIDString;

				// Hide the input method, as it's no longer needed, and may
				// obscure the
				// dialogs if it remains visible.
				uiHandler.sendEmptyMessage(100);

				// Show the joining progress dialog
				progressController.showProgress(this, progressMessage, cancelable, timeout);

				try {
					// The lock is acquired inside the try, and the finally unlocks it after
					// joinMeeting starts or throws. The user details are stored in UserSession
					// before joinMeeting is called.
					meetingLock.lock();

					// Store user data in the session.
					UserSession session = UserSession.getInstance();
					session.setName(userName.trim());
					session.setEmail(email.trim());

					// join meeting;
					meetingController.joinMeeting(meetingId, versionCheckSkipped);
				} catch (Exception ex) {
					AppLogger.error(TAG + ": exception in joinMeeting() " + ex.getMessage());
					// unset joining in case of an exception so the button can
					// be pressed again

					progressController.dismissProgress();

					// dismissProgress has already cleared joining, so re-enabling the button is
					// enough to allow another attempt.
					joinButton.setClickable(true);
				} finally {
					meetingLock.unlock();
				}
			}
		}
	}

	/**
	 * Handles a failed join (message 44) only for webinars. The error code decides the path:
	 * missing parameters, an unregistered or unknown user, a duplicate attendee, or an unsupported
	 * role. Any other code, or a non-webinar session, does nothing.
	 */
	private void handleJoinError() {
		boolean isWebinar = Boolean.TRUE.equals(SessionInfo.getInstance().get(SessionInfo.SessionFlagKey.SESSION_IS_WEBINAR));
		boolean isImpromptu = Boolean.TRUE.equals(SessionInfo.getInstance().get(SessionInfo.SessionFlagKey.SESSION_IS_IMPROMPTU));
		String errorCode = SessionInfo.getInstance().get(SessionInfo.SessionStringKey.SESSION_UNABLE_TO_PROCESS_ERROR);

		if (isWebinar) {
			// if it is missing a parameter
			if (errorCode.equals("MissingParam")) {

				// get a list of what is missing
				String missingParams = SessionInfo.getInstance().get(SessionInfo.SessionStringKey.SESSION_MISSING_PARAMS_LIST);

				// if it is an impromptu webinar
				if (isImpromptu) {

					// For impromptu webinars a missing first name, last name or email can be fixed
					// on this screen, so the fields are validated again to show which one is at
					// fault.
					if (missingParams.contains("First") || missingParams.contains("Last")
							|| missingParams.contains("Email")) {
						// re-validate the name and email fields
						validateWebinarFields();
					} else {
						// log the error
						AppLogger.error("LoginActivity: Missing a param when joining webinar, could not recover. MissingParams: "
								+ missingParams);

						// show generic "unable to join meeting"
						showMeetingUnableDialog();
					}

				} else {

					// if it is missing a UserID, go to additional registration
					if (missingParams.contains("UserID")) {
						// A non-impromptu webinar missing UserID sends the user to the
						// registration page from the session.
						openWebinarRegistration();
					} else {

						AppLogger.error("LoginActivity: Missing a param when joining webinar, could not recover. MissingParams: "
								+ missingParams);

						showMeetingUnableDialog();
					}
				}

			} else if (errorCode.equals("UserNotRegistered") || errorCode.equals("UserNotFound")) {
				openWebinarRegistration();
			} else if (errorCode.equals("DuplicateAttendee")) {
				String message = getString(R.string.Duplicate_Attendee_error_Message);

				try {
					// Fills the stored email into the message; if reading it throws, an empty
					// string is used instead.
					message = String.format(message, PreferenceStore.getUserEmail());
				} catch (Exception ex) {
					message = String.format(message, "");
				}

				// Impromptu attendees fix their email on this screen. Others get a dialog whose
				// Register button opens the registration page through
				// DuplicateAttendeeDialogListener.
				if (isImpromptu) {
					showErrorDialog(getString(R.string.Unable_To_Join_Webinar_Title), message,
							getString(R.string.Ok_Button), this);

					emailField.setCursorVisible(true);

					// set focus on bad field
					emailField.requestFocus();

				} else {
					DialogInterface.OnClickListener dismissHandler = new DuplicateAttendeeDialogListener();
					AlertDialogBuilder dialog = AlertDialogBuilder.getInstance();

					dialog.setTitleText(getString(R.string.Unable_To_Join_Webinar_Title));
					dialog.setIcon(android.R.drawable.ic_dialog_alert);

					dialog.showWithButtons(this, dismissHandler, R.string.Register_Button, R.string.Cancel_Button,
							message);

				}
			} else if (errorCode.equals("NotSupported")) {
				String title = getString(R.string.Unable_To_Join_Webinar_Title);
				String errorMsg = getString(R.string.Panelist_Organizer_Not_Supported_Error_Message);
				String closeButtonTxt = getString(R.string.Close_button);

				// The same 44 code that triggers handleJoinError is also passed to the dialog
				// helper when a panelist or organizer join is rejected.
				G2MApplication.dialogs.showError(this, title, errorMsg, closeButtonTxt,
						44);
			}
		}
	}

	/**
	 * Generic fallback when a missing-parameter error cannot be fixed on this screen.
	 */
	private void showMeetingUnableDialog() {
		// display the "Unable to join meeting" error
		String title = getString(R.string.Unable_To_Join_Meeting_Title);
		String errorMsg = G2MApplication.dialogs.getErrorMessage(9009);
		String closeButtonTxt = getString(R.string.Close_button);

		G2MApplication.dialogs.showError(this,
										 title,
										 errorMsg,
										 closeButtonTxt,
										 44);
	}

	/**
	 * Opens the registration URL stored in the session in an external viewer.
	 */
	private void openWebinarRegistration() {
		// start the registration screen
		Intent registrationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(SessionInfo.getInstance().get(
				SessionInfo.SessionStringKey.SESSION_WEBINAR_REGISTRATION_URL)));
		startActivity(registrationIntent);
	}

	/**
	 * Same name and email checks as the impromptu path of joinMeeting2, but reached after the
	 * server rejected the join. It also clears joining and re-enables the button.
	 */
	private void validateWebinarFields() {
		// Validate the webinar name and email fields.
		String userName = nameField.getText().toString();
		String email = emailField.getText().toString();

		// validate user name
		String error = FieldValidator.validateName(userName, this);

		// if there is an error with the user name
		if (!"VALID".equals(error)) {
			validationFailed = true;

			showErrorDialog(getString(R.string.Invalid_FullName_Title),
					getString(R.string.Invalid_FullName_Message),
					getString(R.string.Ok_Button), this);

			nameField.setCursorVisible(true);

			// set focus on bad field
			nameField.requestFocus();

			joining = false;
			joinButton.setClickable(true);
			return;
		}

		// if there is an error with the email
		if ("".equals(email)) {
			validationFailed = true;

			showErrorDialog(getString(R.string.Email_Required_Title),
					getString(R.string.Email_Required), getString(R.string.Ok_Button), this);

			emailField.setCursorVisible(true);

			// set focus on bad field
			emailField.requestFocus();

			joining = false;
			joinButton.setClickable(true);
			return;
		}

		validationFailed = false;
	}

	/**
	 * Runs at most once a day unless the check was skipped for this resume. Any exception is
	 * logged, so a broken preference never stops the screen from resuming.
	 */
	private void checkVersion() {
		try {
			if (!versionCheckSkipped) {
				boolean performCheck = false;
				Calendar today = Calendar.getInstance();
				Calendar nextCheck = Calendar.getInstance();
				long lastChecked = PreferenceStore.getLastVersionCheck();

				nextCheck.setTimeInMillis(lastChecked);
				// Adding one DAY_OF_WEEK moves the date forward by one day. If the last check was
				// Monday 09:00, a resume on Tuesday at 08:00 does nothing, while Tuesday at 09:01
				// starts a check.
				nextCheck.add(Calendar.DAY_OF_WEEK, 1);

				performCheck = today.after(nextCheck);

				if (performCheck) {
					// The time is recorded before the task starts, so a check that fails still
					// waits a day before the next attempt.
					PreferenceStore.setLastVersionCheck(today.getTimeInMillis());

					new VersionCheckTask(new MessageHandler()).execute();
				}
			}
		} catch (Exception e) {
			AppLogger.logException(
					"LoginActivity.checkVersion(): Could not check if new EP version is available.", e);
		}
	}

	/**
	 * Restarts the join only if one was interrupted and both the meeting ID and the name are
	 * non-empty.
	 */
	private void retryJoinIfPending() {
		// Retry if join was interupted.
		if (joinPending && meetingIdField.getText() != null && !meetingIdField.getText().toString().equals("")
				&& nameField.getText() != null && !nameField.getText().toString().equals("")) {
			// The flag is cleared before joining, so a prompt raised during the retried join
			// decides again whether the join is pending.
			joinPending = false;

			joinMeeting2();
		}
	}

	/**
	 * Code 38 builds a dialog with a single positive button (mandatory), and 37 adds a negative
	 * one (optional). Any other code leaves the title, message and buttons unset.
	 */
	private void showUpgradeDialog(int messageCode) {
		String title = null;
		String message = null;
		String positiveLabel = null;
		String negativeLabel = null;
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		UpgradeDialogListener listener = new UpgradeDialogListener();

		if (messageCode == 38) {
			title = getString(R.string.Mandatory_Upgrade_Title);
			message = getString(R.string.Mandatory_Upgrade_Message);
			positiveLabel = getString(R.string.Mandatory_Upgrade_Positive_Button);

			dialogBuilder.setPositiveButton(positiveLabel, listener);
		} else if (messageCode == 37) {
			title = getString(R.string.Optional_Upgrade_Title);
			message = getString(R.string.Optional_Upgrade_Message);
			positiveLabel = getString(R.string.Optional_Upgrade_Positive_Button);
			negativeLabel = getString(R.string.Optional_Upgrade_Negative_Button);

			dialogBuilder.setPositiveButton(positiveLabel, listener);
			dialogBuilder.setNegativeButton(negativeLabel, listener);
		}

		AlertDialog dialog = dialogBuilder.create();

		dialog.setIcon(android.R.drawable.ic_dialog_alert);
		dialog.setTitle(title);
		dialog.setMessage(message);
		// The cancel listener covers BACK and outside touches, which for an optional upgrade count
		// as declining.
		dialog.setOnCancelListener(listener);
		dialog.show();
	}

	/**
	 * The parent class gets the message first; if it handles it, only the progress is dismissed.
	 * Every case handled here, except the default, ends by dismissing the progress, re-enabling
	 * the join button and returning true.
	 */
	@Override
	public boolean handleActivityMessage(Message message) {
		boolean result = false;

		if ((result = super.handleActivityMessage(message))) {
			progressController.dismissProgress();
			joinButton.setClickable(true);
		} else {
			switch (message.what) {
			// Resets the controller created by an earlier 16 message.
			case 15:
				sessionHandler.reset();
				break;

			// Saves which field had focus before the session controller takes over, so message 43
			// can restore it.
			case 16:
				// Remember the focused field so it can be restored later.
				if (meetingIdField.isFocused()) {
					focusedField = meetingIdField;
				} else {
					focusedField = nameField.isFocused() ? nameField : emailField;
				}

				sessionHandler = new SessionController(this, (SessionEvent) message.obj);
				sessionHandler.dispatch(message.what);

				break;

			// Dispatches to the controller created by an earlier 16 message.
			case 17:
				sessionHandler.dispatch(message.what);
				break;

			// Optional upgrade.
			case 37: {
				// An empty or missing upgrade URL makes the optional prompt pointless, so the
				// check is skipped and an interrupted join restarts at once.
				String url = UpgradeInfo.getUpgradeUrl();

				if (url == null || url.equals("")) {
					// versionInfo page was not ready, so skip version
					// check & automatically progress.
					versionCheckSkipped = true;

					// joining must be copied before dismissProgress, because dismissProgress
					// resets joining to false.
					joinPending = joining;

					progressController.dismissProgress();
					joinButton.setClickable(true);

					retryJoinIfPending();

					// Returns early because the progress was already dismissed above and the retry
					// may have shown a new one that must stay.
					return true;
				} else {
					joinPending = joining;

					showUpgradeDialog(37);
				}

				break;
			}

			// Mandatory upgrade.
			case 38: {
				// Without a URL the mandatory prompt only shows a notice. joinPending is not set,
				// so no join is retried from this path.
				String url = UpgradeInfo.getUpgradeUrl();

				if (url == null || url.equals("")) {
					// No upgrade URL available, tell the user.
					AlertDialogBuilder dialog = AlertDialogBuilder.getInstance();

					dialog.setTitle(getString(R.string.MarketplaceURL_not_available_Title));
					dialog.setButtonText(getString(R.string.Close_button));
					dialog.setIcon(android.R.drawable.ic_dialog_alert);
					dialog.show(this, -1, getString(R.string.MarketplaceURL_not_available), null);
				} else {
					joinPending = joining;

					showUpgradeDialog(38);
				}

				break;
			}

			// Shows all three cursors again and returns focus to the field saved by message 16.
			case 43:
				meetingIdField.setCursorVisible(true);
				nameField.setCursorVisible(true);
				emailField.setCursorVisible(true);
				if (focusedField != null) {
					focusedField.requestFocus();
				}
				break;

			case 44:
				handleJoinError();
				break;

			// Unknown codes are logged and reported as unhandled, leaving the progress dialog and
			// the button as they were.
			default:
				AppLogger.warn(TAG + ": Unexpected handler message: " + message.what);

				return false;

			}

			progressController.dismissProgress();
			joinButton.setClickable(true);

			result = true;
		}

		return result;

	}

	/**
	 * Tablet only. Portrait brings the logo back; landscape hides it and adds top padding, but
	 * only while one of the three fields has focus.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (G2MApplication.dialogs.isTablet()) {
			if (!logoLayout.isShown() && G2MApplication.dialogs.isTablet()
					&& getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				logoLayout.setVisibility(View.VISIBLE);
			} else if (logoLayout.isShown() && G2MApplication.dialogs.isTablet()
					&& getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				View focused = getCurrentFocus();

				if (focused != null
						&& (focused.equals(nameField) || focused.equals(emailField) || focused.equals(meetingIdField))) {
					logoLayout.setVisibility(View.GONE);
					innerLayout.setPadding(0, 40, 0, 0);
				}
			}
		}

	}

	/**
	 * Activity construction.
	 * 
	 * @param savedInstanceState
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The window feature is requested before setContentView, because Android rejects feature
		// requests once content has been set.
		super.onCreate(savedInstanceState);

		// Remove title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Initialize, if necessary.
		if (!initialized) {
			// Initialize resources.
			// executes asynchronously
			initTask.execute();
		}

		setContentView(R.layout.login);

		// Meeting ID validator.
		meetingIdValidator = new MeetingIdValidator(this);

		// Generic click listener.
		ViewClickListener clickListener = new ViewClickListener();

		// Generic focus listener.
		FocusChangeListener focusListener = new FocusChangeListener();

		// Meeting ID field initialization
		meetingIdField = (EditText) findViewById(R.id.Meeting_ID);
		// Created before any listener that sends keyboard messages through it.
		uiHandler = new InputMethodHandler();

		meetingIdField.setOnClickListener(clickListener);
		meetingIdField.setOnFocusChangeListener(focusListener);
		meetingIdField.setOnEditorActionListener(new MeetingIdEditorActionListener());

		// Set up meeting id.
		String meetingId = "";

		try {
			meetingId = PreferenceStore.getMeetingId();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// The saved ID is set before the formatting watcher is attached, so this first value is
		// neither reformatted nor able to clear the global meeting ID.
		if (meetingId.length() > 0) {
			meetingIdField.setText(meetingId);
		}

		meetingIdField.addTextChangedListener(new MeetingIdTextWatcher());

		registerForContextMenu(meetingIdField);

		// Name field initialization
		nameField = (EditText) findViewById(R.id.Name);
		nameField.setOnClickListener(clickListener);
		nameField.setOnFocusChangeListener(focusListener);
		nameField.setOnEditorActionListener(new NameEditorActionListener());
		nameField.addTextChangedListener(new ButtonStateTextWatcher());

		// Email field initialization
		emailField = (EditText) findViewById(R.id.Email);
		emailField.setOnClickListener(clickListener);
		emailField.setOnFocusChangeListener(focusListener);
		emailField.setOnEditorActionListener(new EmailEditorActionListener());

		// Join meeting button.
		joinButton = (Button) findViewById(R.id.Join_Meeting);

		// Disable unless valid fields are present in the UI.
		joinButton.setEnabled(false);
		joinButton.setOnClickListener(clickListener);

		// Progress controller & dialog references.
		progressController = new ProgressController();

		// show the logo only if the form is in portrait mode
		logoLayout = (LinearLayout) findViewById(R.id.LogoLayout);

		// put a listener for the settings gear, if present
		ImageView gearIcon = (ImageView) findViewById(R.id.icon_settings_gear);
		// The settings gear exists only in some layouts, so a missing view is simply ignored.
		if (gearIcon != null) {
			gearIcon.setOnClickListener(clickListener);
		}

		innerLayout = (LinearLayout) findViewById(R.id.LoginActivityLayoutInner);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Item id 1 is the one onOptionsItemSelected handles by opening the settings screen.
		menu.add(0, 1, 0, R.string.Settings).setIcon(R.drawable.icon_gear);

		return true;
	}

	/**
	 * Activity destruction.
	 */
	@Override
	protected void onDestroy() {
		// Ensure UI references are cleaned up.
		progressController.dismissProgress();

		// Closing the progress dialog first keeps a dialog from outliving its activity's window.
		// The session controller, if one was made, is released before the parent is destroyed.
		if (sessionHandler != null) {
			sessionHandler.release();
		}

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;

		switch (keyCode) {

		// MENU returns false without calling the parent, so this activity does not consume it.
		case KeyEvent.KEYCODE_MENU:
			return false;

		case KeyEvent.KEYCODE_BACK:
			// BACK is always consumed here; the dialog helper is switched into exit mode 2 instead
			// of the default back behavior.
			G2MApplication.dialogs.setExitMode(2);
			result = true;
			break;

		case KeyEvent.KEYCODE_DPAD_UP:
			// Up from the meeting ID, the top field, wraps to the join button when it is enabled,
			// otherwise to the email field.
			if (meetingIdField.isFocused()) {
				if (joinButton.isEnabled()) {
					joinButton.requestFocus();
				} else {
					emailField.requestFocus();
				}
				result = true;
			}

			break;

		case KeyEvent.KEYCODE_DPAD_DOWN:
			// Down from the email wraps to the join button or the meeting ID, and down from the
			// button wraps to the meeting ID.
			if (emailField.isFocused()) {
				if (joinButton.isEnabled()) {
					joinButton.requestFocus();
				} else {
					meetingIdField.requestFocus();
				}
				result = true;
			} else if (joinButton.isFocused()) {
				meetingIdField.requestFocus();
				result = true;
			}

			break;
		}

		// Keys not consumed above fall through to the parent's handling.
		return result == true ? true : super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		boolean result = false;

		switch (item.getItemId()) {
		case 1:
			Intent settingsIntent = new Intent(this, ApplicationSettingsActivity.class);
			startActivity(settingsIntent);

			result = true;
			break;
		default:
			AppLogger.warn(TAG + ": Unexpected item selected");
		}

		return result;
	}

	/**
	 * Activity pause.
	 */
	@Override
	protected void onPause() {
		// After a failed validation the typed email is replaced by the stored one, so an invalid
		// address is never saved; the name is always saved as typed, trimmed.
		super.onPause();

		String userName = nameField.getText().toString();
		String email = emailField.getText().toString();

		if (validationFailed) {
			try {
				email = PreferenceStore.getUserEmail();
			} catch (Exception ex) {
				AppLogger.warn("Exception while getting value from shared preference (userEmail):" + ex.getMessage());
				email = "";
			}
		}

		// Hides the keyboard, which is sent through the handler so that it acts on the view
		// focused when the message runs.
		uiHandler.sendEmptyMessage(100);

		saveCredentials(userName.trim(), email.trim());

		// Reset launch mode.
		G2MApplication.launchMode = G2MApplication.LaunchMode.Normal;
	}

	/**
	 * Activity post-resume.
	 */
	@Override
	public void onPostResume() {
		// Moves the caret to the end of the focused text field and shows the keyboard, unless a
		// join is in progress.
		super.onPostResume();

		// Move the cursor to the end of the selected field.
		View focusedField = getCurrentFocus();

		if (focusedField != null && (focusedField instanceof EditText) && !joining) {
			((EditText) focusedField).setSelection(((EditText) focusedField).length());
			uiHandler.sendEmptyMessage(101);
		}
	}

	/**
	 * Activity resume.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// Hide the keyboard.
		uiHandler.sendEmptyMessage(100);

		// Clear the validation failure if the email is empty or valid.
		String email = emailField.getText().toString();

		// An empty or now-valid email clears the failure, so a user who fixed the address
		// elsewhere resumes normally.
		if ("".equals(email) || "VALID".equals(FieldValidator.validateEmail(email, this))) {
			validationFailed = false;
		}

		// When validation is still failing, the version check, launch-mode handling, field refill
		// and intent action are all skipped, so the user's input stays for correction.
		if (!validationFailed) {
			// Reset version check flag.
			versionCheckSkipped = false;

			// Check for upgrade to the EP version.
			checkVersion();

			// populate the meeting ID for the re-join case
			if (G2MApplication.launchMode == G2MApplication.LaunchMode.ReJoin) {
				// A rejoin puts the session's numeric meeting ID into the field in formatted form.
				Integer meetingID = SessionInfo.getInstance().get(SessionInfo.SessionIntKey.MEETING_ID);
				if (meetingID != null) {
					String meetingIDStr = G2MApplication.dialogs.formatMeetingId(meetingID.toString());
					meetingIdField.setText(meetingIDStr);
				}
			} else if (G2MApplication.launchMode == G2MApplication.LaunchMode.ViaURL) {
				// Joins started from a link are rejected for any role other than attendee.
				// Attendees get their saved fields back, which may start the join inside the lock;
				// the reentrant lock allows that.
				if (G2MApplication.userRole != UserRole.Role.ATTENDEE) {
					meetingLock.lock();

					String title = getString(R.string.Unable_To_Join_Webinar_Title);
					String errorMsg = getString(R.string.Panelist_Organizer_Not_Supported_Error_Message);
					String closeButtonText = getString(R.string.Close_button);

					G2MApplication.dialogs.showError(this, title, errorMsg, closeButtonText, -1);

					// Set focus
					meetingIdField.requestFocus();

					meetingLock.unlock();
				} else {
					meetingLock.lock();

					// Populate fields with stored values.
					restoreSavedFields();

					meetingLock.unlock();
				}
			} else if (G2MApplication.launchMode == G2MApplication.LaunchMode.ViaURLInvalidId) {
				// A link with an invalid meeting ID shows a no-such-meeting error and puts focus
				// on the ID field.
				meetingLock.lock();

				// Show error dialog.
				String unableToJoinTitle = getString(R.string.Unable_To_Join_Meeting_Title);
				String errorMessage = getString(R.string.No_Such_Meeting_Message);
				String closeButtonText = getString(R.string.Close_button);

				G2MApplication.dialogs.showError(this, unableToJoinTitle, errorMessage, closeButtonText, -1);

				meetingIdField.requestFocus();

				meetingLock.unlock();
			}

			// Name and email are always reloaded from preferences; a failed read leaves the field
			// empty.
			try {
				nameField.setText(PreferenceStore.getUserName());
			} catch (Exception ex) {
				AppLogger.warn("Exception while getting value from shared preference (userName):" + ex.getMessage());
				nameField.setText("");
			}

			try {
				emailField.setText(PreferenceStore.getUserEmail());
			} catch (Exception ex) {
				AppLogger.warn("Exception while getting value from shared preference (userEmail):" + ex.getMessage());
				emailField.setText("");
			}

			// Restore the meeting ID last.
			String meetingId = G2MApplication.meetingId;

			// The global ID is used only if it is exactly nine digits; setting it runs the
			// watcher, which formats it and updates the button.
			if (!"".equals(meetingId) && isValidMeetingId(meetingId)) {
				meetingIdField.setText(meetingId);
			}

			// Handle action associated with provided intent, as required.
			Intent intent = getIntent();

			if (intent != null && intent.getExtras() != null) {
				// The action code is stored as an int extra under the ACTION_VIEW key. Code 33
				// joins at once, and code 9 is passed to handleActivityMessage as if it were a
				// handler message.
				switch (intent.getExtras().getInt(Intent.ACTION_VIEW)) {
				case 9:
					Message activityMessage = new Message();

					activityMessage.what = 9;

					handleActivityMessage(activityMessage);
					break;
				case 33:
					joinMeeting2();
					break;
				}
			}

			// Set intent to revert to default.
			intent.putExtra(Intent.ACTION_VIEW, -1);
			// The extra is reset to -1 so the same action does not run again on the next resume.
			setIntent(intent);
		}
	}

	/**
	 * Recovers user selected fields, and updates button state.
	 */
	private void restoreSavedFields() {
		// Restore field content from global state.
		String meetingId = G2MApplication.meetingId;

		// Update name
		String name = "";

		// On a failed read the name stays empty, which later sends focus to the name field instead
		// of joining.
		try {
			name = PreferenceStore.getUserName();
		} catch (Exception ex) {
			AppLogger.warn("Exception while getting value from shared preference (userName):" + ex.getMessage());
		}

		nameField.setText(name);

		// Update email
		try {
			emailField.setText(PreferenceStore.getUserEmail());
		} catch (Exception ex) {
			AppLogger.warn("Exception while getting value from shared preference (userEmail):" + ex.getMessage());
			emailField.setText("");
		}

		// Update meeting ID
		if ("".equals(meetingId)) {
			meetingIdField.requestFocus();
		} else {
			meetingIdField.setText(meetingId);

			// The join starts automatically only when both a meeting ID and a saved name exist;
			// otherwise focus goes to the first missing one.
			if ("".equals(name)) {
				nameField.requestFocus();
			} else {
				joinMeeting2();
			}
		}
	}

	/**
	 * Shared by all three fields. Focusing a text field asks for the keyboard, and any focus
	 * change hides the logo to make room, unless the device is a tablet in portrait.
	 */
	private class FocusChangeListener implements View.OnFocusChangeListener {
		@Override
		public void onFocusChange(View view, boolean hasFocus) {
			if ((view instanceof EditText) && hasFocus) {
				uiHandler.sendEmptyMessage(101);
			}

			if (logoLayout.isShown()
					&& !(G2MApplication.dialogs.isTablet() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)) {

				logoLayout.setVisibility(View.GONE);
				// The top padding of 40 pixels applied when the logo is hidden matches the padding
				// that onConfigurationChanged applies.
				innerLayout.setPadding(0, 40, 0, 0);
			}
		}
	}
}
