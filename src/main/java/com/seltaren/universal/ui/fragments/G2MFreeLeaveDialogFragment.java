/*
 * Confirmation dialog for leaving a session. The positive button calls leave() on the host
 * activity, the negative button does nothing more, and both then dismiss. The host is taken in
 * onAttach by a cast. If the activity does not implement the interface, an error is logged instead
 * of thrown and _listener stays null.
 */
package com.seltaren.universal.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.seltaren.android.gotomeeting.R;
import com.seltaren.foundation.basicLogger.Log;

public class G2MFreeLeaveDialogFragment extends DialogFragment
{

	public interface IG2MFreeLeaveDialogListener
	{
		void leave();
	}

	public static final String TAG = "G2MFreeLeaveDialogFragment";

	private IG2MFreeLeaveDialogListener _listener;

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		try
		{
			_listener = (IG2MFreeLeaveDialogListener) activity;
		}
		catch( ClassCastException e )
		{
			Log.error("G2MFreeInSessionActivity is not implementing IG2MFreeLeaveDialogListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// One listener instance serves both buttons and tells them apart by whichButton.
		LeaveMeetingOnClickListener leaveMeetingOnClickListener = new LeaveMeetingOnClickListener();

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

		alertDialogBuilder.setCancelable(true);
		alertDialogBuilder.setTitle(R.string.Leave_Session);
		alertDialogBuilder.setMessage(R.string.Leave_Session_Message);
		alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
		alertDialogBuilder.setPositiveButton(R.string.Leave_Session, leaveMeetingOnClickListener);
		alertDialogBuilder.setNegativeButton(R.string.Cancel_Button, leaveMeetingOnClickListener);

		return alertDialogBuilder.create();
	}

	private class LeaveMeetingOnClickListener implements DialogInterface.OnClickListener
	{
		@Override
		public void onClick(DialogInterface dialog, int whichButton)
		{
			switch( whichButton )
			{
				case Dialog.BUTTON_POSITIVE:
					_listener.leave();
					break;
				case Dialog.BUTTON_NEGATIVE:
					break;
				default:
					// Any other button value is only logged.
					Log.warn("Invalid case reached in onClick");
			}
			// Reached for every button value, so the dialog always closes after a click.
			dialog.dismiss();
		}
	}
}
