/*
 * Shows a confirmation dialog and applies the user's answer to the voice mute state. Positive
 * unmutes only when the dialog is cancelable, negative always mutes, and back mutes when
 * cancelable. The constructor registers for audio connection changes, and the dialog is dismissed
 * once VoIP is no longer enabled. The dialog field tracks the one dialog this controller owns.
 * Each of the three buttons and the back key clear it, after which isShowing reports false.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

public class ConfirmationDialogController implements DialogInterface.OnClickListener, DialogInterface.OnKeyListener, PhoneAudioSource.PhoneAudioCallback {

    private boolean cancelable = true;
    private Context context;
    AlertDialog dialog = null;

    public ConfirmationDialogController(Context context) {
        this.context = context;
        AudioInfo2.getInstance().addListener(this);
    }

    @Override
    public void onConnectionStateChanged() {
        // close the dialog when VoIP is no longer enabled
        if(!AudioInfo2.getInstance().isVoipEnabled()) {
            dismissDialog();
        }
    }

    public void showDialog(int title, int message, boolean cancelable) {
        this.cancelable = cancelable;
        // Cancelable dialogs use type 4 and others type 3. The code is passed to DialogFactory as
        // is, with this controller as the click listener.
        int dialogType = this.cancelable ? 4 : 3;
        // The builder is made on the calling thread. The dialog is created and queued on the UI
        // thread, so dialog is only written there.
        final AlertDialog.Builder builder = DialogFactory.createDialog(context, dialogType, this, message, title);

        ((Activity)context).runOnUiThread(new Runnable() {
            public void run() {
                // Any dialog shown by an earlier request is closed first.
                dismissDialog();
                dialog = builder.create();
                DialogHelper2.getInstance().enqueueDialog(dialog, context);
            }
        });
    }

    public void dismissDialog() {
        if (dialog != null) {
            DialogHelper2.getInstance().dismissDialog(dialog);
            // Clearing the field makes repeated calls do nothing and makes isShowing return false.
            dialog = null;
        }
    }

    public boolean isShowing() {
        return (dialog != null);
    }

    /**
     * Action to perform when a click on a dialog button event occurs.
     */
    public void onClick(DialogInterface dialog, int id) {
        switch (id) {
            case DialogInterface.BUTTON_POSITIVE:
                // On a non-cancelable dialog the positive button only closes it and leaves the
                // mute state as it was.
                if (cancelable) {
                    VoiceModel.getInstance().setMuted(false);
                }
                this.dialog = null;
                break;

            case DialogInterface.BUTTON_NEUTRAL:
                this.dialog = null;
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                VoiceModel.getInstance().setMuted(true);
                this.dialog = null;
                break;

            default:
                Log3.log("Unexpectedly reached default switch statement case.", new Exception());
        }
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        boolean ret = true;

        switch (keyCode) {
            // Returning true consumes the search key, so the dialog ignores it.
            case KeyEvent.KEYCODE_SEARCH:
                break;
            case KeyEvent.KEYCODE_BACK:
                if (cancelable) {
                    VoiceModel.getInstance().setMuted(true);
                }
                // Falls through to the default case, so back returns false and the dialog's own
                // back handling still closes it.
                this.dialog = null;
            default:
                ret = false;
        }

        return ret;
    }
}
