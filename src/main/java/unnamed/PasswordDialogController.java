/*
 * Runs the meeting-password prompt: an alert dialog with a text field, a progress dialog while the
 * password is checked, and a dialog shown after too many attempts. OK stays disabled until the
 * field has text. OK, Enter or the IME Go action closes the prompt, shows the progress dialog and
 * passes the password to ChatSender.submitPassword on a background thread. Cancel or Back on the
 * prompt and the max-attempts dialog sends event 7 to the launcher activity. dismissPasswordDialog
 * closes the progress dialog and clears the submitted flag, and each new prompt or max-attempts
 * dialog calls it first.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.android.gotomeeting.R;

public class PasswordDialogController {

    private EditText passwordField = null;
    private AlertDialog alertDialog = null;
    private Dialog progressDialog = null;
    /**
     * Set when a password goes out through the keyboard path, and reset only by
     * dismissPasswordDialog. It blocks a second Enter from submitting the same prompt twice.
     */
    private boolean passwordSubmitted = false;
    private PasswordDialogClickListener dialogListener = null;
    private ChatSender callbackHandler = null;
    private Context context;

    public PasswordDialogController(Context context, ChatSender listener) {
        this.context = context;
        callbackHandler = listener;
    }

    /**
     * The listener is passed as the AsyncTask parameter and null-checked before use. The task
     * returns nothing and has no completion step, so the result must come back through other
     * callbacks.
     */
    private void submitPasswordAsync(final String password) {
        AsyncTask<ChatSender, Void, Integer> task = new AsyncTask<ChatSender, Void, Integer>() {
            @Override
            protected Integer doInBackground(ChatSender... refCon) {

                if (refCon != null && (refCon.length > 0)) {
                    ChatSender submitListener = refCon[0];
                    submitListener.submitPassword(password);
                }
                return null;
            }
        };
        task.execute(callbackHandler);
    }

    public void dismissPasswordDialog() {
        if (progressDialog != null) {
            DialogHelper2.getInstance().dismissDialog(progressDialog);
        }
        passwordSubmitted = false;
        progressDialog = null;
    }

    public void showPasswordDialog(int state) {
        int titleId = 0;
        int msgId = 0;

        // Closes any current dialog and any leftover progress dialog, so only one password-related
        // dialog is queued at a time.
        DialogHelper.dismissCurrentDialog();
        dismissPasswordDialog();

        LayoutInflater factory = LayoutInflater.from(context);
        final View passwordDialog = factory.inflate(
                R.layout.alert_dialog_meeting_password, null);

        TextView label = (TextView) passwordDialog
                .findViewById(R.id.meeting_pwd_text);

        passwordField = (EditText) passwordDialog
                .findViewById(R.id.meeting_pwd);

        // Each call inflates a new view and dialog and replaces passwordField, alertDialog and
        // dialogListener; the inner listeners always read the latest ones.
        passwordField.addTextChangedListener(new PasswordTextWatcher());
        passwordField.setOnEditorActionListener(new PasswordEditorActionListener());

        AlertDialog.Builder passwordDialogBuilder = new AlertDialog.Builder(context);

        dialogListener = new PasswordDialogClickListener();

        String ok = context.getString(R.string.Ok_Button);
        String cancel = context.getString(R.string.Cancel_Button);

        passwordDialogBuilder.setPositiveButton(ok, dialogListener);
        passwordDialogBuilder.setNegativeButton(cancel, dialogListener);
        alertDialog = passwordDialogBuilder.create();

        passwordField.setOnFocusChangeListener( new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Forces the soft keyboard to stay open while the password field has focus.
                    alertDialog.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        // Only states 16 and 17 choose a title and message; the second set of strings is for a
        // retry after a wrong password.
        if (state == 16) {
            titleId = R.string.Meeting_Pwd_Title;
            msgId = R.string.Enter_Meeting_Pwd;
        } else if (state == 17) {
            titleId = R.string.InCorrect_Pwd_Title;
            msgId = R.string.InCorrect_Pwd_Msg;
        }

        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialog.setTitle(titleId);
        label.setText(msgId);
        alertDialog.setView(passwordDialog);
        alertDialog.setOnKeyListener(dialogListener);
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                // The field starts empty, so OK starts disabled. The positive button only exists
                // once the dialog is shown, which is why this is done in the show listener.
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            }

        });

        // Queued at the highest priority so the prompt is not held behind other queued dialogs.
        DialogHelper2.getInstance().enqueueDialogWithPriority(alertDialog,
                DialogHelper2.maxPriority, context);
    }

    class PasswordDialogClickListener implements DialogInterface.OnClickListener,
            DialogInterface.OnKeyListener {

        @Override
        public void onClick(final DialogInterface dialog, int which) {
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // The text is read before dismissing, while the view still belongs to a live
                // dialog.
                final String password = passwordField.getText().toString();
                dialog.dismiss();
                showProcessingDialog();
                submitPasswordAsync(password);
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                dialog.dismiss();
                G2MApplication.launcherActivity.handleEvent(7);
                break;
            }
        }

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Only Back is consumed; returning false for other keys leaves them to the dialog's
            // default handling.
            boolean result = false;
            switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                dialog.dismiss();
                G2MApplication.launcherActivity.handleEvent(7);
                result = true;
                break;
            }
            return result;
        }
    }

    /**
     * Reuses dialogListener, so this dialog's single button, sent as BUTTON_NEGATIVE, and its Back
     * key follow the same cancel path with event 7.
     */
    public void showMaxAttemptsDialog() {
        // Display dialog telling the user has exceed max attempts on the
        // password
        dismissPasswordDialog();
        AlertDialog.Builder meetingPauseDialog = new AlertDialog.Builder(context);
        String dName = context.getString(R.string.Ok_Button);
        meetingPauseDialog.setNegativeButton(dName,
                dialogListener);

        AlertDialog alert = meetingPauseDialog.create();
        alert.setTitle(R.string.Max_attempt_reached_Title);
        String msgStr = context.getString(R.string.Max_attempt_reached_Msg);
        alert.setMessage(msgStr);
        alert.setIcon(android.R.drawable.ic_dialog_info);
        alert.setOnKeyListener(dialogListener);

        DialogHelper2.getInstance().enqueueDialog(alert, context);
    }

    /**
     * Consumes the search key so it cannot interrupt the progress dialog; all other keys fall
     * through.
     */
    class ProcessingKeyListener implements DialogInterface.OnKeyListener {
        @Override
        public boolean onKey(final DialogInterface dialog, int keyCode, KeyEvent event) {
            boolean result = false;
            switch (keyCode) {
            case KeyEvent.KEYCODE_SEARCH:
                result = true;
                break;
            }
            return result;
        }
    }

    public void showProcessingDialog() {
        String message = context.getString(R.string.Processing_Meeting_Pwd);
        // Kept in progressDialog so dismissPasswordDialog can close it when the server answers.
        progressDialog = DialogFactoryNew.createProgressDialog(context, message,
                new ProcessingKeyListener());

        DialogHelper2.getInstance().enqueueDialogWithPriority(progressDialog,
                DialogHelper2.maxPriority, context);
    }

    class PasswordTextWatcher implements TextWatcher {

        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // OK is enabled exactly when the field holds at least one character.
            String password = passwordField.getText().toString();
            if (password != null && password.length() != 0) {
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
            } else {
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            }
        }
    }

    class PasswordEditorActionListener implements TextView.OnEditorActionListener {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean result = false;
            // Edits are ignored unless the password field has focus; once a password is submitted,
            // every later action is consumed.
            if (passwordField.hasFocus()) { //Check password text box has focus
                if (passwordSubmitted) {
                    result = true;
                } else if ((event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode())
                        || (actionId == EditorInfo.IME_ACTION_GO)) {
                    final String password = passwordField.getText().toString();
                    if (password.length() != 0) {
                        passwordSubmitted = true;
                        // Clearing focus before dismissing stops the focus listener from forcing
                        // the keyboard back up.
                        passwordField.clearFocus();
                        if (alertDialog != null) {
                            alertDialog.dismiss();
                        }
                        showProcessingDialog();
                        submitPasswordAsync(password);
                    }
                    result = true;
                }
            }
            return result;
        }
    }
}
