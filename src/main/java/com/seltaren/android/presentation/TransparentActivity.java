/*
 * Hosts one alert dialog at a time: either an error dialog with a single labelled button, or an
 * info dialog built from resource button labels. When a button or Back dismisses it, the
 * dismissCode is reported to G2MApplication.manager. Display requests, dismissals and rebuilds are
 * posted as messages to handler, an ActivityHandler given this activity. A request that arrives
 * while a dialog is showing sets a pending flag and dismisses the old dialog first. onDismiss then
 * posts a message to build the pending dialog, or closes the activity when nothing is pending, and
 * onPause turns a showing dialog back into a pending one.
 */
package com.seltaren.android.presentation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import com.seltaren.android.gotomeeting.G2MApplication;

import unnamed.ActivityHandler;
import unnamed.AlertDialogBuilder;

public class TransparentActivity extends Activity implements
		DialogInterface.OnDismissListener {

	private enum DialogType {
		NoDialog, InfoDialog, ErrorDialog
	}

	// Dialog parameters
	private String message;
	/**
	 * Becomes ErrorDialog or InfoDialog with the first request; onPause uses it to choose which
	 * pending flag to set.
	 */
	private DialogType dialogType = DialogType.NoDialog;

	private AlertDialog dialog = null;
	private int iconRes = android.R.drawable.ic_dialog_alert;
	private String errorTitle = "Error";
	private String infoTitle = "Info";
	private String positiveLabel = "OK";
	/**
	 * Resource ids for the info dialog buttons; -1 as the negative id leaves that button out.
	 */
	private int positiveButtonId = -1;
	private int negativeButtonId = -1;
	private OnClickListener clickListener = new DismissClickListener();
	private OnKeyListener keyListener = new SearchKeyListener();
	/**
	 * Set while a dialog of that kind waits to be built; onDismiss and onDestroy read them to
	 * decide between rebuilding and closing.
	 */
	private boolean errorPending = false;
	private boolean infoPending = false;
	private int dismissCode = -1;

	public enum ActivityMessage {
		SET_ACTIVITY_CONTEXT, RESET_ACTIVITY_CONTEXT, SHOW_DIALOG, DISMISS_DIALOG, DISPLAY_ALERT, CREATE_ALERT_DIALOG, CREATE_INFO_DIALOG
	}

	/**
	 * DismissClickListener handles the button clicks for dismissing a dialog
	 */
	private class DismissClickListener implements OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dismissWithCode(dialog);
		}

	}

	private class SearchKeyListener implements OnKeyListener {

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			boolean result = false;

			switch (keyCode) {
			case KeyEvent.KEYCODE_SEARCH:
				result = true;
				break;
			}
			return result;
		}

	}

	private class BackKeyListener implements OnKeyListener {

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			boolean result = false;

			switch (keyCode) {
			case KeyEvent.KEYCODE_SEARCH:
			case KeyEvent.KEYCODE_MENU:
				result = true;
				break;
			case KeyEvent.KEYCODE_BACK:
				// After dismissing, control falls into default, so Back is still reported as not
				// consumed; Search and Menu are swallowed.
				dismissWithCode(dialog);
			default:
				result = false;
				break;
			}
			return result;
		}

	}

	private void dismissWithCode(DialogInterface dialog) {
		dialog.dismiss();
		G2MApplication.manager.onDialogResult(dismissCode);
	}

	public static void showDialogFor(TransparentActivity activity) {
		activity.showDialog();
	}

	public static void createErrorDialogFor(TransparentActivity activity) {
		activity.createErrorDialog();
	}

	public static void createInfoDialogFor(TransparentActivity activity) {
		activity.createInfoDialog();
	}

	/**
	 * Clears errorPending once the dialog is built, so this dialog's own onDismiss closes the
	 * activity instead of rebuilding it.
	 */
	private void createErrorDialog() {
		dialog = new AlertDialog.Builder(this).create();
		if (errorTitle != null) {
			dialog.setTitle(errorTitle);
		}
		dialog.setOnKeyListener(keyListener);
		if (positiveLabel != null) {
			dialog.setButton(positiveLabel, clickListener);
		}
		sendAlertMessage();
		errorPending = false;
	}

	private void createInfoDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// positiveButtonId is passed as a string resource id.
		builder.setPositiveButton(positiveButtonId, clickListener);
		if (negativeButtonId != -1) {
			builder.setNegativeButton(negativeButtonId, clickListener);
		}
		dialog = builder.create();
		if (infoTitle != null) {
			dialog.setTitle(infoTitle);
		}
		dialog.setOnKeyListener(keyListener);
		sendAlertMessage();
		infoPending = false;
	}

	private void sendAlertMessage() {
		// The dialog is not shown here; showDialog is the method that sets the icon, message and
		// dismiss listener and shows it.
		Message msg = Message.obtain(handler, 0);
		msg.obj = ActivityMessage.DISPLAY_ALERT;
		msg.sendToTarget();
	}

	private void showDialog() {
		if (dialog != null) {
			dialog.setIcon(iconRes);
			dialog.setMessage(message);
			dialog.setOnDismissListener(this);
			dialog.show();
		}
	}

	private void sendDismissMessage() {
		Message msg = Message.obtain(handler, 0);
		msg.obj = ActivityMessage.DISMISS_DIALOG;
		msg.sendToTarget();
	}

	public void showError(int icon, int dismissCode, String title,
			String message, String positiveButtonLabel,
			OnKeyListener keyListener, OnClickListener clickListener) {
		errorPending = true;
		dialogType = DialogType.ErrorDialog;
		iconRes = icon;
		this.dismissCode = dismissCode;
		errorTitle = title;
		this.message = message;
		positiveLabel = positiveButtonLabel;
		if (keyListener != null) {
			this.keyListener = keyListener;
		} else {
			this.keyListener = new BackKeyListener();
		}
		if (clickListener != null) {
			this.clickListener = clickListener;
		} else {
			this.clickListener = new DismissClickListener();
		}
		// A visible dialog is dismissed through the handler rather than replaced, and because
		// errorPending is already true its onDismiss asks for this error dialog.
		if (dialog != null && dialog.isShowing() && !isFinishing()) {
			sendDismissMessage();
		} else {
			createErrorDialog();
		}
	}

	public void showInfo(int icon, String title, String infoMessage,
			int positiveLabel, int negativeLabel, OnKeyListener keyListener,
			OnClickListener clickListener) {
		infoPending = true;
		iconRes = icon;
		infoTitle = title;
		message = infoMessage;
		positiveButtonId = positiveLabel;
		negativeButtonId = negativeLabel;
		if (clickListener != null) {
			this.clickListener = clickListener;
		} else {
			this.clickListener = new DismissClickListener();
		}
		if (keyListener != null) {
			this.keyListener = keyListener;
		} else {
			this.keyListener = new BackKeyListener();
		}
		// A dialog already showing, info or error, is replaced through a dismissal. Otherwise a new
		// info dialog is built at once.
		if (dialog != null && dialog.isShowing() && !isFinishing()) {
			dialogType = DialogType.InfoDialog;
			sendDismissMessage();
		} else {
			dialogType = DialogType.InfoDialog;
			createInfoDialog();
		}
	}

	public boolean isErrorDialogShowing() {
		// Ordinals are NoDialog 0, InfoDialog 1 and ErrorDialog 2, so only a showing ErrorDialog
		// gives true.
		return dialog != null && dialog.isShowing()
				&& dialogType.ordinal() > DialogType.InfoDialog.ordinal();
	}

	public void dismissDialog() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	public void closeActivity() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		finish();
		// With dialog cleared after finish, a later showDialog does nothing.
		dialog = null;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		G2MApplication.manager.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public Handler handler = new ActivityHandler(this);

	public void onDismiss(DialogInterface arg0) {
		Message msg = Message.obtain(handler, 0);
		// errorPending wins when both flags are set. Example: showInfo while an error dialog is up
		// sets infoPending, and when that error dialog is dismissed CREATE_INFO_DIALOG is posted
		// here.
		if (errorPending) {
			msg.obj = ActivityMessage.CREATE_ALERT_DIALOG;
			msg.sendToTarget();
		} else if (infoPending) {
			msg.obj = ActivityMessage.CREATE_INFO_DIALOG;
			msg.sendToTarget();
		}
		if (!errorPending && !infoPending)
			closeActivity();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Setting the flag before dismiss makes onDismiss post a rebuild instead of closing the
		// activity.
		if (dialog != null && dialog.isShowing()) {
			if (dialogType.equals(DialogType.ErrorDialog)) {
				errorPending = true;
				AlertDialogBuilder.getInstance().pauseError();
			} else {
				infoPending = true;
				AlertDialogBuilder.getInstance().pauseInfo();
			}
			dialog.dismiss();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Message msg = Message.obtain(handler, 0);
		msg.obj = ActivityMessage.SET_ACTIVITY_CONTEXT;
		msg.sendToTarget();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The activity context is reset only when no dialog is waiting to be rebuilt.
		if (!errorPending && !infoPending) {
			Message msg = Message.obtain(handler, 0);
			msg.obj = ActivityMessage.RESET_ACTIVITY_CONTEXT;
			msg.sendToTarget();
		}
	}
}
