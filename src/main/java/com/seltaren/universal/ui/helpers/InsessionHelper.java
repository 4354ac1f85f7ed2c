/*
 * Supports the in-meeting screens: reacts to controller messages about lost connections,
 * reconnects and unsupported screen sharing, and queues the reconnection dialog through
 * G2MDialogHelper. It also routes volume changes to the stream matching the audio mode and hides
 * the soft keyboard. _context must be an Activity set through setContext before init or any
 * lost-connection dialog; unsetContext clears it and dismisses that dialog.
 */
package com.seltaren.universal.ui.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.android.gotomeeting.R;
import com.seltaren.universal.helpers.join.IJoinMeetingFlowController;
import com.seltaren.universal.miscellaneous.ApplicationModel;
import com.seltaren.universal.miscellaneous.IG2MController;
import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.models.AudioMode;
import com.seltaren.universal.models.AudioModeModel;
import com.seltaren.universal.models.IOutOfSessionModel;
import com.seltaren.universal.models.IVoiceModel;
import com.seltaren.universal.models.InSessionModel;
import com.seltaren.universal.models.OutOfSessionModel;
import com.seltaren.universal.models.VideoSessionModel;
import com.seltaren.universal.models.VoiceModel;
import com.google.inject.Inject;

import java.lang.reflect.Field;

import javax.inject.Singleton;

import roboguice.RoboGuice;

@Singleton
public class InsessionHelper {
	/**
	 * Starts at 6, is replaced by init with AudioManager's hidden constant read through
	 * reflection, and becomes -1 when that lookup fails.
	 */
	private static int STREAM_BLUETOOTH_SCO = 6;
	private Context _context;
	/**
	 * The reconnection dialog last created, whether still waiting to show or on screen; null when
	 * there is none.
	 */
	private ProgressDialog _reconnectionDialog;

	public static class InSessionNetworkLostConfirmationDialogOnClickListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			// The Cancel button of getReconnectingDialog is added with the one-argument setButton,
			// which registers it as the positive button, so a positive click here leaves the
			// meeting with LOST_CONNECTION as the reason.
			case DialogInterface.BUTTON_POSITIVE:
				dialog.dismiss();
				OutOfSessionModel.getInstance().setLeaveReason(IOutOfSessionModel.LeaveReason.LOST_CONNECTION);
				G2MApplication.getApplication().doOperation(UIOperation.LEAVE_MEETING);
				break;
			default:
				Log.warn("InSessionNetworkLostConfirmationDialog: Invalid case reached in onClick");
				break;
			}
		}
	}
	
	public static class NetworkLostConfirmationDialogOnKeyListener implements DialogInterface.OnKeyListener {
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			boolean stopPropagation = false;

			switch (keyCode) {
				case KeyEvent.KEYCODE_SEARCH:
				case KeyEvent.KEYCODE_MENU:
				// Consuming these keys, together with setCancelable(false), leaves the dialog's
				// button as the user's only way to close it.
				case KeyEvent.KEYCODE_BACK:
					// do not allow back, menu nor search keys to propagate to other views
					stopPropagation = true;
					break;
				default:
					break;
			}

			return stopPropagation;
		}
	}

	public void adjustCorrectVolumeChannel(int direction, Context context)
	{
		AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

		// Example: VOIP with Bluetooth active but init's lookup failed (-1) uses
		// STREAM_VOICE_CALL; other connection types adjust whichever stream the system picks.
		if (VoiceModel.getInstance().getConnectionType() == IVoiceModel.ConnectionType.VOIP)
		{
			if (((AudioModeModel.getInstance().getActiveAudioMode() == AudioMode.BLUETOOTH) && (STREAM_BLUETOOTH_SCO != -1)))
			{
				audioManager.adjustStreamVolume(STREAM_BLUETOOTH_SCO, direction, AudioManager.FLAG_SHOW_UI);
			}
			else
			{
				audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, direction, AudioManager.FLAG_SHOW_UI);
			}
		}
		else // CDMA or GSM
		{
			audioManager.adjustVolume(direction, AudioManager.FLAG_SHOW_UI);
		}
	}

	public static class HallwayNetworkLostConfirmationDialogOnClickListener implements DialogInterface.OnClickListener {
		@Inject private IJoinMeetingFlowController _joinMeetingFlowController;
		public HallwayNetworkLostConfirmationDialogOnClickListener() {
			// Created with new rather than by the injector, so it injects its own fields through
			// the application context's injector.
			RoboGuice.getInjector(ApplicationModel.getInstance().getContext()).injectMembers(this);
		}
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				dialog.dismiss();
				Log.debug("** JOIN FLOWS ** 1. InsessionHelper joinMeeting() call");
				// Positive calls rejoinMeeting; negative leaves with LOST_CONNECTION as the
				// reason.
				_joinMeetingFlowController.rejoinMeeting();
    			break;
			case DialogInterface.BUTTON_NEGATIVE:
				dialog.dismiss();
				OutOfSessionModel.getInstance().setLeaveReason(IOutOfSessionModel.LeaveReason.LOST_CONNECTION);
				G2MApplication.getApplication().doOperation(UIOperation.LEAVE_MEETING);
				break;
			default:
				Log.warn("HallwayNetworkLostConfirmationDialog: Invalid case reached in onClick");
				break;
			}
		}
	}
	
	private void dismissReconnectionDialog() {
		if (_reconnectionDialog != null) {
			// Going through G2MDialogHelper takes the dialog out of every queue, and a show still
			// pending for it closes it.
			G2MDialogHelper.getInstance().dismissDialog(_reconnectionDialog);
			_reconnectionDialog = null;
		}
	}
	
	public ProgressDialog getReconnectingDialog(Context context) {	
		ProgressDialog progressDialog = new ProgressDialog(context);
		
		// Text comes from _context while the dialog is built on the given context, so _context
		// must be set.
		progressDialog.setTitle(_context.getString(R.string.Reconnection_Title));
		progressDialog.setMessage(_context.getString(R.string.Reconnection_Message));
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		progressDialog.setOnKeyListener(new NetworkLostConfirmationDialogOnKeyListener());
		progressDialog.setButton(_context.getString(R.string.Cancel_Button),
								 new InSessionNetworkLostConfirmationDialogOnClickListener());
		
		// Make sure no icon is shown
		progressDialog.setIcon(null);
		
		return progressDialog;
	}
	
	public synchronized boolean handleG2MMessage(Message message) {
		// True only for the three codes below; any other code returns false.
		boolean handled = true;
		switch(message.what) {
			case IG2MController.LOST_CONNECTION: // connection lost
				showLostConnectionDialog();
				VideoSessionModel.getInstance().disconnect();
				break;
			case IG2MController.SUCCESSFUL_RECONNECT: // reconnected
				dismissReconnectionDialog();
				VideoSessionModel.getInstance().disconnect();
				// After reconnecting, video is disconnected and then connected again with the
				// current _context.
				VideoSessionModel.getInstance().connect(_context);
				break;
			case IG2MController.SCREEN_SHARING_NOT_SUPPORTED: // screen sharing not supported
				InSessionModel.getInSessionModel().setScreenSharingSupported(false);
				break;
			default:
				handled = false;
				break;
		}
		return handled;
	}
	
	public void hideVirtualKeyPad(Activity activity, View view)
	{
		if (view != null)
		{
			InputMethodManager mgr =(InputMethodManager)activity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
	
	public void init()
	{
		// Load hidden constant
		try
		{
			Field field = AudioManager.class.getDeclaredField("STREAM_BLUETOOTH_SCO");
			// null receiver because the field is static.
			STREAM_BLUETOOTH_SCO = field.getInt(null);
		}
		catch (Exception e)
		{
			STREAM_BLUETOOTH_SCO = -1;
			Log.error("Known Bluetooth exception on Lollipop: ", e);
		}

		if (!InSessionModel.getInSessionModel().isScreenSharingSupported())
		{
			AlertDialog.Builder screenSharingUnsupported = G2MAlertDialogBuilder.alertDialog(_context, G2MAlertDialogBuilder.DIALOG_CLOSE, null, _context.getString(R.string.Screen_Sharing_Not_Supported_Message_Title),
					G2MApplication.getApplication().getFailureMessageString(IG2MController.SCREEN_SHARING_NOT_SUPPORTED));
			// Queued at MEDIUM_PRIORITY, which requires _context to be an Activity.
			G2MDialogHelper.getInstance().showDialogOnUI(screenSharingUnsupported,(Activity)_context);
		}
		
		if (G2MApplication.getApplicationState() == G2MApplication.EnumApplicationState.WaitingRoom) {
			VoiceModel.getInstance().joinAudio();
		}
	}
	
	public synchronized void setContext(Context context) 
	{
		_context = context;
	}
	
	public synchronized void showLostConnectionDialog()
	{
		// Does nothing without a context or while a reconnection dialog is on screen; one that
		// exists but is not yet showing is replaced.
		if ((_context != null) && 
			((_reconnectionDialog == null) || (!_reconnectionDialog.isShowing())))
		{
			final ProgressDialog dialog = getReconnectingDialog(_context);
			// Captured because _context may be cleared before the posted runnable runs.
			final Context context = _context;
			_reconnectionDialog = dialog;
			((Activity)_context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					synchronized (InsessionHelper.this) {
						// If unsetContext or a newer call has cleared or replaced
						// _reconnectionDialog meanwhile, this stale dialog is not queued.
						if (_reconnectionDialog != dialog) {
							return;
						}
						// HIGH_PRIORITY puts it at the head of the activity's queue, ahead of
						// medium and low dialogs.
						G2MDialogHelper.getInstance().showDialog(dialog, G2MDialogHelper.HIGH_PRIORITY, context); 
					}
				}});
		}
	}
	
	public synchronized void unsetContext()
	{
		_context = null;
		// Clearing _reconnectionDialog here also stops a still-pending runnable from queuing the
		// dialog.
		dismissReconnectionDialog();
	}	
}
