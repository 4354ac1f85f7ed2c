/*
 * Builds Android ProgressDialog spinners that show a message and returns them without showing
 * them. When the caller gives no key listener, a default one swallows the back and search keys, so
 * the dialog cannot be dismissed with them.
 */
package unnamed;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

public class ProgressDialogFactory {

    /**
     * Shortcut for the three-argument form with a null listener, so the default BackKeyListener is
     * used.
     */
    public static Dialog createProgressDialog(Context context, String message) {
        return createProgressDialog(context, message, null);
    }

    public static Dialog createProgressDialog(Context context, String message, DialogInterface.OnKeyListener listener) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        // STYLE_SPINNER is an indeterminate spinner with no progress bar.
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        if (listener == null) {
            dialog.setOnKeyListener(new BackKeyListener());
        } else {
            dialog.setOnKeyListener(listener);
        }

        return dialog;
    }

    // Consumes the back (4) and search (84) keys so they cannot dismiss the dialog.
    static class BackKeyListener implements DialogInterface.OnKeyListener {
        private BackKeyListener() {
        }

        @Override
        public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
            // Both key cases fall through to default, which returns handled; every other key
            // returns false and is processed normally. onKey runs for each key action, so both the
            // press and the release are consumed.
            boolean handled = false;
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_SEARCH:
                    handled = true;
                default:
                    return handled;
            }
        }
    }
}
