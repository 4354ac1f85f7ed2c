package com.seltaren.universal.ui.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.seltaren.sharedlib.shared.ExceptionLogger;
import com.seltaren.universal.models.AudioModel;
import com.seltaren.universal.models.IAudioModel;
import com.seltaren.universal.models.VoiceModel;
import com.seltaren.universal.ui.helpers.G2MAlertDialogBuilder;
import com.seltaren.universal.ui.helpers.G2MDialogHelper;

/**
 * Admin Muting Dialog, notifies the attendee their voice has been
 * muted/unmuted.
 */
public class MuteUnmuteDialog implements DialogInterface.OnKeyListener,
		DialogInterface.OnClickListener, IAudioModel.Listener {

	AlertDialog _dialog = null;
	private Context _context = null;

	/**
	 * Whether the dialog offers a yes/no choice, defaulted to true.
	 */
	private boolean _showYesNo = true;

	/**
	 * Creates the dialog and registers for audio model changes; the
	 * MuteUnmuteView holding it unregisters it when detached from its window
	 * and registers it again when attached.
	 * 
	 * @param context
	 *            the activity context the dialog is shown in
	 */
	public MuteUnmuteDialog(Context context) {
		this._context = context;
		// Registering in the constructor means changed() can dismiss the dialog whenever VoIP
		// becomes unavailable while its view is on screen.
		AudioModel.getInstance().registerListener(this);
	}

	@Override
	public void changed() {
		if (!AudioModel.getInstance().voipAvailable())
			dismiss();
	}

	/**
	 * Dismisses the mute/unmute dialog from view, and sets the dialog to
	 * null, only if the dialog is already initialized.
	 */
	public void dismiss() {
		if (_dialog != null) {
			G2MDialogHelper.getInstance().dismissDialog(_dialog);
			// Clearing the reference makes repeated dismiss calls no-ops and makes isVisible
			// report false.
			_dialog = null;
		}
	}

	/**
	 * Displays a MuteUnmuteDialog
	 * 
	 * @param messageId
	 *            The string ID of the message body
	 * @param titleId
	 *            The string ID of the title
	 * @param showYesNo
	 *            true to offer a yes/no choice
	 */
	public void displayDialog(final int messageId, final int titleId,
			final boolean showYesNo) {

		// This is stored before building, so onClick and onKey read the buttons and back key
		// according to the latest call.
		_showYesNo = showYesNo;
		int numButtons = _showYesNo ? 4 : 3;

		final AlertDialog.Builder dialogBuilder = G2MAlertDialogBuilder
				.alertDialog(_context, numButtons, this, titleId, messageId);

		// modify the dialog on the UI thread.
		((Activity) _context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// _dialog is assigned only when this runnable runs, so isVisible stays false until
				// then. Any dialog shown by an earlier request is closed first.
				dismiss();
				_dialog = dialogBuilder.create();
				G2MDialogHelper.getInstance().showDialog(_dialog, _context);
			}
		});
	}

	public boolean isVisible() {
		// This is cleared by every button, by the back key and by dismiss, so it tracks whether
		// the last shown dialog is still open.
		return (_dialog != null);
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int which) {
		/**
		 * Neutral: just forget the dialog. No: mute. Yes: unmute when a
		 * yes/no choice is shown. In each case the dialog is set to null.
		 */
		switch (which) {

		case DialogInterface.BUTTON_NEUTRAL:
			// Neutral leaves the audio state unchanged.
			_dialog = null;
			break;

		case DialogInterface.BUTTON_NEGATIVE:
			VoiceModel.getInstance().mute(true); /* mute */
			_dialog = null;
			break;

		case DialogInterface.BUTTON_POSITIVE:
			/*
			 * If Its a Yes/No choice, yes means unmute, otherwise this has
			 * no effect.
			 */
			if (_showYesNo)
				VoiceModel.getInstance().mute(false); /* unmute */
			_dialog = null;
			break;

		default:
			ExceptionLogger.log(
					"Unexpectedly reached default switch statement case.",
					new Exception());

		}
	}

	/**
	 * Consumes the search key; the back key closes the dialog, muting when a
	 * yes/no choice is shown.
	 */
	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		// Search keeps this default, so it is consumed and the dialog ignores it.
		boolean consumeEvent = true;

		switch (keyCode) {
		/* back */
		case KeyEvent.KEYCODE_BACK:
			/*
			 * Backing out of a yes/no choice keeps the user muted.
			 */
			if (_showYesNo)
				VoiceModel.getInstance().mute(true);
			_dialog = null;
			// Back is not consumed, so the dialog's own handling still closes it.
			consumeEvent = false;
			break;

		/* search */
		case KeyEvent.KEYCODE_SEARCH:
			break;

		/* default: */
		default:
			consumeEvent = false;
			break;
		}

		return consumeEvent;

	}

}
