/*
 * Builds the settings screen and keeps each toggle tied to a stored preference. onCreateView
 * decides which sections appear from device type, HD support, login and session state, and
 * application state. It reads the current preference values and registers this fragment with the
 * organizer and video session models; onDestroy unregisters it. Tapping a row flips its checkbox
 * through onTouch and writes the preference at once. Login and logout callbacks are forwarded as
 * messages to _handler, which shows or hides the logout row and may leave the settings activity.
 */
package com.seltaren.universal.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.android.gotomeeting.R;
import com.seltaren.universal.helpers.preferences.G2MSharedPreferences;
import com.seltaren.universal.miscellaneous.ApplicationModel;
import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.models.IOrganizerModel;
import com.seltaren.universal.models.IVideoSessionModel;
import com.seltaren.universal.models.InSessionModel;
import com.seltaren.universal.models.MeetingModel;
import com.seltaren.universal.models.VideoSessionModel;
import com.seltaren.universal.ui.activities.ApplicationSettingsActivity;
import com.seltaren.universal.ui.activities.LabsActivity;
import com.seltaren.universal.ui.helpers.G2MAlertDialogBuilder;
import com.seltaren.universal.ui.helpers.G2MDialogHelper;
import com.seltaren.universal.ui.helpers.SettingsScreenSelector;
import com.seltaren.universal.ui.receivers.CalendarEventReceiver;
import com.google.inject.Inject;

import roboguice.inject.ContextSingleton;

@ContextSingleton
public class ApplicationSettingsFragment extends BaseSettingsFragment implements View.OnClickListener,
    IOrganizerModel.IAuthenticationListener, View.OnTouchListener, IVideoSessionModel.IVideoStateChangedListener
{
  /**
   * These are the message codes read from Message.what in _handler.
   */
  private static final int LOGGED_IN = 1;
  private static final int LOGGED_OUT = 0;
  private TextView _logoutText;
  private CheckBox _hdFacesToggle;
  /**
   * The audio toggles stay null on tablets because they are only assigned in the non-tablet branch
   * of onCreateView.
   */
  private ImageView _toggleDefaultPhone, _toggleDefaultInternet;
  private LinearLayout _logoutLayout;
  private RelativeLayout _hdFacesLayout;
  private AlertDialog.Builder dialog = null;
  private CheckBox _muteCheckBox, _notifyCheckBox;
  private RelativeLayout _muteUponJoinLayout, _notifyBeforeSessionLayout;
  private TextView _muteText;

  @Inject
  private IOrganizerModel _organizerModel;

  @Inject
  private SettingsScreenSelector _settingScreenSelector;

  /**
   * Mimics a tap on a whole row. DOWN presses both views, CANCEL releases them, and UP releases
   * them and flips the box. For example, a checked box becomes unchecked only on UP. Other
   * actions, such as MOVE, are ignored.
   */
  private void handleCheckBox(CheckBox aCheckBox, MotionEvent ev, View aBackground) {
    int action = ev.getAction();
    switch (action) {
      case MotionEvent.ACTION_DOWN:
        aBackground.setPressed(true);
        aCheckBox.setPressed(true);
        break;
      case MotionEvent.ACTION_UP:
        aCheckBox.setChecked(!aCheckBox.isChecked());
        aCheckBox.setPressed(false);
        aBackground.setPressed(false);
        break;
      case MotionEvent.ACTION_CANCEL:
        aBackground.setPressed(false);
        aCheckBox.setPressed(false);
        break;
    }
  }

  /**
   * This fragment is only registered when HD faces are supported, so the toggle exists here. The
   * toggle is reloaded from the stored preference rather than from any event data.
   */
  @Override
  public void notifyVideoStateChanged() {
    _hdFacesToggle.setChecked(G2MSharedPreferences.getHDFacesEnabled());
  }

  @Override
  public void onClick(View aView) {
    // Only the labs and logout rows are routed here; the other rows use _settingScreenSelector.
    switch (aView.getId()) {
      case R.id.labs:
        startActivity(new Intent(this.getActivity(), LabsActivity.class));
        break;
      case R.id.logout:
        // Logout does not happen here; LogoutDialogClickListener performs it only if the positive
        // button is pressed.
        dialog = G2MAlertDialogBuilder.customButtonDialog(getActivity(), G2MAlertDialogBuilder.DIALOG_CANCELBUTTON,
            R.string.LogOut, new LogoutDialogClickListener(), R.string.LogOut,
            R.string.LogOut_Message);
        G2MDialogHelper.getInstance().showDialog(dialog.create(),
            this.getActivity());
        break;
    }
  }

  @Override
  public View onCreateView(LayoutInflater _layoutinflater, ViewGroup _viewgroup, Bundle _bundle) {

    View _settingsPage = _layoutinflater.inflate(R.layout.settingspage, _viewgroup, false);
    // The audio default section is only shown on non-tablets; on tablets both toggles remain null.
    if (!ApplicationModel.getInstance().isATablet()) {
      _settingsPage.findViewById(R.id.settings_audio_layout).setVisibility(View.VISIBLE);
      _settingsPage.findViewById(R.id.settings_audio_divider).setVisibility(View.VISIBLE);
      _toggleDefaultInternet = ((ImageView) _settingsPage
          .findViewById(R.id.settings_audio_toggle_default_internet));
      _toggleDefaultPhone = ((ImageView) _settingsPage
          .findViewById(R.id.settings_audio_toggle_default_phone));
      // get the correct default option from the preferences
      if (G2MSharedPreferences.getUseVoIP()) {
        // VoIP
        _toggleDefaultInternet.setSelected(true);
        _toggleDefaultPhone.setSelected(false);
      }
      else {
        // Phone
        _toggleDefaultInternet.setSelected(false);
        _toggleDefaultPhone.setSelected(true);
      }
      // One listener serves both toggles and tells them apart by view id.
      defaultAudioButtonListener audio = new defaultAudioButtonListener();
      _toggleDefaultInternet.setOnClickListener(audio);
      _toggleDefaultPhone.setOnClickListener(audio);
    }
    if (VideoSessionModel.isHDFacesSupported()) {
      _settingsPage.findViewById(R.id.settings_video_title).setVisibility(View.VISIBLE);
      _hdFacesToggle = ((CheckBox) _settingsPage.findViewById(R.id.settings_hdfaces_toggle));
      _hdFacesToggle.setChecked(G2MSharedPreferences.getHDFacesEnabled());

      _hdFacesLayout = (RelativeLayout)_settingsPage.findViewById(R.id.settings_hdfaces_layout);
      // This uses a touch listener, not a click listener, because onTouch drives both the pressed
      // state and the checkbox flip itself.
      _hdFacesLayout.setOnTouchListener(this);
      _hdFacesLayout.setVisibility(View.VISIBLE);
      VideoSessionModel.getInstance().registerListener(this);
    }
    _logoutLayout = (LinearLayout) _settingsPage.findViewById(R.id.logout);
    _logoutText = ((TextView) _logoutLayout.findViewById(R.id.logout_text));
    _logoutLayout.setOnClickListener(this);

    // The logout row is shown only when logged in and not in a session; otherwise it keeps the
    // visibility the layout gives it.
    if (_organizerModel.isLoggedIn() && !InSessionModel.getInSessionModel().isInSession()) {
      _logoutLayout.setVisibility(View.VISIBLE);
    }
    // Registration is unconditional so that a later login can still reveal the logout row;
    // onDestroy removes it.
    _organizerModel.registerListener(this);

    _muteText = (TextView) _settingsPage.findViewById(R.id.mute_upon_joining_text);
    _muteUponJoinLayout = (RelativeLayout) _settingsPage
        .findViewById(R.id.mute_upon_joining_layout);
    _muteUponJoinLayout.setOnTouchListener(this);
    _muteCheckBox = (CheckBox) _settingsPage.findViewById(R.id.mute_checkbox);
    _muteCheckBox.setChecked(G2MSharedPreferences.getMuteOnJoin());

    _notifyBeforeSessionLayout = (RelativeLayout) _settingsPage.findViewById(R.id.notify_before_session_layout);
    _notifyBeforeSessionLayout.setOnTouchListener(this);
    _notifyCheckBox = (CheckBox)_settingsPage.findViewById(R.id.notify_checkbox);
    _notifyCheckBox.setChecked(G2MSharedPreferences.getNotifyBeforeSession());

    // With phone audio as the default, mute-on-join is disabled, matching
    // defaultAudioButtonListener. On tablets the toggle is null, so the mute controls stay
    // enabled.
    if (_toggleDefaultPhone != null && _toggleDefaultPhone.isSelected()) {
      _muteText.setEnabled(false);
      _muteCheckBox.setEnabled(false);
      _muteUponJoinLayout.setEnabled(false);
    }

    LinearLayout session_info = (LinearLayout) _settingsPage.findViewById(R.id.session_info);
    session_info.setOnClickListener(_settingScreenSelector);

    LinearLayout personal_info = (LinearLayout) _settingsPage.findViewById(R.id.personal_info);

    // In a webinar, the Hallway and WaitingRoom states hide personal info, and no click listener
    // is attached in that case.
    G2MApplication.EnumApplicationState applicationState =  G2MApplication.getApplicationState();
    if (MeetingModel.getInstance().isWebinar() &&
        (applicationState == G2MApplication.EnumApplicationState.Hallway || applicationState == G2MApplication.EnumApplicationState.WaitingRoom)) {
      personal_info.setVisibility(View.GONE);
    } else {
      personal_info.setVisibility(View.VISIBLE);
      personal_info.setOnClickListener(_settingScreenSelector);
    }

    LinearLayout labs = (LinearLayout) _settingsPage.findViewById(R.id.labs);
    labs.setOnClickListener(this);

    LinearLayout aboutGoToMeeting = (LinearLayout) _settingsPage.findViewById(R.id.about_g2m);
    aboutGoToMeeting.setOnClickListener(_settingScreenSelector);

    // session info is hidden outside of a meeting
    applicationState =  G2MApplication.getApplicationState();
    // The state is read again here. In the PreMeeting or PostMeeting state, session info is hidden
    // even though its listener was attached above.
    if (applicationState == G2MApplication.EnumApplicationState.PreMeeting
        || applicationState == G2MApplication.EnumApplicationState.PostMeeting) {
      session_info.setVisibility(View.GONE);
    }

    return _settingsPage;
  }

  /**
   * The negative button only cancels the dialog. The positive button asks the model to log out,
   * and the UI change then returns through onOrganizerLoggedOut.
   */
  public class LogoutDialogClickListener implements DialogInterface.OnClickListener
  {
    public void onClick(DialogInterface dialog, int which) {
      switch (which) {
        case DialogInterface.BUTTON_NEGATIVE:
          dialog.cancel();
          break;
        case DialogInterface.BUTTON_POSITIVE:
          _organizerModel.logoutOrganizer();
          break;
        default:
          Log.warn("LogOutDialog: Invalid case reached in onClick");
          break;
      }
    }
  }

  /**
   * Saves the choice first, then keeps exactly one toggle selected. The mute-on-join controls are
   * enabled only when internet audio is the default.
   */
  public class defaultAudioButtonListener implements View.OnClickListener
  {
    public void onClick(View v) {
      switch (v.getId()) {
        case R.id.settings_audio_toggle_default_internet:
          // save the VoIP option in the preferences
          G2MSharedPreferences.setUseVoIP(true);
          _toggleDefaultInternet.setSelected(true);
          _toggleDefaultPhone.setSelected(false);

          _muteText.setEnabled(true);
          _muteCheckBox.setEnabled(true);
          _muteUponJoinLayout.setEnabled(true);
          break;
        case R.id.settings_audio_toggle_default_phone:
          // save the Phone option in the preferences
          G2MSharedPreferences.setUseVoIP(false);
          _toggleDefaultInternet.setSelected(false);
          _toggleDefaultPhone.setSelected(true);

          _muteText.setEnabled(false);
          _muteCheckBox.setEnabled(false);
          _muteUponJoinLayout.setEnabled(false);
          break;
        default:
          // Any other view id is only logged.
          Log.info(v.getId() + ": Invalid case reached in onClick");
          break;
      }
    }
  }

  /**
   * Removes the registrations made in onCreateView so the models stop calling back into this
   * fragment after it is destroyed.
   */
  public void onDestroy() {
    super.onDestroy();
    _organizerModel.unregisterListener(this);
    VideoSessionModel.getInstance().unregisterListener(this);
  }

  @Override
  public void onOrganizerLoggedIn() {
    // Posting to _handler makes the view change run on the handler's thread instead of on the
    // caller's thread.
    Message.obtain(_handler, LOGGED_IN).sendToTarget();
  }

  @Override
  public void onOrganizerLoggedOut() {
    Message.obtain(_handler, LOGGED_OUT).sendToTarget();
  }

  @Override
  public void onResume() {
    super.onResume();
    // The toggle is null when HD faces are unsupported. When it exists, it is resynced from the
    // preference on every resume.
    if (_hdFacesToggle != null) {
      _hdFacesToggle.setChecked(G2MSharedPreferences.getHDFacesEnabled());
    }
  }

  /**
   * Created without a Looper argument, so it is bound to the looper of the thread that constructs
   * this fragment.
   */
  private Handler _handler = new Handler() {

    public void handleMessage(Message inMessage) {
      switch (inMessage.what) {
        case LOGGED_IN:
          // LOGGED_IN shows the row without checking session state, unlike the check in
          // onCreateView.
          _logoutLayout.setVisibility(View.VISIBLE);
          break;
        case LOGGED_OUT:
          _logoutLayout.setVisibility(View.GONE);
          _logoutLayout.setVisibility(View.GONE);
            // return to the previous fragment or activity
            Activity parentActivity = getActivity();
            // Navigation back happens only when the fragment is attached to an
            // ApplicationSettingsActivity.
            if (parentActivity != null && parentActivity instanceof ApplicationSettingsActivity) {
              parentActivity.onBackPressed();
            }
          break;
      }
    }
  };

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    // Returning true for the three rows consumes ACTION_DOWN. That is what lets the later
    // ACTION_UP of the same gesture reach this method. Unknown views return false.
    boolean touchHandled = true;
    switch (v.getId()) {
      case R.id.mute_upon_joining_layout:
        handleCheckBox(_muteCheckBox, event, _muteUponJoinLayout);
        // The preference is written only on UP, after the flip. For example, for an unchecked box,
        // DOWN changes nothing, and UP checks it and saves true.
        if (event.getAction() == MotionEvent.ACTION_UP) {
          G2MSharedPreferences.setMuteOnJoin(_muteCheckBox.isChecked());
        }
        break;

      case R.id.settings_hdfaces_layout:
        handleCheckBox(_hdFacesToggle, event, _hdFacesLayout);
        if (event.getAction() == MotionEvent.ACTION_UP) {
          G2MSharedPreferences.setHDFacesEnabled(_hdFacesToggle.isChecked());
          // Besides saving the preference, the video model is told the new webcam setting.
          VideoSessionModel.getInstance().viewWebCamSettingChanged(_hdFacesToggle.isChecked());
        }
        break;
        
      case R.id.notify_before_session_layout:
        handleCheckBox(_notifyCheckBox, event, _notifyBeforeSessionLayout);
        if (event.getAction() == MotionEvent.ACTION_UP) {
          boolean isNotify = _notifyCheckBox.isChecked();
          G2MSharedPreferences.setNotifyBeforeSession(isNotify);
          // Alarms are scheduled or cancelled to match the value that was just saved.
          if (isNotify) {
            CalendarEventReceiver.scheduleAlarms(getActivity());
          } else {
            CalendarEventReceiver.cancelAlarms(getActivity());
          }
        }
        break;

      default:
        touchHandled = false;
        break;
    }
    return touchHandled;
  }

  @Override
  public void onViewCreated(View v, Bundle savedInstanceState) {
    super.onViewCreated(v, savedInstanceState);

    // The title view is found in the view returned from onCreateView, and this fragment sets its
    // own heading.
    TextView title = (TextView) v.findViewById(R.id.settings_title);
    title.setText(R.string.Settings);
  }
}
