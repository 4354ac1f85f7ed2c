/*
 * Runs the tablet in-session screen, which shows a main body fragment, an HD-faces video container
 * and one toggleable side panel. The side panel holds the attendee list, chat, Q&A or settings.
 * onCreate either relaunches LauncherActivity for some app states or builds the screen and
 * registers this activity with singleton models. onDestroy unregisters those listeners. Menu items
 * and their action views feed swapSideFragment, and unread flags drive a blinking notifier on the
 * chat or Q&A button. Model callbacks post view work with runOnUiThread, and they check _menu,
 * which stays null until onCreateOptionsMenu runs. Camera sharing state is kept in
 * G2MSharedPreferences and is cleared only through stopCameraSharing.
 */
package com.seltaren.universal.ui.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.pelvaro.gotomeeting.auth.AuthHelper;
import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.android.gotomeeting.R;
import com.seltaren.universal.helpers.MCSConnector;
import com.seltaren.universal.helpers.MSessionListener;
import com.seltaren.universal.helpers.preferences.G2MSharedPreferences;
import com.seltaren.universal.helpers.preferences.LabsSharedPreferences;
import com.seltaren.universal.miscellaneous.ChatMessage;
import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.models.AttendeeListModel;
import com.seltaren.universal.models.AudioModel;
import com.seltaren.universal.models.ChatModel;
import com.seltaren.universal.models.HandModel;
import com.seltaren.universal.models.IAttendeeListModel;
import com.seltaren.universal.models.IChatModel;
import com.seltaren.universal.models.IHandModel;
import com.seltaren.universal.models.IMeetingModel;
import com.seltaren.universal.models.IOrganizerModel;
import com.seltaren.universal.models.IQAndAModel;
import com.seltaren.universal.models.IVideoSessionModel;
import com.seltaren.universal.models.InSessionModel;
import com.seltaren.universal.models.MeetingModel;
import com.seltaren.universal.models.QAndAModel;
import com.seltaren.universal.models.VideoSessionModel;
import com.seltaren.universal.models.VoiceModel;
import com.seltaren.universal.networking.rest.IMeetingInfo;
import com.seltaren.universal.services.LoggingService;
import com.seltaren.universal.ui.fragments.AttendeeListFragment;
import com.seltaren.universal.ui.fragments.CameraFragment;
import com.seltaren.universal.ui.fragments.ChatFragment;
import com.seltaren.universal.ui.fragments.PromptForUserInfoDialogFragment;
import com.seltaren.universal.ui.fragments.QAndAFragment;
import com.seltaren.universal.ui.helpers.G2MDialogHelper;
import com.seltaren.universal.ui.helpers.IUIMessageListener;
import com.seltaren.universal.ui.helpers.InsessionHelper;
import com.seltaren.universal.ui.helpers.LabsFeature;
import com.seltaren.universal.ui.helpers.MainScreenSelector;
import com.seltaren.universal.ui.helpers.SettingsScreenSelector;
import com.seltaren.universal.ui.views.HDFacesContainerView;
import com.seltaren.universal.ui.views.LeaveMeetingDialog;
import com.google.inject.Inject;

import roboguice.inject.InjectView;

/**
 * Class representing the in session screen for Tablet
 * 
 */
public class InSessionActivityTablet extends G2MBaseActivity implements IUIMessageListener, IAttendeeListModel.IAttendeeSettingUpdatedListener, IMeetingModel.MeetingModelListener, IChatModel.IChatAbilityToggleListener, IChatModel.IChatMessageListener, IQAndAModel.IQAndACapabilityToggleListener, IQAndAModel.IQAndAMessageListener, View.OnClickListener, IHandModel.IRaiseHandListener,
		MainScreenSelector.IFullScreenToggleListener, CameraFragment.CameraFragmentListener, IVideoSessionModel.IWebcamShareStateListener, SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * Bundle key that onSaveInstanceState sets to true. When onCreate reads it back as true, it
	 * skips the one-time work: helper init, the join log, settings init and the user-info prompt.
	 */
	public static final String ACTIVITY_RECREATED = "activity_recreated";

	/**
	 * Null until onCreateOptionsMenu runs, so every callback that touches a menu item checks it
	 * first and otherwise does nothing.
	 */
	private Menu _menu;
	private IAttendeeListModel _attendeeListModel;
	private IChatModel _chatModel;
	private IQAndAModel _qAndAModel;
	private IHandModel _handModel;
	/**
	 * Both notifiers are loaded from the same animation resource in onCreate, but as separate
	 * instances. This lets pauseAnimation test each button's running state on its own.
	 */
	private Animation _chatNotification;
	private Animation _qAndANotification;
	/**
	 * Set by the message callbacks when the matching panel is not the one on screen, and by
	 * onCreate when messages already exist. Opening the panel clears it. The show*Animation
	 * methods only start a blink while the flag is true.
	 */
	private boolean _unreadChatMessage = false;
	private boolean _unreadQAndAMessage = false;
	private Fragment _currentSideFragment;

	/**
	 * Filled and sent once in onCreate to log the end of the join flow. It is not used on
	 * recreation.
	 */
	private LoggingService.LogBuilder _logBuilder = new LoggingService.LogBuilder();
	private IVideoSessionModel _videoSessionModel;
	/**
	 * The camera item's action view. setCameraSharingIconState and stopCameraSharing look it up
	 * again by id, because they may run before or after the menu is rebuilt.
	 */
	private ImageView _cameraSharingButton;

	@Inject private LeaveMeetingDialog _leaveMeetingDialog;
	@Inject private SettingsScreenSelector _settingsScreenSelector;
	@Inject private InsessionHelper _inSessionHelper;
	@Inject private FragmentManager _fragmentManager;
	@Inject private MainScreenSelector _mainScreenSelector;
	@Inject private IOrganizerModel _organizerModel;
	@Inject private AttendeeListFragment _attendeeListFragment;
	@Inject private ChatFragment _chatFragment;
	@Inject private QAndAFragment _qAndAFragment;

	@InjectView(R.id.insession_body) private FrameLayout _insessionView;
	@InjectView(R.id.insession_side_fragment_container) private FrameLayout _sideFragmentContainerView;
	/**
	 * Handed to VideoSessionModel as its render view in onCreate and cleared in onDestroy.
	 * onTouchEvent also uses it to tell whether a touch landed on video.
	 */
	@InjectView(R.id.insession_body_hdfaces_container) private HDFacesContainerView _hdFacesContainerView;

	/**
	 * Clears the animation of the given view
	 * 
	 * @param resourceId
	 */
	private void clearAnimation(final int resourceId)
	{
		// Posted so model callbacks on any thread can call it. The view lookup can return null
		// when no view with that id is in the current hierarchy, for example before the action bar
		// menu exists.
		runOnUiThread(new Runnable() {
			public void run() {
				View customNotificationView = findViewById(resourceId);
				if (customNotificationView != null) {
					customNotificationView.clearAnimation();
				}
			}
		});
	}

	/**
	 * Hides the second fragment
	 */
	private void hideSideFragment()
	{
		// Also tells the main screen selector that the secondary panel is gone, so it can adjust.
		// The keypad is hidden so a keyboard opened for chat or Q&A does not stay up after the
		// panel is closed.
		_sideFragmentContainerView.setVisibility(View.GONE);
		_mainScreenSelector.onSecondaryFragmentShown(false);
		// Hides the virtual keypad
		_inSessionHelper.hideVirtualKeyPad(this, _sideFragmentContainerView);
	}

	/**
	 * If animation is running, pauses it
	 * 
	 * @returns true if yes there was an animation running, false otherwise
	 */
	private boolean pauseAnimation(Animation animation,
			int resourceId)
	{
		boolean wasPaused = false;
		// Only an animation that has started and not yet ended counts as running. The caller uses
		// the true result to restart the same notifier after changing the menu.
		if (animation.hasStarted() && !animation.hasEnded()) {
			clearAnimation(resourceId);
			wasPaused = true;
		}
		return wasPaused;
	}

	/**
	 * Sets the text title
	 * 
	 * @param title
	 */
	private void setTitleText(String title)
	{
		// Called with the meeting subject in onCreate and again from updateMeetingTitle.
		getActionBar().setTitle(title);

	}

	/**
	 * Shows animation
	 * 
	 * @param resourceId
	 * @param animation
	 */
	private void showAnimation(final int resourceId, final Animation animation)
	{
		runOnUiThread(new Runnable() {
			public void run() {
				View customNotificationView = findViewById(resourceId);
				if (customNotificationView != null) {
					customNotificationView.startAnimation(animation);
				}
			}
		});
	}

	/**
	 * Shows new chat message notification if there is any unread message available
	 */
	private void showChatAnimation()
	{
		if (_unreadChatMessage) {
			showAnimation(R.id.insession_titlebar_chat_button, _chatNotification);
		}
	}

	/**
	 * Shows new question and answer notification if there is any unread question available
	 */
	private void showQAndAAnimation()
	{
		// Unread chat also lights the Q&A button, because in a webinar the chat item is hidden.
		// For example, a webinar that opens with 2 chat messages sets _unreadChatMessage, and
		// onCreate calls this method so the Q&A button blinks.
		if (_unreadQAndAMessage || _unreadChatMessage) {
			showAnimation(R.id.insession_titlebar_qanda_button, _qAndANotification);
		}
	}

	/**
	 * Show the second fragment
	 */
	private void showSideFragment()
	{
		// Reports the panel as shown to the selector. This is the counterpart of hideSideFragment.
		_sideFragmentContainerView.setVisibility(View.VISIBLE);
		_mainScreenSelector.onSecondaryFragmentShown(true);
	}

	/**
	 * Swaps the fragment of the side bar with the one given
	 * 
	 * @param fragment The fragment to swap to
	 */
	private void swapSideFragment(Fragment fragment)
	{
		// Toggles the single side container. A fragment that is not added replaces whatever is
		// there and the panel is shown. If the fragment is already added, the panel's visibility
		// flips. For example, tapping chat with chat open hides the panel, and tapping attendees
		// then swaps in the attendee list. executePendingTransactions makes isAdded() accurate
		// immediately, and commitAllowingStateLoss lets the swap happen even after state is saved.
		synchronized (_fragmentManager) {
			if (!fragment.isAdded()) {
				FragmentTransaction transaction = _fragmentManager.beginTransaction();
				transaction.replace(R.id.insession_side_fragment_container, fragment);
				transaction.commitAllowingStateLoss();
				_fragmentManager.executePendingTransactions();
				showSideFragment();
			} else {
				if (_sideFragmentContainerView.getVisibility() == View.GONE) {
					showSideFragment();
				} else {
					hideSideFragment();
				}
			}
		}
	}

	/**
	 * Callback for Activity Messages.
	 * Helper class components asked for their designated messages if any.
	 * 
	 * @param message The message to handle
	 * @returns true if message handled, false otherwise
	 */
	@Override
	public boolean handleG2MMessage(Message message)
	{
		// The in-session helper gets the first chance at the message. The base class sees it only
		// when the helper returns false, because || short-circuits.
		return _inSessionHelper.handleG2MMessage(message) || super.handleG2MMessage(message);
	}

	/**
	 * Checks if the session is in full screen
	 * 
	 * @returns true if the session is in full screen, else otherwise
	 */
	@Override
	public boolean isFullScreen()
	{
		// Full screen is inferred from the action bar, which toggleFullScreen hides when expanding
		// and shows when collapsing.
		return !getActionBar().isShowing();
	}

	@Override
	public void onCameraError()
	{
		// The callback may come on a different thread, so switch to the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				// Only a short toast is shown. The stored sharing state and the camera button are
				// not touched here.
				Toast.makeText(getApplicationContext(), getString(R.string.Webcam_Sharing_Failed), Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void onChatAbilityToggled(final boolean canChat)
	{
		// Ignored in webinars, where Q&A replaces chat, and before the menu exists. When chat is
		// turned off, the notifier is cleared, the chat panel is closed if it is current, the
		// recipient prompt (found by its tag) is dismissed and the context menu is closed.
		// _unreadChatMessage itself is kept, so re-enabling chat restarts the blink if messages
		// are still unread.
		if (!MeetingModel.getInstance().isWebinar() && _menu != null) {
			runOnUiThread(new Runnable() {
				public void run() {
					if (!canChat) {
						// Hide the notifier
						clearAnimation(R.id.insession_titlebar_chat_button);

						// If the chat fragment is being displayed, hide the side fragment
						if (_chatFragment.isAdded()) {
							hideSideFragment();
						}

						// Dismiss the Select Recipient dialog if displayed
						final DialogFragment selectRecipientPromptFragment = (DialogFragment) _fragmentManager.findFragmentByTag(getString(R.string.SelectRecipientPrompt));
						if (selectRecipientPromptFragment != null && selectRecipientPromptFragment.isVisible()) {
							selectRecipientPromptFragment.dismiss();
						}
						closeContextMenu();
					}
					_menu.findItem(R.id.chat_menu_item).setVisible(canChat);
					if (canChat) {
						showChatAnimation();
					}
				}
			});
		}
	}

	@Override
	public void onClick(View v)
	{
		// Receives taps on the custom action views wired up in onCreateOptionsMenu. Opening chat
		// or Q&A clears its unread flag before toggling, so even a tap that closes the panel
		// counts the messages as read.
		switch (v.getId()) {
			case R.id.insession_titlebar_leave_button:
				_leaveMeetingDialog.showLeaveMeetingDialog(this);
				break;
			case R.id.insession_titlebar_attendees_button:
				swapSideFragment(_attendeeListFragment);
				break;
			case R.id.insession_titlebar_chat_button:
				clearAnimation(R.id.insession_titlebar_chat_button);
				_unreadChatMessage = false;
				swapSideFragment(_chatFragment);
				break;
			case R.id.insession_titlebar_qanda_button:
				clearAnimation(R.id.insession_titlebar_qanda_button);
				_unreadQAndAMessage = false;
				swapSideFragment(_qAndAFragment);
				break;
			case R.id.insession_titlebar_settings_button:
				swapSideFragment(_settingsScreenSelector.getFragment());
				break;
			case R.id.insession_titlebar_hand_button:
				_handModel.toggleHand();
				break;
			case R.id.insession_titlebar_camera_button:
				// Check if Camera sharing is on.
				if (!G2MSharedPreferences.getCameraSharingState()) {
					CameraFragment.addCameraFragment(_fragmentManager);
				} else {
					// Stop Camera sharing.
					stopCameraSharing();
				}
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.debug("InSessionActivityTablet.onCreate(). hashcode: " + this.hashCode());
		// In the relaunch branch below, none of the model fields are assigned. That is why
		// onDestroy null-checks them.
		super.onCreate(savedInstanceState);

		// Injections
		_inSessionHelper.setContext(this);
		// A new AuthHelper bound to this activity is handed to the organizer model on every
		// creation.
		_organizerModel.setAuthHelper(new AuthHelper(this));
		
		// Check app state to make sure to display proper layout for each state
		switch (G2MApplication.getApplicationState()) {

			// In these states, don't display anything. Relaunch the LauncherActivity.
			case CallInProgress:
			// These three states show nothing here. The launcher is started and this activity
			// finishes at once.
			case PreMeeting:
			case PostMeeting:
				startActivity(new Intent(this, LauncherActivity.class));
				finish();
				break;
			default:
				// Setup views
				setContentView(R.layout.insession);
				getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_backgroundrepeat));

				// Add Listeners
				_mainScreenSelector.registerFullScreenToggleListener(this);
				_attendeeListModel = AttendeeListModel.getInstance();
				_attendeeListModel.registerListener(this);
				_chatModel = ChatModel.getInstance();
				// The casts choose which registerListener overload applies, since this class
				// implements both chat listener interfaces. The Q&A registrations below work the
				// same way.
				_chatModel.registerListener((IChatModel.IChatMessageListener) this);
				_chatModel.registerListener((IChatModel.IChatAbilityToggleListener) this);
				_qAndAModel = QAndAModel.getInstance();
				_qAndAModel.registerListener((IQAndAModel.IQAndAMessageListener) this);
				_qAndAModel.registerListener((IQAndAModel.IQAndACapabilityToggleListener) this);
				_handModel = HandModel.getInstance();
				_handModel.registerListener(this);
				_videoSessionModel = VideoSessionModel.getInstance();
				// Every registration in this block is undone in onDestroy.
				_videoSessionModel.registerListener(this);

				// Set Voice Model's Context
				VoiceModel.getInstance().setContext(this);

				// Connect the video session
				VideoSessionModel.getInstance().connect(this);

				// Set ActionBar title
				IMeetingModel meetingModel = MeetingModel.getInstance();
				meetingModel.registerListener(this);
				// The title starts as the current meeting subject. Later changes arrive through
				// updateMeetingTitle.
				setTitleText(meetingModel.getMeetingInfo().getSubject());

				// Show Hide Settings Icons
				updateICanViewAttendeeList(_attendeeListModel.iCanViewAttendeeList());

				// Set the notification animations.
				_chatNotification = AnimationUtils.loadAnimation(this, R.anim.new_chat_message_actionbar);
				_qAndANotification = AnimationUtils.loadAnimation(this, R.anim.new_chat_message_actionbar);

				// If there are unread chat messages, set the notifier.
				if (_chatModel.getChatMessages().size() > 0) {
					_unreadChatMessage = true;
					if (MeetingModel.getInstance().isWebinar()) {
						showQAndAAnimation();
					} else {
						showChatAnimation();
					}
				}

				// If there are unread QandA questions, set the notifier.
				if (_qAndAModel.getQuestionsAndAnswers().size() > 0) {
					_unreadQAndAMessage = true;
					showQAndAAnimation();
				}

				// The video model draws into the HD-faces container. bringToFront puts that
				// container above its siblings, including the body fragment.
				VideoSessionModel.getInstance().setView(_hdFacesContainerView);

				// Bring the HD Faces container forward
				_hdFacesContainerView.bringToFront();

				// Check if the user logged in username
				String userName = G2MSharedPreferences.getUserName();

				// If we're recreating activity, the user has been presented with this already, don't do it again.
				boolean activityRecreated = savedInstanceState != null ? savedInstanceState.getBoolean(ACTIVITY_RECREATED) : false;
				if (activityRecreated == false) {
					// Initialize the in-session helper.
					_inSessionHelper.init();

					// Log the join session flow as we have successfully joined a meeting
					_logBuilder.setSource("InSessionActivity");
					_logBuilder.setMessage("Join session flow finished");
					_logBuilder.setAvailableAudio(AudioModel.getInstance().getAudioMode().getName());
					_logBuilder.setHDFacesEnabled(G2MSharedPreferences.getHDFacesEnabled());
					LoggingService.getInstance().log(_logBuilder.create(), null);

					// Initialize the settings screens.
					_settingsScreenSelector.init();

					// If no user name is set yet, ask the user for a name and an email.
					if (TextUtils.isEmpty(userName) || userName.equals(getString(R.string.Default_User_Name))) {
						PromptForUserInfoDialogFragment getUserInfoFragment = new PromptForUserInfoDialogFragment();
						getUserInfoFragment.show(getFragmentManager(), "GET_USER_INFO");
					}
				} // if activityRecreated

				// If the connection is lost, show the user the lost connection dialog.
				if (MCSConnector.getInstance().isDisconnected()) {
					// This check runs on recreation too, so a dropped connection is reported again
					// for the new instance.
					_inSessionHelper.showLostConnectionDialog();
				}
				// Changes to lab preferences are delivered to onSharedPreferenceChanged.
				LabsSharedPreferences.registerSharedPreferencesListener(this);

				// Adding Camera Sharing Link
				if (LabsSharedPreferences.isLabsFeatureOn(LabsFeature.CAMERA_SHARING)) {
					// The listener is registered only if camera sharing was enabled in Labs at
					// creation time. After a successful join, the camera item is revealed if the
					// feature is available and the menu exists.
					MCSConnector.getInstance().registerListener(new MSessionListener() {
						@Override
						public void joinSucceeded()
						{
							runOnUiThread(new Runnable() {
								public void run() {
									if (VideoSessionModel.isCameraSharingFeatureAvailable() && _menu != null) {
										_menu.findItem(R.id.camera_menu_item).setVisible(true);
									}
								}
							});
						}
					});
				}
				break;
		}
	}

	/**
	 * Create tabs on menu and handle their icon appearance depending on the model.
	 */
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Stored so that later model callbacks can change item visibility.
		this._menu = menu;

		getMenuInflater().inflate(R.menu.tablet_actionbar_menu, menu);
		// The attendee, chat, Q&A and hand items are shown only when the app state is WaitingRoom
		// and the matching capability holds. Chat also requires a non-webinar, while Q&A and hand
		// require a webinar. Example: a webinar in WaitingRoom with canQAndA true shows Q&A and
		// hides chat.
		menu.findItem(R.id.attendee_menu_item).setVisible(G2MApplication.getApplicationState() == G2MApplication.EnumApplicationState.WaitingRoom && _attendeeListModel.iCanViewAttendeeList());
		menu.findItem(R.id.chat_menu_item).setVisible(G2MApplication.getApplicationState() == G2MApplication.EnumApplicationState.WaitingRoom && _chatModel.canChat() && !MeetingModel.getInstance().isWebinar());
		menu.findItem(R.id.qanda_menu_item).setVisible(G2MApplication.getApplicationState() == G2MApplication.EnumApplicationState.WaitingRoom && QAndAModel.getInstance().canQAndA() && MeetingModel.getInstance().isWebinar());
		menu.findItem(R.id.hand_menu_item).setVisible(G2MApplication.getApplicationState() == G2MApplication.EnumApplicationState.WaitingRoom && HandModel.getInstance().canRaiseHand() && MeetingModel.getInstance().isWebinar());
		// Camera Sharing icon availability.
		G2MApplication.getApplicationState();
		// Camera visibility depends only on feature availability, not on app state.
		menu.findItem(R.id.camera_menu_item).setVisible(VideoSessionModel.isCameraSharingFeatureAvailable());

		// Action views take the place of the default item buttons, so each one is sent to onClick.
		menu.findItem(R.id.leave_menu_item).getActionView().setOnClickListener(this);
		menu.findItem(R.id.settings_menu_item).getActionView().setOnClickListener(this);
		menu.findItem(R.id.attendee_menu_item).getActionView().setOnClickListener(this);
		menu.findItem(R.id.chat_menu_item).getActionView().setOnClickListener(this);
		menu.findItem(R.id.qanda_menu_item).getActionView().setOnClickListener(this);
		menu.findItem(R.id.hand_menu_item).getActionView().setOnClickListener(this);
		menu.findItem(R.id.camera_menu_item).getActionView().setOnClickListener(this);
		_cameraSharingButton = (ImageView) menu.findItem(R.id.camera_menu_item).getActionView();
		// change camera button's background base on share state.
		if (G2MSharedPreferences.getCameraSharingState()) {
			_cameraSharingButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.gradient_titlebar));
		}
		return true;
	}

	/**
	 * Destroy all objects and views
	 */
	@Override
	protected void onDestroy()
	{
		// Detaches the helper and the video model from this activity, so the singletons stop
		// pointing at its context and view.
		_inSessionHelper.unsetContext();

		VideoSessionModel.getInstance().setView(null);

		// These fields stay null when onCreate took the relaunch branch.
		if (_attendeeListModel != null) {
			_attendeeListModel.unregisterListener(this);
		}
		if (_chatModel != null) {
			_chatModel.unregisterListener((IChatModel.IChatMessageListener) this);
			_chatModel.unregisterListener((IChatModel.IChatAbilityToggleListener) this);
		}
		if (_qAndAModel != null) {
			_qAndAModel.unregisterListener((IQAndAModel.IQAndAMessageListener) this);
			_qAndAModel.unregisterListener((IQAndAModel.IQAndACapabilityToggleListener) this);
		}
		if (_handModel != null) {
			_handModel.unregisterListener(this);
		}
		if (_videoSessionModel != null) {
			_videoSessionModel.unregisterListener(this);
		}
		MeetingModel.getInstance().unregisterListener(this);
		_mainScreenSelector.unregisterFullScreenToggleListener();
		// Releases the selector after its listener is removed, just before the base teardown.
		_mainScreenSelector.dispose();

		super.onDestroy();
	}

	@Override
	public void onHandRaised(final boolean handRaised)
	{
		// Posted to the UI thread, and skipped until the menu exists. The icon shows the active or
		// inactive raised-hand image.
		runOnUiThread(new Runnable() {
			public void run() {
				if (_menu != null) {
					ImageView handIcon = (ImageView) _menu.findItem(R.id.hand_menu_item).getActionView().findViewById(R.id.insession_titlebar_hand_button);
					handIcon.setImageResource((handRaised) ? R.drawable.icon_tablet_raise_hand_active : R.drawable.icon_tablet_raise_hand_inactive);
				}
			}
		});
	}

	/**
	 * Callback for the key actions
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				G2MApplication.getApplicationState();
				// During a session, Back opens the leave dialog and consumes the key. Otherwise
				// the default handling runs.
				if (InSessionModel.getInSessionModel().isInSession()) {
					_leaveMeetingDialog.showLeaveMeetingDialog(this);
					return true;
				}
				break;
			case KeyEvent.KEYCODE_VOLUME_UP:
				// Volume keys are consumed, and the helper picks which audio stream to adjust.
				_inSessionHelper.adjustCorrectVolumeChannel(AudioManager.ADJUST_RAISE, this);
				return true;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				_inSessionHelper.adjustCorrectVolumeChannel(AudioManager.ADJUST_LOWER, this);
				return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Callback for model meeting Id update
	 */
	@Override
	public void onMeetingIdChanged(String newMeetingId)
	{
	}

	@Override
	public void onMessageListUpdated()
	{
		// The Q&A notifier is set unless the panel is visible with Q&A as its fragment. Example:
		// if the panel is visible showing chat, Q&A is not added, so the flag is set and the blink
		// starts.
		if ((_sideFragmentContainerView.getVisibility() == View.GONE || (_sideFragmentContainerView.getVisibility() == View.VISIBLE && !_qAndAFragment.isAdded()))) {
			_unreadQAndAMessage = true;
			showQAndAAnimation();
		}
	}

	@Override
	public void onNewMessage(ChatMessage message)
	{
		// Same rule as for Q&A: a new chat message counts as unread unless the chat panel is
		// currently on screen.
		if ((_sideFragmentContainerView.getVisibility() == View.GONE || (_sideFragmentContainerView.getVisibility() == View.VISIBLE && !_chatFragment.isAdded()))) {
			_unreadChatMessage = true;
			showChatAnimation();
		}
	}

	/**
	 * Handles the menu buttons ONCLICK actions
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Mirrors onClick for items whose selection reaches this method. The camera item is
		// consumed here with no action, because its action view is handled in onClick.
		switch (item.getItemId()) {
			case R.id.leave_menu_item:
				_leaveMeetingDialog.showLeaveMeetingDialog(this);
				return true;
			case R.id.settings_menu_item:
				swapSideFragment(_settingsScreenSelector.getFragment());
				return true;
			case R.id.attendee_menu_item:
				swapSideFragment(_attendeeListFragment);
				return true;
			case R.id.chat_menu_item:
				clearAnimation(R.id.insession_titlebar_chat_button);
				_unreadChatMessage = false;
				swapSideFragment(_chatFragment);
				return true;
			case R.id.qanda_menu_item:
				clearAnimation(R.id.insession_titlebar_qanda_button);
				_unreadQAndAMessage = false;
				swapSideFragment(_qAndAFragment);
				return true;
			case R.id.hand_menu_item:
				_handModel.toggleHand();
				return true;
			case R.id.camera_menu_item:
				return true;

		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Pairs with appInForeground in onResume.
		VideoSessionModel.getInstance().appInBackground();
	}

	@Override
	public void onQAndACapabilityToggled(final boolean canQandA)
	{
		// Only applies to webinars, and only once the menu exists. Turning Q&A off clears its
		// notifier, closes the Q&A panel if it is current and closes the context menu. Turning it
		// on restarts the blink if anything is unread.
		if (MeetingModel.getInstance().isWebinar() && _menu != null) {
			runOnUiThread(new Runnable() {
				public void run() {
					if (!canQandA) {
						// Hide the notifier
						clearAnimation(R.id.insession_titlebar_qanda_button);

						// If the QnA fragment is being displayed, hide the side fragment
						if (_qAndAFragment.isAdded()) {
							hideSideFragment();
						}
						closeContextMenu();
					}
					_menu.findItem(R.id.qanda_menu_item).setVisible(canQandA);
					if (canQandA) {
						showQAndAAnimation();
					}
				}
			});
		}
	}

	@Override
	public void onRaiseHandAbilityToggled(final boolean canRaiseHand)
	{
		// Only the hand item's visibility follows the capability. A raised hand is left as it is.
		if (_menu != null) {
			runOnUiThread(new Runnable() {
				public void run() {
					_menu.findItem(R.id.hand_menu_item).setVisible(canRaiseHand);
				}
			});
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Set the right fragment to be displayed in pictureFrameLayout.
		FragmentTransaction transaction = _fragmentManager.beginTransaction();
		// The selector's current fragment is put into the body on every resume.
		// onSaveInstanceState removes it, so it has to be restored here.
		transaction.replace(R.id.insession_body, _mainScreenSelector.getFragment());
		transaction.commitAllowingStateLoss();
		_fragmentManager.executePendingTransactions();

		// Queued dialogs are processed once the activity is in the foreground.
		G2MDialogHelper.getInstance().processQueue();

		VideoSessionModel.getInstance().appInForeground();
	}

	/**
	 * If Activity is recreated, this method will be called to save the last state of Activity that can be recreated with the right data.
	 */
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Marks the next onCreate as a recreation. The main fragment is removed before the base
		// class saves state, and onResume puts it back.
		savedInstanceState.putBoolean(ACTIVITY_RECREATED, true);
		_mainScreenSelector.removeFragment();
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * On settings update, handles signaling between the app and the webcam sharing
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		// Reacts only to the Labs opt-in key and the camera-sharing feature key. The button should
		// show only when the feature is on, the state is not Hallway and webcam sharing is
		// allowed. If sharing is active but the button should hide, sharing is stopped first.
		if (key.equals("LABS_OPT_IN") || key.equals(LabsFeature.CAMERA_SHARING.getKey())) {
			boolean shouldShowCameraButton = LabsSharedPreferences.isLabsFeatureOn(LabsFeature.CAMERA_SHARING) && G2MApplication.getApplicationState() != G2MApplication.EnumApplicationState.Hallway
					&& VideoSessionModel.getInstance().getCanShareWebcam();
			if (G2MSharedPreferences.getCameraSharingState() && !shouldShowCameraButton) {
				stopCameraSharing();
			}
			setCameraSharingIconVisibility(shouldShowCameraButton);
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		((G2MApplication) this.getApplication()).setCurrentActivity(this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Touch down
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// A touch-down anywhere outside the video surface closes the side panel. Returning
			// false leaves the event unconsumed.
			if (!_hdFacesContainerView.isTouchOnVideoSurfaceView((int) event.getX(), (int) event.getY())) {
				hideSideFragment();
			}
		}
		return false;
	}

	// **********************************************************************************
	// Continue ignored methods from interfaces
	// **********************************************************************************

	@Override
	public void onUserEmailChanged(String newUserEmail)
	{
	}

	/**
	 * Callback for model user name update
	 */
	@Override
	public void onUserNameChanged(String newUserName)
	{
	}

	@Override
	public void onWebcamPermissionChange(boolean canShareWebcam)
	{
		// If the value was changed, while Camera Sharing is on, Stop Camera Sharing.
		runOnUiThread(new Runnable() {
			public void run() {
				if (G2MSharedPreferences.getCameraSharingState()) {

					stopCameraSharing();
				} else {
					CameraFragment.dismissCameraFragment(_fragmentManager);
				}
				if (_menu != null) {
					_menu.findItem(R.id.camera_menu_item).setVisible(VideoSessionModel.isCameraSharingFeatureAvailable());
				}
			}
		});
	}

	@Override
	public void onWebcamShareStopRequest()
	{
		// Same branch as the permission change, but the menu item is left as it is.
		runOnUiThread(new Runnable() {
			public void run() {
				if (G2MSharedPreferences.getCameraSharingState()) {
					stopCameraSharing();
				} else {
					CameraFragment.dismissCameraFragment(_fragmentManager);
				}
			}
		});
	}

	@Override
	public void setCameraSharingIconState(boolean isCameraSharingOn)
	{

		// Looks the button up by id instead of trusting the cached field. A highlight gradient
		// marks active sharing, and the plain action bar color marks it off.
		_cameraSharingButton = (ImageView) findViewById(R.id.insession_titlebar_camera_button);
		if (isCameraSharingOn) {
			_cameraSharingButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.gradient_titlebar));
		} else {
			_cameraSharingButton.setBackgroundColor(getResources().getColor(R.color.actionbar_stacked_background));
		}
	}

	@Override
	public void setCameraSharingIconVisibility(boolean isIconVisible)
	{
		// Does nothing until the menu exists.
		if (_menu != null) {
			_menu.findItem(R.id.camera_menu_item).setVisible(isIconVisible);
		}
	}

	/**
	 * Stop sharing CameraView (DataTransfer)
	 */
	public void stopCameraSharing()
	{
		// Steps in order: toast, clear the stored flag, reset the button color, then stop in the
		// video model. Because the flag is cleared here, a later camera tap starts a new share.
		Toast.makeText(this, getString(R.string.Webcam_Sharing_Stopped), Toast.LENGTH_SHORT).show();
		G2MSharedPreferences.setCameraSharingState(false);
		_cameraSharingButton = (ImageView) findViewById(R.id.insession_titlebar_camera_button);
		_cameraSharingButton.setBackgroundColor(getResources().getColor(R.color.actionbar_stacked_background));
		VideoSessionModel.getInstance().stopCameraSharing();
	}

	@Override
	public void toggleFullScreen(boolean expandView)
	{
		// Example on API 18 with expandView true: FORCE_NOT_FULLSCREEN is cleared, FULLSCREEN is
		// added and the body goes low-profile. On KitKat and later, immersive flags hide the
		// status and navigation bars instead.
		if (expandView) {
			getActionBar().hide();
		} else {
			getActionBar().show();
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			_insessionView.setSystemUiVisibility(expandView ? View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_FULLSCREEN |
					View.SYSTEM_UI_FLAG_HIDE_NAVIGATION : View.SYSTEM_UI_FLAG_VISIBLE);
		} else {
			getWindow().clearFlags(expandView ? WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN : WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().addFlags(expandView ? WindowManager.LayoutParams.FLAG_FULLSCREEN : WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			_insessionView.setSystemUiVisibility(expandView ? View.SYSTEM_UI_FLAG_LOW_PROFILE : View.SYSTEM_UI_FLAG_VISIBLE);
		}
	}

	@Override
	public void updateICanOrganize(boolean iCanOrganize)
	{
		// Not used.
	}

	@Override
	public void updateICanViewAttendeeList(final boolean iCanViewAttendeeList)
	{
		if (_menu != null) {
			runOnUiThread(new Runnable() {
				public void run() {
					// Running notifiers are cleared while the attendee item changes, and only
					// those are restarted afterwards. The nested runOnUiThread calls run
					// immediately, because this code is already on the UI thread.
					boolean chatWasPaused = pauseAnimation(_chatNotification, R.id.insession_titlebar_chat_button);
					boolean qAndAWasPaused = pauseAnimation(_qAndANotification, R.id.insession_titlebar_qanda_button);
					_menu.findItem(R.id.attendee_menu_item).setVisible(iCanViewAttendeeList);
					// Losing attendee access closes the attendee panel if it is current, and
					// closes the context menu.
					if (!iCanViewAttendeeList) {
						if (_attendeeListFragment.isAdded()) {
							hideSideFragment();
						}
						closeContextMenu();
					}

					// Let the animation that was paused play again.
					if (chatWasPaused) {
						showChatAnimation();
					}
					if (qAndAWasPaused) {
						showQAndAAnimation();
					}
				}
			});
		}
	}

	@Override
	public void updateMeetingInfo(IMeetingInfo meetingInfo)
	{
		// Not used.
	}

	@Override
	public void updateMeetingTitle(final String newSubject)
	{
		// Posted to the UI thread because the action bar title is a view change.
		runOnUiThread(new Runnable() {
			public void run() {
				setTitleText(newSubject);
			}
		});
	}

	@Override
	public void updateOrganizer(String newOrganizer)
	{
		// Not used.
	}

	@Override
	public void updatePresenter(String updatePresenter)
	{
		// Not used.
	}
}
