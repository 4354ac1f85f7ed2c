package com.seltaren.universal.ui.helpers;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * Builds an indeterminate (spinner style) progress dialog showing a message.
 */
public class G2MProgressDialogBuilder {
	/**
	 * Returning true consumes Back and Search, so these keys cannot close the spinner.
	 */
	private static class DefaultDialogKeyListener implements DialogInterface.OnKeyListener
	{
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			boolean stopPropagation = false;
			
			switch (keyCode) {
			case KeyEvent.KEYCODE_SEARCH:
			case KeyEvent.KEYCODE_BACK:
				// do not allow back nor search key to propagate to other views
				stopPropagation = true;
				break;
			default:
				break;
			}
			return stopPropagation;
		}
	}

	public static Dialog progressDialog(Context context, String message){
		return progressDialog(context,message,null);
	}
	
	/**
	 * A supplied listener replaces the default entirely and must handle Back itself. Passing null
	 * installs the default.
	 */
	public static Dialog progressDialog(Context context, String message, DialogInterface.OnKeyListener keyListener)
	{
		ProgressDialog progressDialog = new ProgressDialog(context);

		progressDialog.setMessage(message);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);	
		
		// default dialog key listener to catch the Back and Search keys
		if (keyListener == null) {
			keyListener = new DefaultDialogKeyListener();
		} 	
		progressDialog.setOnKeyListener(keyListener);
		return progressDialog;
	}
}
