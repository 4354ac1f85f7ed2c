/*
 * Runs the tablet home screen: a join-meeting fragment beside an end-side drawer that holds a
 * settings, a host or a recent-meetings pane, one at a time. Menu items and the recent-meetings
 * button pick the pane by hiding the other two containers, attach a fragment if needed and open
 * the drawer. The drawer is locked closed except while open, so it can be swiped shut but not
 * swiped open. Organizer login events toggle the free-trial layout or show an error dialog.
 * onResume may slide in a Labs feedback banner, forwards an int intent extra to handleG2MMessage,
 * and registers for recent-meeting callbacks, which onPause unregisters.
 */
package com.seltaren.universal.ui.activities;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.pelvaro.gotomeeting.auth.AuthActivity;
import com.pelvaro.gotomeeting.auth.AuthHelper;
import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.android.gotomeeting.R;
import com.seltaren.sharedlib.shared.ExceptionLogger;
import com.seltaren.universal.helpers.preferences.G2MSharedPreferences;
import com.seltaren.universal.helpers.preferences.LabsSharedPreferences;
import com.seltaren.universal.miscellaneous.ApplicationModel;
import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.miscellaneous.RecentMeetingsModel;
import com.seltaren.universal.models.IOrganizerModel;
import com.seltaren.universal.models.MeetingModel;
import com.seltaren.universal.services.LoggingService;
import com.seltaren.universal.ui.fragments.JoinMeetingFragment;
import com.seltaren.universal.ui.fragments.LabsFeedbackDialogFragment;
import com.seltaren.universal.ui.fragments.RecentMeetingsFragment;
import com.seltaren.universal.ui.helpers.G2MAlertDialogBuilder;
import com.seltaren.universal.ui.helpers.G2MDialogHelper;
import com.seltaren.universal.ui.helpers.HostScreenSelector;
import com.seltaren.universal.ui.helpers.IHostScreenSelector;
import com.seltaren.universal.ui.helpers.LabsFeature;
import com.seltaren.universal.ui.helpers.PreSessionHelper;
import com.seltaren.universal.ui.helpers.SettingsScreenSelector;
import com.seltaren.universal.ui.helpers.UIOperation;
import com.seltaren.universal.ui.views.SupportEndedDialog;
import com.google.inject.Inject;

import roboguice.inject.InjectView;

/**
 * Tablet home screen. Settings, host and recent meetings screens are shown in
 * a drawer on the end side next to the join meeting block.
 */
public class HomeScreenActivityTablet extends UIControllerChildActivity
		implements View.OnClickListener,
		IOrganizerModel.IAuthenticationListener,
		RecentMeetingsModel.Listener,
		DrawerLayout.DrawerListener,
		IHostScreenSelector.HostScreenListener,
		LabsFeedbackDialogFragment.LabsFeedbackListener,
		IOrganizerModel.IAuthenticationFailedListener {

	/**
	 * Opened only from code (menu items, recent meetings button); its lock mode is switched in
	 * onDrawerOpened and onDrawerClosed.
	 */
	@InjectView(R.id.drawer_layout)
	private DrawerLayout _drawerLayout;

	/**
	 * The settings, host and recent meetings containers all live in the drawer; before each
	 * opening exactly one is set VISIBLE and the other two GONE.
	 */
	@InjectView(R.id.settings_container)
	private FrameLayout _settingsContainer;

	@InjectView(R.id.host_container)
	private FrameLayout _hostContainer;

	@InjectView(R.id.recent_meetings_container)
	private FrameLayout _recentMeetingsContainer;

	@Inject
	private IOrganizerModel _organizerModel;

	@Inject
	private SettingsScreenSelector _settingsScreenSelector;

	@Inject
	private HostScreenSelector _hostScreenSelector;

	/**
	 * One injected instance is reused for every opening, so callers check isAdded before replacing
	 * it into the container.
	 */
	@Inject
	private RecentMeetingsFragment _recentMeetingsFragment;

	/**
	 * Used only for the recent meetings transaction; the settings and host transactions go through
	 * getSupportFragmentManager().
	 */
	@Inject
	private FragmentManager _fragmentManager;

	/**
	 * Found in the layout by id in onCreate; used by the back key and by recent meeting selection.
	 */
	private JoinMeetingFragment _joinMeetingFragment;

	/**
	 * In dp; onResume converts it to pixels for the banner animation.
	 */
	private static final int LABS_FEEDBACK_LAYOUT_HEIGHT = 100;

	/**
	 * Bundle key set on every save so onRestoreInstanceState can tell the activity was recreated.
	 */
	private static final String ACTIVITY_RECREATED = "activity_recreated";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.debug("HomeScreenActivityTablet.onCreate() called");

		_organizerModel.setAuthHelper(new AuthHelper(this));

		this.setContentView(R.layout.homescreen);

		findViewById(R.id.LabsSendFeedbackButton).setOnClickListener(this);

		// Prepared here so the menu handlers can ask the selectors for fragments later.
		_settingsScreenSelector.init();
		_hostScreenSelector.registerListener(this);

		_drawerLayout.setDrawerListener(this);
		// Starts locked closed so a swipe cannot open it; onDrawerOpened unlocks it once code
		// opens it.
		_drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		PreSessionHelper.hideKeypad(this);

		// set reference to JoinMeetingFragment
		FragmentManager manager = getSupportFragmentManager();
		_joinMeetingFragment = (JoinMeetingFragment) manager.findFragmentById(R.id.joinmeeting_fragment);

		// This class implements both listener interfaces, so each cast selects one registration
		// overload; onDestroy unregisters with the same casts.
		_organizerModel.registerListener((IOrganizerModel.IAuthenticationListener) this);
		_organizerModel.registerListener((IOrganizerModel.IAuthenticationFailedListener) this);

		// If reason is not null we have got a session end message from  G2M
		String reason = G2MSharedPreferences.getLeaveReason();
		// A null leave reason means nothing to report; otherwise it is shown as a long toast.
		if (reason != null) {
			Toast.makeText(this, reason, Toast.LENGTH_LONG).show();
		}
		G2MApplication.getApplication().messageWearable("com.seltaren.android.gotomeeting.MEETING_ENDED");

		SupportEndedDialog.newInstance().show(getFragmentManager(), "TAG_SUPPORT_ENDED_DIALOG");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(ACTIVITY_RECREATED, true);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// After a recreation such as a rotation the drawer is closed, so the screen never comes
		// back with a pane open.
		if (savedInstanceState.getBoolean(ACTIVITY_RECREATED)) {
			_drawerLayout.closeDrawer(Gravity.END);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.homescreen_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;
		switch (item.getItemId()) {
		case R.id.action_settings:
			// Acts as a toggle only when settings is the pane already showing; if the drawer shows
			// another pane, it switches to settings instead of closing.
			if (_drawerLayout.isDrawerOpen(Gravity.END) && _settingsContainer.getVisibility() == View.VISIBLE) {
				_drawerLayout.closeDrawer(Gravity.END);
			}
			else {
				_hostContainer.setVisibility(View.GONE);
				_recentMeetingsContainer.setVisibility(View.GONE);
				_settingsContainer.setVisibility(View.VISIBLE);
				// Replacing only when not attached avoids committing the same fragment instance
				// again.
				if (!_settingsScreenSelector.getFragment().isAdded()) {
					getSupportFragmentManager().beginTransaction()
							.replace(R.id.settings_container, _settingsScreenSelector.getFragment())
							.commit();
				}

				_drawerLayout.openDrawer(Gravity.END);
			}
			break;
		case R.id.action_labs:
			startActivity(new Intent(this, LabsActivity.class));
			break;
		case R.id.action_host:
			if (_drawerLayout.isDrawerOpen(Gravity.END) && _hostContainer.getVisibility() == View.VISIBLE) {
				_drawerLayout.closeDrawer(Gravity.END);
			}
			else {
				// if the user is logged in, show host drawer menu, otherwise
				// goto authenticate screen.
				if (_organizerModel.isLoggedIn()) {
					_settingsContainer.setVisibility(View.GONE);
					_recentMeetingsContainer.setVisibility(View.GONE);
					_hostContainer.setVisibility(View.VISIBLE);
					FragmentManager fragmentManager = getSupportFragmentManager();
					// Unlike settings, no isAdded check here, so each opening commits a replace
					// with the selector's current fragment.
					fragmentManager.beginTransaction().replace(R.id.host_container, _hostScreenSelector.getFragment())
							.commit();

					_drawerLayout.openDrawer(Gravity.END);
				}
				else {
					// Logged out: the drawer is left as is and the login screen opens; a later
					// login arrives through onOrganizerLoggedIn.
					startActivity(new Intent(this, AuthActivity.class));
				}
			}
			break;
		default:
			// Returning false leaves unknown items to other handlers.
			retVal = false;
		}

		return retVal;
	}

	@Override
	public boolean handleG2MMessage(Message m) {
		// The super result is ignored; every message is reported as handled.
		super.handleG2MMessage(m);

		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retVal = true;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back first closes an open drawer and re-enables the join button; only with the
			// drawer closed does it ask the application to close. Other keys return false so
			// default handling still runs.
			if (_drawerLayout.isDrawerOpen(Gravity.END)) {
				_joinMeetingFragment.enableJoinButton();
				_drawerLayout.closeDrawer(Gravity.END);
			}
			else {
				((G2MApplication) getApplication()).doOperation(UIOperation.CLOSE_APPLICATION);
			}
			break;
		default:
			retVal = false;
			break;
		}

		return retVal;
	}

	@Override
	public void onDrawerClosed(View drawerView) {
		// Relocking on close restores the no-swipe-open rule set in onCreate.
		_drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}

	@Override
	public void onDrawerOpened(View drawerView) {
		_drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
	}

	@Override
	public void onDrawerSlide(View drawerView, float slideOffset) {
		// no need to implement
	}

	@Override
	public void onDrawerStateChanged(int newState) {
		// no need to implement
	}

	@Override
	public void onResume() {
		super.onResume();
		// When the parent's abort flag is set, the whole resume body is skipped.
		if (!_abortLaunch) {
			final LinearLayout labsFeedbackLayout = (LinearLayout) this.findViewById(R.id.HomeScreenLabsFeedbackLayout);
			// Hidden on every resume; shown again only if the Labs prompt conditions below hold.
			labsFeedbackLayout.setVisibility(View.GONE);

			// Prompt the user for feedback if any Labs Feature is turned on
			if (LabsSharedPreferences.getPromptUserForFeedback() && LabsSharedPreferences.isLabsOn()) {
				// The loop breaks at the first enabled feature, so the banner animates once
				// however many features are on.
				LabsFeature features[] = LabsFeature.values();
				for (LabsFeature labsFeature : features) {
					if (LabsSharedPreferences.isLabsFeatureOn(labsFeature)) {
						final float labsFeedbackLayoutHeightDP = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
								LABS_FEEDBACK_LAYOUT_HEIGHT,
								getResources().getDisplayMetrics());

						// Example: 100 dp at density 2 is 200 px; the value runs from -200 to 0
						// over one second. At -200 the layout is 0 px high with -200 top padding,
						// at -80 it is 120 px with -80 padding, and at 0 it is 200 px with no
						// padding, so the banner slides down into place.
						ValueAnimator heightAnimator = ValueAnimator.ofFloat(labsFeedbackLayoutHeightDP
								* -1,
								0);
						heightAnimator.setDuration(1000L);
						heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

							@Override
							public void onAnimationUpdate(ValueAnimator animation) {
								Float value = (Float) animation.getAnimatedValue();
								labsFeedbackLayout.setLayoutParams(new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.MATCH_PARENT,
										(int) (labsFeedbackLayoutHeightDP + value)));
								labsFeedbackLayout.setPadding(0, value.intValue(), 0, 0);
							}
						});
						heightAnimator.start();

						labsFeedbackLayout.setVisibility(View.VISIBLE);
						break;
					}
				}

			}

			// Warn the user that the native library is missing
			if (!G2MApplication.isNativeLibraryLoaded()) {
				PreSessionHelper.showNativeLibMissingDialog(this);
			}

			// Register this class to listen for meeting changes
			RecentMeetingsModel.getInstance().registerListener(this);

			// Handle Intent extras
			Intent intent = getIntent();
			// The extra stored under the Intent.ACTION_VIEW key is read as an int (0 when absent)
			// and passed as the message's what.
			if (intent != null && intent.getExtras() != null) {
				Bundle bundle = intent.getExtras();
				int extra = bundle.getInt(Intent.ACTION_VIEW);

				Message m = new Message();
				m.what = extra;

				this.handleG2MMessage(m);
			}
			// Overwriting the extra with -1 keeps a later resume of the same intent from passing
			// the original value again.
			intent.putExtra(Intent.ACTION_VIEW, -1);
			this.setIntent(intent);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with registration in onResume, so recent meeting callbacks reach this activity
		// only while it is in the foreground.
		RecentMeetingsModel.getInstance().unregisterListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		PreSessionHelper.dismissProgressDialog();
		PreSessionHelper.dismissUpgradeDialog();

		_organizerModel.unregisterListener((IOrganizerModel.IAuthenticationListener) this);
		_organizerModel.unregisterListener((IOrganizerModel.IAuthenticationFailedListener) this);
		_hostScreenSelector.unregisterListener();
		Log.debug("HomeScreenActivityTablet.onDestroy() called");
	}

	@Override
	public void onOrganizerLoggedIn() {

		// runOnUiThread runs the change at once on the UI thread and queues it from any other
		// thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(HomeScreenActivityTablet.this, getString(R.string.Login_success_message),
						Toast.LENGTH_SHORT).show();
				// Login hides the free-trial layout; onOrganizerLoggedOut shows it again.
				HomeScreenActivityTablet.this.findViewById(R.id.JoinMeetingFreeTrialLayout).setVisibility(View.GONE);
			}
		});
	}

	@Override
	public void onOrganizerLoggedOut() {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				HomeScreenActivityTablet.this.findViewById(R.id.JoinMeetingFreeTrialLayout).setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	public void onClick(View view) {
		// One log entry with this UI source is sent after the switch for every click, the default
		// case included.
		LoggingService.LogBuilder builder = new LoggingService.LogBuilder();
		builder.setUISource("HomeScreenActivityTablet");
		switch (view.getId()) {
		case R.id.LabsSendFeedbackButton:
			// Show the Labs Feedback dialog.
			LabsFeedbackDialogFragment dialog = new LabsFeedbackDialogFragment();
			int theme;
			// Tablets get a dialog theme; other devices get a full-screen theme.
			if (ApplicationModel.getInstance().isATablet()) {
				theme = android.R.style.Theme_Holo_Light_Dialog_NoActionBar;
			}
			else {
				theme = android.R.style.Theme_Holo_Light_NoActionBar;
			}
			dialog.setStyle(2, theme);
			dialog.show(this.getFragmentManager(), "LABS_FEEDBACK_TAG");
			break;
		case R.id.JoinMeetingRecentMeetingsButton:
			// Attach the shared fragment only once; later clicks just reveal its container.
			if (!_recentMeetingsFragment.isAdded()) {
				_fragmentManager.beginTransaction().replace(R.id.recent_meetings_container, _recentMeetingsFragment)
						.commit();
			}

			_settingsContainer.setVisibility(View.GONE);
			_hostContainer.setVisibility(View.GONE);
			_recentMeetingsContainer.setVisibility(View.VISIBLE);
			_drawerLayout.openDrawer(Gravity.END);
			break;

		default:
			// Reached for any clicked view id not handled above; the click is still logged
			// afterwards.
			ExceptionLogger.log("Default case for onClick() reached, this should not happen.", new Exception());
			break;
		}

		LoggingService.getInstance().log(builder.create(), null);
	}

	/**
	 * Hides the banner once feedback is sent; a later onResume can show it again while the prompt
	 * preference stays on.
	 */
	@Override
	public void onFeedbackSubmitted() {
		( this.findViewById(R.id.HomeScreenLabsFeedbackLayout)).setVisibility(View.GONE);
	}

	@Override
	public void recentMeetingSelected(String id) {
		// Strip dashes from the meeting id before storing it
		MeetingModel.getInstance().setMeetingId(id.replaceAll("-", ""));

		// Example: "123-456-789" is stored as "123456789" before the join fragment is asked to
		// join.
		_joinMeetingFragment.joinMeetingFromTabletRecentMeetings();
	}

	@Override
	public void recentMeetingDeleted() {
		// Refresh only when the fragment is attached, since otherwise it has no list on screen.
		if (_recentMeetingsFragment.isAdded()) {
			_recentMeetingsFragment.refreshAdapter();
		}
	}

	@Override
	public void hostScreenChanged() {
		// Called by the host selector; replace only when its current fragment is not already
		// attached.
		if (!_hostScreenSelector.getFragment().isAdded()) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.host_container, _hostScreenSelector.getFragment())
					.commit();
		}
	}

	/**
	 * Listener for the user pressing a button in the login error dialog.
	 */
	private class LoginErrorDialogListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Only the positive button opens the commerce URL; any button press dismisses the
			// dialog.
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				try {
					startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse(getString(R.string.Global_Commerce_URL))));
				}
				catch (ActivityNotFoundException e) {
					Toast.makeText(HomeScreenActivityTablet.this, R.string.Failed_To_Open_URL_Toast, Toast.LENGTH_SHORT)
							.show();
				}
				break;
			default:
				break;
			}
			dialog.dismiss();
		}
	}

	@Override
	public void onLoginValidAccountWithoutG2M() {
		// The builder is set up on the calling thread; only creating and showing the dialog is
		// posted to the UI thread.
		final AlertDialog.Builder dialogBuilder = G2MAlertDialogBuilder.alertDialog(
				this, 4,
				new LoginErrorDialogListener(), R.string.Login_Error_Title,
				R.string.Account_Doesnt_Have_G2M_Plan_Message);

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				G2MDialogHelper.getInstance().showDialog(dialogBuilder.create(), HomeScreenActivityTablet.this);
			}

		});
	}
}
