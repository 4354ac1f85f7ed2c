/*
 * Shows and tracks the app's modal dialogs: a single progress dialog kept in currentDialog and a
 * single upgrade dialog kept in pendingDialog, both handed to DialogHelper2 for queuing and
 * dismissal. The upgrade dialog's buttons drive UpgradeClickListener, which either sends the user
 * to a store URL through launchApkUrl or, when the upgrade is optional and declined, resumes what
 * was interrupted: logging out for a login source, or showing a progress dialog and joining again
 * for a join source. Key listeners and button and keyboard helpers support the same screens. Each
 * show method first dismisses the dialog it replaces, so at most one of each kind is tracked.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.android.gotomeeting.R;
import com.google.inject.Inject;

import roboguice.RoboGuice;

import unnamed.VersionChecker.AppStore;

public class DialogHelper {

	/**
	 * Tells UpgradeClickListener what to resume when an optional upgrade is declined.
	 */
	public enum DialogSource {
		/* The join dialog was created during an attempted join operation */
		JOIN,
		/* The join dialog was created during an attempted login */
		LOGIN
	}
	/**
	 * The upgrade dialog built by showUpgradeDialog; dismissPendingDialog sets it back to null
	 * once it is dismissed.
	 */
	private static Dialog pendingDialog;
	/**
	 * The progress dialog built by showProgressDialog; read back by getCurrentDialog and set to
	 * null by dismissCurrentDialog.
	 */
	private static Dialog currentDialog;
	/**
	 * Back resets the meeting flow and closes the current progress dialog; menu and search are
	 * swallowed so they do nothing while the dialog is up; any other key returns false and gets
	 * default handling.
	 */
	static class DismissKeyListener implements DialogInterface.OnKeyListener {
		@Inject private MeetingFlow meetingController;
		public DismissKeyListener() {
			// The listener is made with new rather than by the injector, so its @Inject field is
			// filled here from the application context's injector; without this call
			// meetingController stays null.
			RoboGuice.getInjector(AppEnvironment.getInstance().getContext()).injectMembers(this);
		}

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			boolean consumed = false;
			switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
					meetingController.reset();
					DialogHelper.dismissCurrentDialog();
					consumed = true;
					break;
				case KeyEvent.KEYCODE_MENU:
				case KeyEvent.KEYCODE_SEARCH:
					consumed = true;
					break;
			}
			return consumed;
		}
	}

	/**
	 * Handles both buttons of the upgrade dialog, using the source given at construction to pick
	 * what a declined upgrade resumes.
	 */
	static class UpgradeClickListener implements DialogInterface.OnClickListener {

		@Inject private MeetingFlow meetingController;
		@Inject private SessionControl sessionManager;
		private Context context;
		private DialogSource upgradeSource;

		public UpgradeClickListener(Context context, DialogSource upgradeSource) {
			this.context = context;
			this.upgradeSource = upgradeSource;
			// Same manual injection as DismissKeyListener; sessionManager and meetingController
			// would otherwise be null.
			RoboGuice.getInjector(AppEnvironment.getInstance().getContext()).injectMembers(this);
		}
		@Override
		public void onClick(DialogInterface dialog, int which) {

			switch(which) {
				case DialogInterface.BUTTON_NEGATIVE:
					DialogHelper.dismissPendingDialog();
					// When a forced upgrade is required, declining only closes the dialog and
					// nothing is resumed.
					if (!VersionChecker.getInstance().isForceUpgradeRequired()) {
						if (upgradeSource == DialogSource.LOGIN) {
							sessionManager.logout();
							sessionManager.clearCredentials();
						} else {
							// For a join, a new progress dialog that the back key can cancel is
							// shown before the flow joins again.
							showProgressDialog(context, context.getString(R.string.Joining_Session_Progress), new DismissKeyListener());
							meetingController.joinMeeting();
						}
					}
					break;

				case DialogInterface.BUTTON_POSITIVE:
					DialogHelper.dismissPendingDialog();

					AppStore vendor = VersionChecker.getInstance().getStore();
					// With an UNKNOWN store the positive button is only Close or OK (see
					// showUpgradeDialog), so pressing it just dismisses.
					if (vendor != AppStore.UNKNOWN) {
						// The application context is passed here, which is why launchApkUrl must
						// add FLAG_ACTIVITY_NEW_TASK.
						launchApkUrl(VersionChecker.getInstance().getMarketplaceUrl(),
								G2MApplication.launcherActivity.getApplicationContext());
					}

					break;

				default:
					Log2.log(30, "UpgradeDialog: Invalid case reached in onClick");
			}

		}

	};

	/**
	 * The dialog is not cancelable, so the only way out is the OK button, which opens the
	 * developer options screen and then dismisses through DialogHelper2, which queued it.
	 */
	public static void showDontKeepActivitiesDialog(final Context context) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.app_name);
		builder.setMessage(R.string.Dont_Keep_Activities_Enabled_Message);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setCancelable(false);
		builder.setNeutralButton(R.string.Ok_Button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Go to the Settings-Developer Options screen
				Intent intent = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
				context.startActivity(intent);
				DialogHelper2.getInstance().dismissDialog((Dialog) dialog);
			}
		});

		DialogHelper2.getInstance().enqueueDialog(builder.create(), context);
	}

	/**
	 * Shows the progress dialog. Ensures that only 1 modal dialog is displayed at a time
	 * 
	 * @param context - parent context
	 * 
	 * @param message - message in the dialog
	 * 
	 */
	public static void showProgressDialog(Context context, String message,
			DialogInterface.OnKeyListener buttonListener) {
		// Dismissing first keeps a single progress dialog tracked; otherwise the old one would
		// lose its only reference when currentDialog is overwritten.
		dismissCurrentDialog();
		currentDialog = DialogFactory2.createProgressDialog(context, message, buttonListener);
		DialogHelper2.getInstance().enqueueDialogWithPriority(currentDialog, DialogHelper2.maxPriority, context);
	}

	/**
	 * This method displays the upgrade information dialog.
	 */
	public static void showUpgradeDialog(Activity context, int type, DialogSource upgradeSource) {
		String title = null;
		String message = null;
		int negativeTextRes = -1;
		int positiveTextRes = -1;

		// Replaces any upgrade dialog already pending.
		dismissPendingDialog();

		UpgradeClickListener clickListener = new UpgradeClickListener(context, upgradeSource);

		// Type 38 builds the mandatory dialog and sets no negative button, so negativeTextRes
		// stays -1 and only the positive action is offered; type 37 builds the optional dialog and
		// also adds a negative button. For any other type the title and message stay null and no
		// button is added.
		if (type == 38) {
			// The current application is too old and must be updated. Forced upgrade
			title = context.getString(R.string.Mandatory_Upgrade_Title);
			// The store picks the message and positive label; with UNKNOWN the label is Close and
			// UpgradeClickListener launches no URL.
			switch (VersionChecker.getInstance().getStore()) {
				case PLAY:
					message = context.getString(R.string.Mandatory_Upgrade_Play_Store_Message);
					positiveTextRes = R.string.Mandatory_Upgrade_Play_Store_Positive_Button;
					break;
				case AMAZON:
					message = context.getString(R.string.Mandatory_Upgrade_Amazon_Store_Message);
					positiveTextRes = R.string.Mandatory_Upgrade_Amazon_Store_Positive_Button;
					break;
				case UNKNOWN:
					message = context.getString(R.string.Mandatory_Upgrade_Other_Store_Message);
					positiveTextRes = R.string.Close_button;
					break;
			}
		} else if (type == 37) {
			// Optional upgrade.
			title = context.getString(R.string.Optional_Upgrade_Title);
			switch (VersionChecker.getInstance().getStore()) {
				case PLAY:
					message = context.getString(R.string.Optional_Upgrade_Play_Store_Message);
					positiveTextRes = R.string.Optional_Upgrade_Play_Store_Positive_Button;
					break;
				case AMAZON:
					message = context.getString(R.string.Optional_Upgrade_Amazon_Store_Message);
					positiveTextRes = R.string.Optional_Upgrade_Amazon_Store_Positive_Button;
					break;
				case UNKNOWN:
					message = context.getString(R.string.Optional_Upgrade_Other_Store_Message);
					positiveTextRes = R.string.Ok_Button;
					break;
			}
			negativeTextRes = R.string.Optional_Upgrade_Negative_Button;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		// -1 marks a button that was not chosen, so it is left off the dialog.
		if (positiveTextRes != -1) {
			builder.setPositiveButton(positiveTextRes, clickListener);
		}
		if (negativeTextRes != -1) {
			builder.setNegativeButton(negativeTextRes, clickListener);
		}

		// Kept so that UpgradeClickListener can dismiss it through dismissPendingDialog.
		pendingDialog = builder.create();

		DialogHelper2.getInstance().enqueueDialog(pendingDialog, context);
	}

	/**
	 * This helper method shows or hides the keyboard.
	 * 
	 * @param view - The view to receive input from the keyboard.
	 * @param mode - SHOW or HIDE the keyboard.
	 */
	private static void setKeyboardVisibility(Activity activity, final View view, KeyboardMode mode) {
		// Any failure while reaching the input method service is logged and swallowed, so keyboard
		// handling never throws to the caller.
		try {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				if (mode == KeyboardMode.HIDE) {
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				} else if (mode == KeyboardMode.SHOW) {
					imm.showSoftInput(view, InputMethodManager.SHOW_FORCE);
				}
			}

		} catch (Exception ex) {
			Log3.log("Unable to show or hide keyboard.", ex);
		}
	}

	/**
	 * Enabled buttons get a blue-toned shadow while disableButton uses white, so the shadow colour
	 * follows the enabled state.
	 */
	public static synchronized void enableButton(Button button) {

		button.setEnabled(true);
		button.setFocusable(true);
		button.setShadowLayer(0.01f, 0, -1, Color.rgb(47, 88, 128));
	}

	/**
	 * This method hides the keyboard.
	 *
	 * @param activity - The current activity in progress, used to retrieve the keyboard
	 */
	public static synchronized void hideKeyboard(Activity activity) {
		// The content root view supplies the window token that hideSoftInputFromWindow needs.
		View view = activity.findViewById(android.R.id.content);
		setKeyboardVisibility(activity, view, KeyboardMode.HIDE);
	}

	public static synchronized void disableButton(Button button) {
		button.setEnabled(false);
		button.setFocusable(false);
		button.setShadowLayer(0.01f, 0, -1, Color.WHITE);
	}

	public static Dialog getCurrentDialog() {
		return currentDialog;
	}

	public static void dismissCurrentDialog() {
		// After this getCurrentDialog returns null until the next showProgressDialog.
		DialogHelper2.getInstance().dismissDialog(currentDialog);
		currentDialog = null;
	}

	public static void dismissPendingDialog() {
		DialogHelper2.getInstance().dismissDialog(pendingDialog);
		pendingDialog = null;
	}

	/**
	 * This helper method opens the given APK URL in a new task.
	 *
	 * @param url - The String representation of the APK
	 */
	public static void launchApkUrl(final String url, final Context context) {

		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The flag is required when context is not an Activity, as with the application
			// context from UpgradeClickListener; failures such as no app able to view the URL are
			// logged, not thrown.
			context.startActivity(intent);
		} catch (Exception ex) {
			Log2.error("Exception while launching APK URL: " + url + " : " + ex.getMessage());
		}
	}

	/**
	 * Selects the branch taken in setKeyboardVisibility.
	 */
	enum KeyboardMode {
		SHOW,
		HIDE
	}
}
