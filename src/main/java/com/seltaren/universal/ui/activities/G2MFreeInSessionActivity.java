package com.seltaren.universal.ui.activities;

import android.app.ActionBar;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvaro.gotomeeting.free.controllers.IG2MFreeSession;
import com.pelvaro.gotomeeting.free.ui.VideoStream;
import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.android.gotomeeting.R;
import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.models.G2MFreeModel;
import com.seltaren.universal.ui.fragments.G2MFreeLeaveDialogFragment;
import com.seltaren.universal.ui.fragments.G2MFreeLocalVideoUnavailableDialog;
import com.seltaren.universal.ui.helpers.PreSessionHelper;
import com.seltaren.universal.ui.helpers.UIOperation;
import com.seltaren.universal.ui.views.G2MFreeInSessionLayout;
import com.seltaren.universal.util.ClipboardManager;

public class G2MFreeInSessionActivity extends G2MBaseActivity implements IG2MFreeSession.SessionListener,
        View.OnLongClickListener, G2MFreeLeaveDialogFragment.IG2MFreeLeaveDialogListener, View.OnClickListener {
  private G2MFreeInSessionLayout _g2mFreeInSessionLayout;
  private MenuItem _muteButton;
  private MenuItem _videoToggleButton;
  private View _documentSharingNotSupportedContainer;
  /**
   * Set to true on every save, so finding it in a restored bundle means this is a recreation. A
   * missing key reads as false.
   */
  private static final String ACTIVITY_RECREATED = "activity_recreated";
  private IG2MFreeSession _session;

  /**
   * Sets up the action bar, the click listeners, the widgets and the video containers. Shows a notice if no local
   * web-cam video stream is available, unless the activity is being recreated.
   *
   * @param savedInstanceState Saved instance passed by the OS; if this is not null, it will be because we are
   *                           recreating this activity from the saved state of its previous incarnation.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.free_insession_activity);

    // Setup the action bar for this app
    ActionBar actionBar = getActionBar();
    actionBar.setLogo(R.drawable.free_actionbar_padding_for_leave_onleft);
    actionBar.setDisplayUseLogoEnabled(true);
    actionBar.setHomeButtonEnabled(true);
    actionBar.setDisplayShowTitleEnabled(false);
    actionBar.setDisplayHomeAsUpEnabled(true);

    // set audio mode to MODE_IN_COMMUNICATION.
    AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
    // Communication mode treats the meeting audio as a voice call for routing and volume.
    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

    _session = G2MFreeModel.getInstance().getSession();
    _g2mFreeInSessionLayout = (G2MFreeInSessionLayout) findViewById(R.id.free_insession_glsurfaceview);
    TextView freeMeetingUrlTextView = (TextView) findViewById(R.id.free_insession_meeting_url);
    freeMeetingUrlTextView.setText(_session.getWebUrl());
    freeMeetingUrlTextView.setOnLongClickListener(this);

    _documentSharingNotSupportedContainer = findViewById(R.id.free_insession_document_sharing_not_supported_container);
    View documentSharingDismiss = findViewById(R.id.free_insession_document_sharing_not_supported_dismiss_text);
    documentSharingDismiss.setOnClickListener(this);

    // The local-video notice is shown only on first creation. On recreation the fragment manager
    // restores a dialog fragment that was already showing, so showing it again would stack a
    // second copy.
    boolean activityRecreated = false;
    if (savedInstanceState != null) {
      activityRecreated = savedInstanceState.getBoolean(ACTIVITY_RECREATED);
    }

    if (!activityRecreated && _session.getLocalWebcamVideoStream() == null) {
      // show notice regarding local video not available
      G2MFreeLocalVideoUnavailableDialog localVideoUnavailableDialog = new G2MFreeLocalVideoUnavailableDialog();
      localVideoUnavailableDialog.show(getFragmentManager(), "G2MFreeLocalVideoUnavailableDialog");
      // The notice cannot be dismissed with back or an outside touch, only through its own
      // controls.
      localVideoUnavailableDialog.setCancelable(false);
    }

  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Always stores true, whatever state the activity is in.
    outState.putBoolean(ACTIVITY_RECREATED, true);
  }

  /**
   * Inflates the action bar menu and refreshes the mute and video toggle buttons.
   *
   * @param menu ActionBar menu to be prepared
   * @return true for the menu to be displayed
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.free_insession_actionbar, menu);
    _muteButton = menu.findItem(R.id.free_insession_actionbar_mute);
    _videoToggleButton = menu.findItem(R.id.free_insession_actionbar_videotoggle);
    // Both update methods do nothing while their menu item is null. onResume can run before the
    // menu exists, so the buttons get their first real state here.
    updateLocalVideoStateUI();
    updateLocalMuteStateUI();
    return super.onCreateOptionsMenu(menu);
  }

  /**
   * Starts the rendering layout and registers the current activity as the session listener.
   */
  @Override
  protected void onStart() {
    super.onStart();
    _g2mFreeInSessionLayout.start();
    // The listener is registered only between onStart and onStop, so session callbacks reach this
    // activity only while it is visible.
    _session.registerSessionListener(this);
  }

  /**
   * Refreshes the mute and video toggle buttons and the document sharing banner.
   */
  @Override
  protected void onResume() {
    super.onResume();
    // Keep the soft keyboard hidden
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    updateLocalMuteStateUI();
    updateLocalVideoStateUI();
    // Events that arrive while stopped are missed, because the listener is unregistered. This sets
    // the banner straight from the session state, without animation, to cover any that were
    // missed.
    _documentSharingNotSupportedContainer.setVisibility(_session.isDocumentSharing() ? View.VISIBLE : View.GONE);
  }

  /**
   * Unregisters this as the session listener and stops the rendering layout.
   */
  @Override
  protected void onStop() {
    super.onStop();
    _session.unregisterSessionListener();
    _g2mFreeInSessionLayout.stop();
  }

  /**
   * Un-registers this as the session listener and dismisses any dialogs that are visible to the user.
   */
  @Override
  public void onDestroy() {
    // These repeat the onStop calls and also remove the leave or reconnect progress dialog before
    // the activity goes away.
    _session.unregisterSessionListener();
    PreSessionHelper.dismissProgressDialog();
    _g2mFreeInSessionLayout.stop();
    super.onDestroy();
  }

  /**
   * Called when a hardware key is pressed. The back key shows the leave dialog.
   *
   * @param keyCode KeyEvent corresponding to the key that was pressed
   * @param event   KeyEvent passed on by the OS
   * @return true for the back key, otherwise the base class's handling
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean result = false;
    switch (keyCode) {
      case KeyEvent.KEYCODE_BACK:
        // The back key never reaches the base class, so the activity is never finished directly.
        // Leaving always goes through the leave dialog.
        showLeaveDialog();
        result = true;
        break;
      default:
        result = super.onKeyDown(keyCode, event);
        break;
    }
    return result;
  }

  @Override
  public boolean onLongClick(View v) {
    // Every long click is reported as consumed, including ids the switch does not handle.
    boolean actionUsed = true;

    switch (v.getId()) {
      case R.id.free_insession_meeting_url:
        ClipboardManager clipboardManager = new ClipboardManager(this);
        clipboardManager.copyToClipboard(getString(R.string.Free_Join_Link_Copy_Tag), _session.getWebUrl());
        Toast toaster = Toast.makeText(this, R.string.Link_Copied, Toast.LENGTH_SHORT);
        toaster.show();
        break;
    }
    return actionUsed;
  }

  /**
   * Called when a view of this layout is clicked
   *
   * @param v View that was clicked
   */
  @Override
  public void onClick(View v) {
    int id = v.getId();
    switch (id) {
      case R.id.free_insession_document_sharing_not_supported_dismiss_text:
        // The banner stays hidden until the next document-sharing event or resume.
        _documentSharingNotSupportedContainer.setVisibility(View.GONE);
        Animation slideOut = AnimationUtils.loadAnimation(this, R.anim.slide_out_down);
        _documentSharingNotSupportedContainer.startAnimation(slideOut);
        break;
      case R.id.free_insession_invite_others_button:
        showInviteOthersDialog();
        break;
      default:
        Log.debug("invalid view clicked in G2MFreeInSessionActivity");
        break;
    }
  }

  /**
   * Fires an intent to invite others to join the meeting. In the intent, it sends the join URL supplied by the server
   * along with some customable text.
   */
  private void showInviteOthersDialog() {
    Intent intent = new Intent();
    intent.setAction(Intent.ACTION_SEND);
    intent.setType("text/plain");
    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.Free_Invite_Attendees_Email_Subject));
    String webUrl = _session.getWebUrl();
    String Text = getString(R.string.Free_Invite_Attendees_Email_Body, webUrl);
    intent.putExtra(Intent.EXTRA_TEXT, Text);
    startActivity(Intent.createChooser(intent, getString(R.string.Free_Invite_Attendees_Dialog_Title)));
    G2MApplication.getApplication().getFreeSessionEventBuilder().setInviteOthersFeatureUsed();
  }

  /**
   * Shows the dialog asking whether to leave the session.
   */
  private void showLeaveDialog() {
    G2MFreeLeaveDialogFragment g2mFreeLeaveDialogFragment = new G2MFreeLeaveDialogFragment();
    g2mFreeLeaveDialogFragment.show(getFragmentManager(), "G2MFreeLeaveDialogFragment");
  }

  /**
   * Shows a progress dialog that ignores key presses and asks the session to leave.
   */
  @Override
  public void leave() {
    // The key listener swallows every key, including back, so this dialog stays up until onLeft or
    // onDestroy dismisses it.
    PreSessionHelper.showProgressDialog(this, getString(R.string.Leaving_Session_Progress),
        new DialogInterface.OnKeyListener() {
      @Override
      public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return true;
      }
    });
    // The audio mode receiver is unregistered before the leave request is sent.
    G2MFreeModel.getInstance().unregisterFreeAudioModeReceiver();
    _session.leave();
  }

  /**
   * Called from the action bar. Toggles the local audio or video state, invites others or shows the leave dialog.
   *
   * @param menuItem The menuItem that was clicked to generate this event.
   * @return Value returned by the base class's onOptionsItemSelected method.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    switch (menuItem.getItemId()) {
      case R.id.free_insession_actionbar_mute:

        // A null state means audio is unavailable. No toggle or usage event happens, and the
        // update below disables the button.
        Boolean audioEnabled = _session.getLocalStreamAudioState();
        if (audioEnabled != null) {
          _session.setLocalStreamAudioState(!audioEnabled);
          G2MApplication.getApplication().getFreeSessionEventBuilder().setMuteFeatureUsed();
        }

        updateLocalMuteStateUI();
        break;
      case R.id.free_insession_actionbar_invite:
        showInviteOthersDialog();
        break;
      case R.id.free_insession_actionbar_videotoggle:
        Boolean videoEnabled = _session.getLocalStreamVideoState();
        if (videoEnabled != null) {
          // The usage event is recorded only when a toggle actually happened.
          _session.setLocalStreamVideoState(!videoEnabled);
          G2MApplication.getApplication().getFreeSessionEventBuilder().setVideoToggleFeatureUsed();
        }
        updateLocalVideoStateUI();
        break;
      case android.R.id.home:
        showLeaveDialog();
        break;
      default:
        Log.error("Invalid view clicked in actionbar of G2MFreeInSession activity");
        break;
    }

    // Every branch, including handled items, returns the base class's result rather than true.
    return super.onOptionsItemSelected(menuItem);
  }

  /**
   * Sets the icon of the "mute" button based on the mute state of the audio stream, and passes the state on to the
   * local web-cam video stream.
   */
  private void updateLocalMuteStateUI() {
    if (_muteButton != null) {
      Boolean audioState = _session.getLocalStreamAudioState();
      if (audioState != null) {
        // true means audio is live, so it shows the unmuted icon.
        _muteButton.setIcon(audioState ? R.drawable.free_icon_unmuted : R.drawable.free_icon_muted);
        _muteButton.setEnabled(true);

        // to reflect the state of local mute in the webcam video, update the mute state of the video stream
        VideoStream streamToUpdate = _session.getLocalWebcamVideoStream();
        if (streamToUpdate != null) {
          // Passing the mute state to the local stream keeps the webcam view's indicator in step
          // with the mute button.
          streamToUpdate.updateAudioState(audioState);
        }
      } else {
        _muteButton.setIcon(R.drawable.free_icon_mic_disabled);
        _muteButton.setEnabled(false);
      }
    }
  }

  /**
   * Sets the icon of the "videotoggle" button based on the state of the local video stream, and adds or removes the
   * local web-cam video in the layout.
   */
  private void updateLocalVideoStateUI() {
    if (_videoToggleButton != null) {
      Boolean videoState = _session.getLocalStreamVideoState();
      if (videoState != null) {
        _videoToggleButton.setIcon(videoState ? R.drawable.free_icon_webcam_on : R.drawable.free_icon_webcam_off);
        _videoToggleButton.setEnabled(true);
        // to reflect the state of local video in the webcam video, update the state of the video stream
        VideoStream streamToUpdate = _session.getLocalWebcamVideoStream();
        // The local webcam is in the layout only when the stream exists and video is on. No
        // stream, video off, or both all remove it.
        if (streamToUpdate != null && videoState) {
          streamToUpdate.updateVideoState(true);
          _g2mFreeInSessionLayout.addLocalWebcam(streamToUpdate);
        } else {
          _g2mFreeInSessionLayout.removeLocalWebcam();
        }
      } else {
        // A null video state disables the button but leaves the layout as it was.
        _videoToggleButton.setIcon(R.drawable.free_icon_webcam_disabled);
        _videoToggleButton.setEnabled(false);
      }
    }
  }

  /**
   * Called by the session once it has been left.
   */
  @Override
  public void onLeft() {
    Log.debug("findme: onLeft");

    // dismiss the progress dialog and end the meeting
    PreSessionHelper.dismissProgressDialog();
    G2MApplication.getApplication().doOperation(UIOperation.LEAVE_FREE_SESSION);
  }

  /**
   * Callback from the session when reconnection starts.
   */
  @Override
  public void onReconnecting() {
    Log.debug("findme: onReconnecting");

    G2MApplication app = G2MApplication.getApplication();
    app.getFreeSessionEventBuilder().reconnectStarted();

    // Unlike the leave dialog, any key press here abandons reconnection and leaves the session.
    PreSessionHelper.showProgressDialog(this, getString(R.string.Reconnection_Title),
        new DialogInterface.OnKeyListener() {
      @Override
      public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        G2MFreeInSessionActivity.this.leave();
        return true;
      }
    });
  }

  /**
   * Callback from the session when the connection has been reestablished.
   */
  @Override
  public void onReconnectSuccessful() {
    Log.debug("findme: onReconnectSuccessful");

    G2MApplication app = G2MApplication.getApplication();
    app.getFreeSessionEventBuilder().reconnectSucceeded();

    // hide the progress dialog, which was showing the 'reconnecting' message
    PreSessionHelper.dismissProgressDialog();

    // since we have reconnected successfully, remove video stream for local streams
    _g2mFreeInSessionLayout.removeLocalWebcam();
    updateLocalMuteStateUI();
    updateLocalVideoStateUI();
  }

  /**
   * Callback from the session when reconnection has failed; leaves the session.
   */
  @Override
  public void onReconnectFailed() {
    Log.debug("findme: onReconnectFailed");

    G2MApplication app = G2MApplication.getApplication();
    app.getFreeSessionEventBuilder().reconnectFailed();

    // A failed reconnect takes the same path as a user leave: a key-blocking progress dialog, then
    // onLeft ends the meeting.
    leave();
  }

  /**
   * Adds a new Remote Web Cam video stream to the layout.
   *
   * @param remoteVideoStream video stream to add.
   */
  private void addRemoteWebcamVideoStream(final VideoStream remoteVideoStream) {
    // Session callbacks may arrive on another thread. runOnUiThread runs the layout change at once
    // on the UI thread, or posts it there otherwise.
    runOnUiThread(new Runnable() {
      public void run() {
        _g2mFreeInSessionLayout.addRemoteWebcam(remoteVideoStream);
      }
    });
  }

  /**
   * Adds a new ScreenSharing video stream to the layout.
   *
   * @param remoteVideoStream video stream to add.
   */
  private void addRemoteScreenSharingVideoStream(final VideoStream remoteVideoStream) {
    runOnUiThread(new Runnable() {
      public void run() {
        _g2mFreeInSessionLayout.addScreenSharing(remoteVideoStream);
      }
    });
  }

  /**
   * Removes the remote ScreenSharing stream from the rendering layout.
   *
   * @param videoStream VideoStream to remove.
   */
  private void removeRemoteScreenSharingVideoStream(final VideoStream videoStream) {
    runOnUiThread(new Runnable() {
      public void run() {
        _g2mFreeInSessionLayout.removeRemoteScreensharing(videoStream);
      }
    });
  }

  /**
   * Removes the remoteWebcamStream from the rendering layout.
   *
   * @param videoStream VideoStream to remove.
   */
  private void removeRemoteWebcamVideoStream(final VideoStream videoStream) {
    runOnUiThread(new Runnable() {
      public void run() {
        _g2mFreeInSessionLayout.removeRemoteWebcam(videoStream);
      }
    });
  }

  /**
   * Adds the new ScreenSharing stream to the rendering layout.
   *
   * @param videoStream New VideoStream to be added.
   */
  @Override
  public void onRemoteScreensharingAdded(VideoStream videoStream) {
    // videoStream must not be null, since the log line dereferences it. The same holds for the
    // other stream callbacks.
    Log.debug("findme: onRemoteScreensharingStarted " + videoStream.getStreamId());
    addRemoteScreenSharingVideoStream(videoStream);
  }

  /**
   * Removes the remote SCREENSHARING stream from the rendering layout.
   *
   * @param videoStream VideoStream to remove.
   */
  @Override
  public void onRemoteScreensharingRemoved(VideoStream videoStream) {
    Log.debug("findme: onRemoteScreensharingStopped " + videoStream.getStreamId());
    removeRemoteScreenSharingVideoStream(videoStream);
  }

  /**
   * Adds the new remote web-cam stream to the rendering layout.
   *
   * @param videoStream New VideoStream to be added.
   */
  @Override
  public void onRemoteWebcamStreamAdded(VideoStream videoStream) {
    Log.debug("findme: onRemoteWebcamStreamAdded " + videoStream.getStreamId());
    addRemoteWebcamVideoStream(videoStream);
  }

  /**
   * Removes the remote web-cam stream from the rendering layout.
   *
   * @param videoStream Corresponding VideoStream object.
   */
  @Override
  public void onRemoteWebcamStreamRemoved(VideoStream videoStream) {
    Log.debug("findme: onRemoteWebcamStreamRemoved " + videoStream.getStreamId());
    removeRemoteWebcamVideoStream(videoStream);
  }

  /**
   * Displays a banner to indicate that document sharing is not supported in this version
   */
  @Override
  public void onRemoteDocumentSharingAdded() {
    // The check stops the slide-in from replaying when the banner is already visible, for example
    // after onResume showed it.
    if (_documentSharingNotSupportedContainer.getVisibility() == View.GONE) {
      Animation slideIn = AnimationUtils.loadAnimation(this, R.anim.slide_in_up);
      _documentSharingNotSupportedContainer.setVisibility(View.VISIBLE);
      _documentSharingNotSupportedContainer.startAnimation(slideIn);
    }
  }

  /**
   * Removes the banner to indicate that document sharing is not supported in this version
   */
  @Override
  public void onRemoteDocumentSharingRemoved() {
    // The slide-out runs only if the banner is showing, so a banner already dismissed by the user
    // is not animated again.
    if (_documentSharingNotSupportedContainer.getVisibility() == View.VISIBLE) {
      Animation slideOut = AnimationUtils.loadAnimation(this, R.anim.slide_out_down);
      _documentSharingNotSupportedContainer.setVisibility(View.GONE);
      _documentSharingNotSupportedContainer.startAnimation(slideOut);
    }
  }
}
