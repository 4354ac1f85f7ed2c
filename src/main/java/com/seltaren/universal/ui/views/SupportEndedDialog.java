/*
 * Shows a dialog that tells the user support has ended and offers a store download, logging the
 * choice as a telemetry event. newInstance turns off cancelling, and onCreateDialog also blocks
 * outside touches, so only the two buttons close it. Each button sends an out-of-session
 * notification event, Download or Decline, before it closes the dialog.
 */
package com.seltaren.universal.ui.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.seltaren.android.gotomeeting.R;
import com.seltaren.universal.telemetry.OutOfSessionEventBuilder;

public class SupportEndedDialog extends DialogFragment {
    private OutOfSessionEventBuilder outOfSessionEventBuilder;

    public static SupportEndedDialog newInstance() {
        SupportEndedDialog fragment = new SupportEndedDialog();
        fragment.setCancelable(false);
        return fragment;
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Created at the start of onCreateDialog; both click listeners use it, and they can only
        // run after the dialog has been built.
        outOfSessionEventBuilder = new OutOfSessionEventBuilder();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.support_end_dialog_title));
        builder.setMessage(getString(R.string.support_end_dialog_message));

        builder.setPositiveButton(getString(R.string.support_end_download), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                outOfSessionEventBuilder.sendNotificationEvent(OutOfSessionEventBuilder.NotificationSource.SupportEndedDialog,
                        OutOfSessionEventBuilder.NotificationAction.Download);

                // ACTION_VIEW on the store listing URL, which carries referrer parameters, hands
                // the link to whatever app handles it.
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=com.gotomeeting" +
                                "&referrer=utm_source%3Dv1app%26utm_medium%3Ddialog"));
                startActivity(intent);
                dialog.dismiss();
            }
        });

        builder.setNeutralButton(getString(R.string.Cancel_Button), onCancelClickListener);

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * A field initializer, so the listener already exists when onCreateDialog passes it to
     * setNeutralButton.
     */
    private DialogInterface.OnClickListener onCancelClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            outOfSessionEventBuilder.sendNotificationEvent(OutOfSessionEventBuilder.NotificationSource.SupportEndedDialog,
                    OutOfSessionEventBuilder.NotificationAction.Decline);
            dialog.cancel();
        }
    };
}
