package com.seltaren.universal.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.seltaren.android.gotomeeting.R;

/**
 * Tells the user that the free session has no local webcam video, so the others can hear but not
 * see them. The OK button closes it.
 */
public class G2MFreeLocalVideoUnavailableDialog extends DialogFragment
{
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setTitle(R.string.Free_Local_Video_Unavailable_Title);
		alertDialogBuilder.setMessage(R.string.Free_Local_Video_Unavailable_Message);
		alertDialogBuilder.setPositiveButton(R.string.Ok_Button, null);
		return alertDialogBuilder.create();
	}
}
