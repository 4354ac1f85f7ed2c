/*
 * Drives the meeting-password prompt: showEnterPasswordDialog clears any progress dialog and shows
 * an entry dialog, and a submitted password (from the OK button or the keyboard's Go or Enter)
 * closes that dialog, shows a progress dialog and hands the text to the IMeetingPasswordHandler on
 * a background thread. Nothing here learns the outcome. The caller ends the wait through
 * dismissProgressDialog, a fresh showEnterPasswordDialog with the invalid-password code, or
 * showMaxAttemptReachedDialog. Cancelling either dialog asks the application to run
 * UIOperation.INCORRECT_PASSWORD. The fields are state shared by the dialogs and listeners, and
 * _dialogListener, which the max-attempts dialog also uses, is created only by
 * showEnterPasswordDialog.
 */
package com.seltaren.universal.ui.helpers;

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
import com.seltaren.universal.helpers.IMeetingPasswordHandler;
import com.seltaren.universal.miscellaneous.IG2MController;
import com.seltaren.universal.telemetry.JoinFlowEventBuilder;

public class PasswordProtectedMeeting
{
  private Context               _context                  = null;
  /**
   * Non-null only between showProgress and dismissProgressDialog, which nulls it after asking the
   * dialog helper to dismiss it.
   */
  private Dialog                _progressDialog           = null;
  private IMeetingPasswordHandler _meetingPasswordHandler = null;
  private DialogListener        _dialogListener           = null;
  /**
   * Replaced on every showEnterPasswordDialog, so the watcher, editor action and button listener
   * always read the field of the most recently built prompt.
   */
  private EditText              _password                 = null;
  private AlertDialog           _alertDialog              = null;
  /**
   * Set only by the keyboard submit path and cleared by dismissProgressDialog; while it is true,
   * further editor actions are swallowed, so a second Go or Enter cannot start a second call.
   */
  private boolean               _authenticationInProgress = false;

  //Constructor
  public PasswordProtectedMeeting(Context context, IMeetingPasswordHandler meetingPasswordHandler)
  {
    this._context = context;
    this._meetingPasswordHandler = meetingPasswordHandler;
  }

  /**
   * Invokes password handler setPassword on background thread
   * @param Password
   */
  private void setPassword(final String Password)
  {
    // Runs on the thread-pool executor, so the handler call happens off the UI thread and does not
    // wait behind other tasks on AsyncTask's default serial executor; the task returns null and
    // has no onPostExecute, so completion is not reported back through this class.
    AsyncTask<IMeetingPasswordHandler, Integer, Integer> setPasswordAyncTask = new AsyncTask<IMeetingPasswordHandler, Integer, Integer>()
    {
      protected Integer doInBackground(IMeetingPasswordHandler... meetingHandler)
      {
        // The handler arrives as the task's single varargs parameter rather than being captured
        // from the field.
        if (null != meetingHandler && meetingHandler.length > 0)
        {
          meetingHandler[0].setPassword(Password);
        }

        return null;
      }
    };
    setPasswordAyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, _meetingPasswordHandler);
  }

  /**
   * Hide progress dailog 
   */
  public void dismissProgressDialog()
  {
    if (_progressDialog != null)
    {
      G2MDialogHelper.getInstance().dismissDialog(_progressDialog);
    }

    // Reset even when no progress dialog was showing, so keyboard submission works again for the
    // next prompt.
    _authenticationInProgress = false;
    _progressDialog = null;
  }

  /**
   * Show password dailog 
   * @param promptCode
   */
  public void showEnterPasswordDialog(int promptCode)
  {
    int titleId = 0, messageId = 0;
    // Both the pre-session spinner and this class's own progress dialog come down first, so a
    // re-prompt after a wrong password replaces the wait indicator instead of appearing under it.
    PreSessionHelper.dismissProgressDialog();

    dismissProgressDialog();

    LayoutInflater layoutInflater = LayoutInflater.from(_context);
    final View enterMeetingPwdView = layoutInflater.inflate(R.layout.alert_dialog_meeting_password, null);
    final TextView alertDialogTextView = (TextView)enterMeetingPwdView.findViewById(R.id.meeting_pwd_text);
    _password = (EditText)enterMeetingPwdView.findViewById(R.id.meeting_pwd);
    // The watcher enables OK only while the field is non-empty, and the editor action lets Go or
    // Enter submit without touching OK.
    _password.addTextChangedListener(new PassowrdTextWatcher());
    _password.setOnEditorActionListener(new PasswordEditorAction());

    AlertDialog.Builder alertDialoBuilder = new AlertDialog.Builder(_context);
    _dialogListener = new DialogListener();

    String okBtnText = _context.getString(R.string.Ok_Button);
    String cancelBtnText = _context.getString(R.string.Cancel_Button);
    alertDialoBuilder.setPositiveButton(okBtnText, _dialogListener);
    alertDialoBuilder.setNegativeButton(cancelBtnText, _dialogListener);

    _alertDialog = alertDialoBuilder.create();

    // Whenever the field gains focus, the soft keyboard is forced to stay visible, so the user can
    // type without tapping the field again.
    _password.setOnFocusChangeListener(new View.OnFocusChangeListener()
    {
      @Override
      public void onFocusChange(View v, boolean hasFocus)
      {
        if (hasFocus)
        {
          _alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
      }
    });

    // 16: password not yet entered, 17: incorrect password entered
    if (promptCode == IG2MController.MEETING_PASSWORD_REQUIRED)
    {
      titleId = R.string.Meeting_Pwd_Title;
      messageId = R.string.Enter_Meeting_Pwd;
    }
    else if (promptCode == IG2MController.MEETING_PASSWORD_INVALID)
    {
      titleId = R.string.InCorrect_Pwd_Title;
      messageId = R.string.InCorrect_Pwd_Msg;
    }

    _alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
    _alertDialog.setTitle(titleId);
    alertDialogTextView.setText(messageId);
    _alertDialog.setView(enterMeetingPwdView);

    // Reached through the Cancel button, because the listener calls cancel() for the negative
    // button, and also through the back key; it reports the user-cancelled join failure when
    // telemetry is available and then signals the application.
    _alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialog)
      {
        JoinFlowEventBuilder joinFlowEventBuilder = G2MApplication.getApplication().getJoinFlowEventBuilder();
        if (joinFlowEventBuilder != null)
        {
          joinFlowEventBuilder.sendJoinFailureReport(IG2MController.USER_CANCELED_PASSWORD);
        }
        
        G2MApplication.getApplication().doOperation(UIOperation.INCORRECT_PASSWORD);
      }
    });

    // The OK button only exists after the dialog is shown. It starts disabled until the text
    // watcher sees at least one character. The dialog shown is the one told: _alertDialog may
    // already hold the next prompt, not yet shown.
    _alertDialog.setOnShowListener(new DialogInterface.OnShowListener()
    {
      @Override
      public void onShow(DialogInterface dialog)
      {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
      }
    });

    G2MDialogHelper.getInstance().showDialog(_alertDialog, G2MDialogHelper.HIGH_PRIORITY, _context);
  }

  /**
   * Show the max attempts reached error 
   */
  public void showMaxAttemptReachedDialog()
  {
    dismissProgressDialog();

    AlertDialog.Builder maxAttemptReachedDialog = new AlertDialog.Builder(_context);

    String okBtnText = _context.getString(R.string.Ok_Button);
    // The single button is registered as negative, so the shared listener cancels the dialog, and
    // a tap reaches the cancel listener below in the same way the back key does.
    maxAttemptReachedDialog.setNegativeButton(okBtnText, _dialogListener);

    AlertDialog alertDialog = maxAttemptReachedDialog.create();
    alertDialog.setTitle(R.string.Max_attempt_reached_Title);
    alertDialog.setMessage(_context.getString(R.string.Max_attempt_reached_Msg));
    alertDialog.setIcon(android.R.drawable.ic_dialog_info);
    alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialog)
      {
        G2MApplication.getApplication().doOperation(UIOperation.INCORRECT_PASSWORD);
      }
    });

    G2MDialogHelper.getInstance().showDialog(alertDialog, _context);
  }

  // Show progress dialog
  public void showProgress()
  {
    String progressMessage = _context.getString(R.string.Processing_Meeting_Pwd);
    // The key listener swallows only the search key, so it cannot affect the wait.
    _progressDialog = G2MProgressDialogBuilder.progressDialog(_context, progressMessage, new ProgressDialogOnKeyListner());

    G2MDialogHelper.getInstance().showDialog(_progressDialog, G2MDialogHelper.HIGH_PRIORITY, _context);
  }

  /**
   * Progress dialog Key Listener
   */
  private class ProgressDialogOnKeyListner implements DialogInterface.OnKeyListener
  {
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
    {
      boolean consumed = false;

      // Back and Menu fall through to default and return false, leaving them to the dialog's own
      // handling.
      switch (keyCode)
      {
      case KeyEvent.KEYCODE_SEARCH:
        consumed = true;
        break;

      case KeyEvent.KEYCODE_BACK:
      case KeyEvent.KEYCODE_MENU:
      default:
        consumed = false;
      }

      return consumed;
    }
  }

  /*  Alert dialog button click listener */
  private class DialogListener implements DialogInterface.OnClickListener
  {
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
      switch (which)
      {
      case DialogInterface.BUTTON_POSITIVE:
        // The text is read before dismiss and then passed by value, so a later prompt replacing
        // _password cannot change the submitted password.
        String Password = _password.getText().toString();
        dialog.dismiss();
        showProgress();
        setPassword(Password);
        break;

      case DialogInterface.BUTTON_NEGATIVE:
        dialog.cancel();
        break;
      }
    }
  }

  /**
   * password text change listener
   */
  private class PassowrdTextWatcher implements TextWatcher
  {

    @Override
    public void afterTextChanged(Editable arg0)
    {
      String password = _password.getText().toString();
      // An empty field disables OK and any text enables it; for example, typing "a" enables OK and
      // deleting it disables it again.
      if (password == null || password.length() == 0)
      {
        _alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
      }
      else
      {
        _alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
      }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }

  }

  private class PasswordEditorAction implements TextView.OnEditorActionListener
  {
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
      boolean consumed = false;

      // Actions are ignored unless the password field has focus, because the submit path clears
      // focus, and that stops further actions after a submit.
      if (_password.hasFocus())
      {
        // If authentication is in progress it indicates second server call attempted.
        // Hardware key pressed twice causes two EDITOR_ACTION_GO events and it is throwing error for second call attempt

        if (_authenticationInProgress)
        {
          consumed = true;
        }
        else if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_GO)
        {
          String password = _password.getText().toString();
          // An empty field still consumes the action, so the keyboard does nothing, but no request
          // starts.
          if (password.length() != 0)
          {
            // The flag is raised before the dialog is dismissed, so a repeated key event arriving
            // during this work is swallowed at the check above.
            _authenticationInProgress = true;
            _password.clearFocus();
            if (_alertDialog != null)
            {
              _alertDialog.dismiss();
            }
            showProgress();
            setPassword(password);
          }

          consumed = true;
        }
      }

      return consumed;
    }
  }
}
