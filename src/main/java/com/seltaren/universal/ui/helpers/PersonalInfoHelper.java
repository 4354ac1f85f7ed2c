/*
 * Binds a personal-info form made of a name field, an email field and a save button whose enabled
 * state, email keyboard action and focus order follow the typed values. Each name or email text
 * change re-runs setActionButtonProperties, which enables saving only when the trimmed name is
 * non-empty and the name or the email differs from the MeetingModel user values. processSaving
 * validates a non-empty email, writes the trimmed values into MeetingModel and, when the helper
 * was set up in the waiting room, publishes the business card. The helper registers as a
 * MeetingModel listener at construction, so name and email changes reported by the model refill
 * the fields on the UI thread, and cleanup must be called to unregister it.
 */
package com.seltaren.universal.ui.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.android.gotomeeting.R;
import com.seltaren.universal.miscellaneous.ApplicationModel;
import com.seltaren.universal.miscellaneous.IG2MController;
import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.models.IMeetingModel;
import com.seltaren.universal.models.MeetingModel;
import com.seltaren.universal.networking.rest.IMeetingInfo;
import com.seltaren.universal.ui.views.ClearableEditText;
import com.seltaren.universal.util.ValidationUtil;

/*
 * Controls key press, UI listeners and text change listeners on personal
 * info screen
 * 
 * Sets name & email values to existing value
 */
public class PersonalInfoHelper implements IMeetingModel.MeetingModelListener
{
  private static final String EMPTY_STRING = "";
  private static final String _TAG = PersonalInfoHelper.class.getName();
  /**
   * These equal Android's EditorInfo.IME_ACTION_GO and IME_ACTION_NEXT, so EmailEditorAction's
   * switch on the email field's IME options matches them as those actions.
   */
  private static final int _ACTION_GO = 2;
  private static final int _ACTION_NEXT = 5;
  private Activity _activity = null;
  private ClearableEditText _name = null;
  private ClearableEditText _email = null;
  private Button _savePersonalInfo = null;
  private boolean reenterMode = false;
  /**
   * Fixed once in setListeners: true only if the application state was WaitingRoom at that moment,
   * and it gates publishing the business card after a save.
   */
  private boolean _inSession = false;
  private boolean _isATablet = false;
  private IG2MController _g2mcontroller;

  public PersonalInfoHelper(View view)
  {
    _name = (ClearableEditText) view.findViewById(R.id.Name);
    _name.setClearButton((Button) view.findViewById(R.id.PersonalInfoNameClearButton));
    _email = (ClearableEditText) view.findViewById(R.id.Email);
    _email.setClearButton((Button) view.findViewById(R.id.PersonalInfoEmailClearButton));

    _savePersonalInfo = (Button) view.findViewById(R.id.Save_PersonalInfo);
    // The view's context must be an Activity, because it is used for UI-thread posting, focus
    // lookup, strings, toasts and the input-method service.
    _activity = (Activity) view.getContext();
    init();
  }
  
  /* Dialog Listener */
  private static class DialogOnClickListener implements DialogInterface.OnClickListener
  {

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
      dialog.dismiss();
    }
  }
  
  private static void displayErrorDialog(String errorMessage, ValidationUtil.Result errorReason, Context context)
  {
    int errorMessageId = -1;
    // The validation result picks the detail text; for example, INVALID_DOMAIN shows
    // Email_Message3 under the given title, and the dialog's single button only dismisses it.
    switch (errorReason)
    {
    case ILLEGAL_CHARS:
      errorMessageId = R.string.Email_Message2;
      break;
    case INVALID_DOMAIN:
      errorMessageId = R.string.Email_Message3;
      break;
    case ILLEGAL_FORMAT:
      errorMessageId = R.string.Email_Message1;
      break;
    }
    
    AlertDialog.Builder builder = G2MAlertDialogBuilder.alertDialog(context, G2MAlertDialogBuilder.DIALOG_CANCELBUTTON, new DialogOnClickListener(), errorMessage, context.getString(errorMessageId));
    G2MDialogHelper.getInstance().showDialog(builder.create(), context);
  }
  
  private void hideVirtualKeyboard()
  {
    final View currentlyFocusedView = _activity.getCurrentFocus();
    // Nothing is hidden when no view has focus or when the save button has it.
    if (null != currentlyFocusedView && currentlyFocusedView != _savePersonalInfo)
    {
      final InputMethodManager imm = (InputMethodManager) _activity.getSystemService(Context.INPUT_METHOD_SERVICE);
      if (null != imm)
      {
        imm.hideSoftInputFromWindow(currentlyFocusedView.getWindowToken(), 0);
      }
    }
  }

  private void init()
  {
    _g2mcontroller = G2MApplication.getG2MController();
    MeetingModel.getInstance().registerListener(this);
    setListeners();
  }
  
  private void processSaving()
  {
    String email = _email.getText().toString();
    // An empty email skips validation and is saved as empty; only a non-empty one must pass
    // ValidationUtil.
    if (!email.equals(EMPTY_STRING))
    {
      ValidationUtil.Result emailResult = ValidationUtil.validateEmail(email);
      if (emailResult != ValidationUtil.Result.VALID)
      {
        // On an invalid email the method returns before anything is stored, leaves the save button
        // enabled and puts the cursor back in the email field for correction.
        reenterMode = true;
        displayErrorDialog(_activity.getString(R.string.Provide_Valid_Email_Title), emailResult, _activity);
        _email.setCursorVisible(true);
        _email.requestFocus();
        return;
      }
    }

    String name = _name.getText().toString();
    String mail = _email.getText().toString();
    // Both values are trimmed before storing, so " Ann " is saved as "Ann" and then compared
    // against the trimmed fields in setActionButtonProperties.
    updateNameAndEmailPreference(name.trim(), mail.trim());
    if(_inSession)
    {
      _g2mcontroller.publishMyBusinessCard();
    }
    _savePersonalInfo.setEnabled(false);
    _savePersonalInfo.setFocusable(false);
    if (_isATablet)
    {
      _savePersonalInfo.setAlpha(0.8f);
    }
    // Writing the trimmed text back fires both watchers, and the explicit
    // setActionButtonProperties call below recomputes the button state once the fields and the
    // model hold the same values.
    _name.setText(name.trim());
    _email.setText(mail.trim());
    _name.requestFocus();
    _name.setSelection(_name.length());
    hideVirtualKeyboard();
    setActionButtonProperties();
    Toast toast = Toast.makeText(_activity, _activity.getString(R.string.Personal_Info_Updated), Toast.LENGTH_SHORT);
    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
    toast.show();
  }

  /*
   * Initialize the properties of actionButton, like visibility, enable/disable etc.
   * According to data filled in Name text View
   */
  private void setActionButtonProperties()
  {

    final IMeetingModel meeting = MeetingModel.getInstance();
    String name = _name.getText().toString().trim();
    String email = _email.getText().toString().trim();
    
    // Saving stays disabled for a blank name or for no real change; for example, with the model
    // holding "Ann" and "", typing " Ann " in the name leaves the button disabled, while typing
    // "Anna" enables it.
    if (name.equals(EMPTY_STRING) || (name.equals(meeting.getUserName()) && email.equals(meeting.getUserEmail())))
    {
      // DISABLE
      _email.setImeOptions(_ACTION_NEXT);
      _savePersonalInfo.setEnabled(false);
      if (_isATablet)
      {
        _savePersonalInfo.setAlpha(0.8f);
      }
      _savePersonalInfo.setFocusable(false);
    }
    else
    {
      // ENABLE
      _email.setImeOptions(_ACTION_GO);
      _savePersonalInfo.setEnabled(true);
      if (_isATablet)
      {
        _savePersonalInfo.setAlpha(1.0f);
      }
      _savePersonalInfo.setFocusable(true);
    }
  }
  
  //Set personalInfo listeners
  private void setListeners()
  {
    //Name UI listener
    ButtonClickListener buttonListener = new ButtonClickListener();
    _name.setOnClickListener(buttonListener);
    _name.setOnEditorActionListener(new NameEditorAction());
    _name.addTextChangedListener(new NameTextWatcher());
    _name.setImeOptions(EditorInfo.IME_ACTION_NEXT);
    // The cursor is placed at the end of any prefilled name.
    _name.setSelection(_name.length());
    
    //Email UI Listener
    _email.setOnClickListener(buttonListener);
    _email.setOnEditorActionListener(new EmailEditorAction());
    _email.addTextChangedListener(new EmailTextWatcher());
    _email.setImeOptions(EditorInfo.IME_ACTION_NEXT);
    
    //Action button listener
    _savePersonalInfo.setEnabled(false);
    _savePersonalInfo.setFocusable(false);
    _isATablet = ApplicationModel.getInstance().isATablet();
    if (_isATablet)
    {
      _savePersonalInfo.setAlpha(0.8f);
    }    
    _savePersonalInfo.setOnClickListener(buttonListener);
    
    if (G2MApplication.getApplicationState() == G2MApplication.EnumApplicationState.WaitingRoom)
    {
      _inSession = true;
    }
  }

  /*
   * Update saved Person Name and Email on change in Application model
   */
  @Override
  public void onUserNameChanged(final String newName)
  {
    if(newName != null)
    {
      // The text is set on the UI thread whichever thread the model calls from, and setting it
      // fires the text watchers, which refresh the button.
      _activity.runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {
          _name.setText(newName.trim());
        }
      });
    }
  }

  @Override
  public void onUserEmailChanged(final String newEmail)
  {
    if(newEmail != null)
    {
      _activity.runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {
          _email.setText(newEmail.trim());
        }
      });
    }
  }

  @Override
  public void onMeetingIdChanged(String meetingId)
  {
  }

  //Hide Soft keyboard
  public void hideKeyboard()
  {
    InputMethodManager imm = (InputMethodManager) _activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    if (null != imm)
    {
      imm.hideSoftInputFromWindow(_name.getWindowToken(), 0);
    }
  }

  private class ButtonClickListener implements View.OnClickListener
  {
    @Override
    public void onClick(View id)
    {
      // Tapping a field makes its cursor visible, and tapping the save button runs the same save
      // as the keyboard.
      switch (id.getId())
      {
        //Enable name cursor 
        case R.id.Name:
        {
          _name.setCursorVisible(true);
          break;
        }
        //Enable  email cursor
        case R.id.Email:
        {
          _email.setCursorVisible(true);
          break;
        }
        //Save information
        case R.id.Save_PersonalInfo:
        {
          processSaving();
          break;
        }  
        default:
        {
          Log.info(_TAG + ": Invalid case reached in onClick");
          break;
        }
      }
    }
  }

  private class NameEditorAction implements TextView.OnEditorActionListener
  {
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
      boolean consumed = true;
      // Only key-down events, or actions with no event as from a soft keyboard, are handled, so
      // the key-up of a hardware Enter does not move focus a second time.
      if (_name.hasFocus() && (event == null || event.getAction() == KeyEvent.ACTION_DOWN))
      {
        switch (actionId)
        {
        case EditorInfo.IME_ACTION_NEXT:
          _name.clearFocus();
          _email.requestFocus();
          break;

        default:
          // A hardware Enter is treated like Next, and any other action is left unconsumed for
          // default handling.
          if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
          {
            _name.clearFocus();
            _email.requestFocus();
          }
          else
          {
            consumed = false;
          }
          break;
        }
      }
      else
      {
        consumed = false;
      }
      return consumed;
    }
  }

  private class EmailEditorAction implements TextView.OnEditorActionListener
  {
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
      boolean consumed = true;
      if (_email.hasFocus() && (event == null || event.getAction() == KeyEvent.ACTION_DOWN))
      {
        // A hardware Enter saves only when the name is non-empty and the button is enabled;
        // otherwise it sends focus back to the name.
        if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
        {
          _email.clearFocus();
          if (!_name.getText().toString().equals(EMPTY_STRING) && (_savePersonalInfo.isEnabled() == true))
          {
            processSaving();
          }
          else
          {
            _name.requestFocus();
          }
        }
        else
        {
          // A soft-keyboard action is decided by the option last set on the field rather than by
          // actionId, so it follows the current enabled state of the button.
          switch (_email.getImeOptions())
          {
            case EditorInfo.IME_ACTION_GO:
            {
              _email.clearFocus();
              processSaving();
              break;
            }  

            case EditorInfo.IME_ACTION_NEXT:
            {
              _email.clearFocus();
              _name.requestFocus();
              break;
            }  
            default:
            {
              Log.info(_TAG + ": Unhandled case in EmailEditorAction::onEditorAction");
              consumed = false;
              break;
            }
          }
        }
      }
      else
      {
        consumed = false;
      }
      return consumed;
    }
  }

  private class NameTextWatcher implements TextWatcher
  {
    @Override
    public void afterTextChanged(Editable arg0)
    {
      setActionButtonProperties();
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

  private class EmailTextWatcher implements TextWatcher
  {
    @Override
    public void afterTextChanged(Editable arg0)
    {
      setActionButtonProperties();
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
  
  /// Sets name and email in preferences
  protected void updateNameAndEmailPreference(String name, String email)
  {
    IMeetingModel meeting = MeetingModel.getInstance();
    // Both values go straight into the shared MeetingModel, which setActionButtonProperties later
    // reads to decide whether anything has changed.
    meeting.setUserName(name);
    meeting.setUserEmail(email);
  }

  @Override
  public void updateMeetingTitle(String newMeetingTitle)
  {
  }

  @Override
  public void updatePresenter(String newPresenterName)
  {
  }

  @Override
  public void updateOrganizer(String newOrganizerName)
  {
  }
  
  @Override
  public void updateMeetingInfo(IMeetingInfo meetingInfo)
  {
  }

  // Sets name and email
  public void setData()
  {
    final IMeetingModel meeting = MeetingModel.getInstance();
    String name = meeting.getUserName() == null ? EMPTY_STRING : meeting.getUserName();
    // Null model values become empty text, and each setText fires a watcher, so the button state
    // is recomputed after loading.
    _name.setText(name);
    String email = meeting.getUserEmail() == null ? EMPTY_STRING : meeting.getUserEmail();
    _email.setText(email);
  }

  //Handle key press cases for navigating among various view items on screen
  public boolean handleKeyPress(int keyCode, KeyEvent event) 
  {
    boolean keyHandled = true;
    switch (keyCode)
    {
      // Back is reported as handled without any action here.
      case KeyEvent.KEYCODE_BACK:
        break;

      case KeyEvent.KEYCODE_DPAD_UP:
      {
        // Up moves from the name to the save button when it is enabled and to the email otherwise,
        // from the email to the name, and from the save button to the email.
        if (_name.isFocused())
        {
          if (_savePersonalInfo.isEnabled())
          {
            _savePersonalInfo.requestFocus();
          }
          else
          {
            _email.requestFocus();
          }
        }
        else if (_email.isFocused())
        {
          _name.requestFocus();
        }
        else if (_savePersonalInfo.isFocused())
        {
          _email.requestFocus();
        }
        break;
      }

      case KeyEvent.KEYCODE_DPAD_DOWN:
      {
        // Down is the reverse ring: from the email to the save button when it is enabled and to
        // the name otherwise, from the save button to the name, and from the name to the email.
        if (_email.isFocused())
        {
          if (_savePersonalInfo.isEnabled())
          {
            _savePersonalInfo.requestFocus();
          }
          else
          {
            _name.requestFocus();
          }
        }
        else if (_savePersonalInfo.isFocused())
        {
          _name.requestFocus();
        }
        else if (_name.isFocused())
        {
          _email.requestFocus();
        }
        break;
      }

      default:
      {
        Log.debug("PersonalInfoHelper: Unhandled key event ");
        keyHandled = false;
        break;
      }
    }
    return keyHandled;
  }

  //Clean personInfoHelper 
  public void cleanup()
  {
    // Unregistering stops model callbacks from posting text updates to an activity that is going
    // away.
    MeetingModel.getInstance().unregisterListener(this);
  }
}
