/*
 * Runs the phone home screen, which shows the join and host pages in a ViewPager linked to action
 * bar tabs. Choosing a tab moves the pager, and swiping the pager selects the matching tab and
 * sets the current mode. onActivityResult and onResume share the launching intent: a picked recent
 * meeting stores its meeting id and leaves a marker extra on the intent. onResume then dispatches
 * any other extra value as a G2M message and resets the extra to -1. onResume also slides in a
 * labs feedback banner, which is hidden again once feedback is submitted.
 */
package com.seltaren.universal.ui.activities;

import android.animation.ValueAnimator;
import android.app.ActionBar;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.pelvaro.gotomeeting.auth.AuthHelper;
import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.android.gotomeeting.R;
import com.seltaren.sharedlib.shared.ExceptionLogger;
import com.seltaren.universal.helpers.preferences.G2MSharedPreferences;
import com.seltaren.universal.helpers.preferences.LabsSharedPreferences;
import com.seltaren.universal.miscellaneous.ApplicationModel;
import com.seltaren.universal.miscellaneous.IG2MController;
import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.models.IOrganizerModel;
import com.seltaren.universal.models.MeetingModel;
import com.seltaren.universal.services.LoggingService;
import com.seltaren.universal.ui.adapters.HomeScreenFragmentPagerAdapter;
import com.seltaren.universal.ui.fragments.JoinMeetingFragment;
import com.seltaren.universal.ui.fragments.LabsFeedbackDialogFragment;
import com.seltaren.universal.ui.fragments.LoginFragment;
import com.seltaren.universal.ui.fragments.MyMeetingsFragment;
import com.seltaren.universal.ui.fragments.ScheduleMeetingFragment;
import com.seltaren.universal.ui.helpers.LabsFeature;
import com.seltaren.universal.ui.helpers.PreSessionHelper;
import com.seltaren.universal.ui.helpers.UIOperation;
import com.seltaren.universal.ui.views.SupportEndedDialog;
import com.google.inject.Inject;

import roboguice.inject.InjectView;

/**
 * Clicks, menu item clicks and the feedback dialog's submit callback all arrive in this one
 * object.
 */
public class HomeScreenActivityPhone extends UIControllerChildActivity implements View.OnClickListener, MenuItem.OnMenuItemClickListener, LabsFeedbackDialogFragment.LabsFeedbackListener
{

	/**
	 * Says which pager page is showing; it is set only in onPageSelected.
	 */
	private enum Mode
	{
		JOIN, HOST
	}

	private static final String _TAG = HomeScreenActivityPhone.class.getName();
	/**
	 * Request code for the recent meetings screen; onActivityResult matches it.
	 */
	private static final int RECENT_MEETING_VALUE 		 = 1;
	/**
	 * Banner height in dp, converted to pixels in onResume.
	 */
	private static final int LABS_FEEDBACK_LAYOUT_HEIGHT = 100;

	@Inject
	private HomeScreenFragmentPagerAdapter _pagerAdapter;

	/**
	 * Stays null until the first page change, and the back key treats null the same as JOIN.
	 */
	private Mode _currentMode;

	@InjectView(R.id.viewpager)
	private ViewPager _viewPager;
	
	@Inject
	private IOrganizerModel _organizerModel;
	
	@Inject
	private JoinMeetingFragment _joinFragment;
	
	@Inject
	private MyMeetingsFragment _myMeetingsFragment;
	
	@Inject
	private LoginFragment _loginFragment;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.debug("HomeScreenActivityPhone.onCreate() called");
		
		setContentView(R.layout.homescreen);
		_organizerModel.setAuthHelper(new AuthHelper(this));
		// setupTabs runs after setContentView because it uses the pager from the inflated layout.
		setupTabs();
		
		View view = findViewById(R.id.LabsSendFeedbackButton);
		view.setOnClickListener(this);
		PreSessionHelper.hideKeypad(this);
		// A leave reason saved in preferences is shown as a long toast when the screen is created.
		final String leaveReason = G2MSharedPreferences.getLeaveReason();
		if (leaveReason != null)
		{
			Toast.makeText(this, leaveReason, Toast.LENGTH_LONG).show();
		}
		G2MApplication.getApplication().messageWearable("com.seltaren.android.gotomeeting.MEETING_ENDED");
		SupportEndedDialog.newInstance().show(getFragmentManager(), "TAG_SUPPORT_ENDED_DIALOG");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.homescreen_menu, menu);
		menu.findItem(R.id.action_labs).setOnMenuItemClickListener(this);
		menu.findItem(R.id.action_settings).setOnMenuItemClickListener(this);
		// Both items send their clicks to onMenuItemClick.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onFeedbackSubmitted() {
		// Hides the banner that onResume animated in.
		findViewById(R.id.HomeScreenLabsFeedbackLayout).setVisibility(View.GONE);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		PreSessionHelper.dismissProgressDialog();
		PreSessionHelper.dismissUpgradeDialog();
		
		if (_organizerModel != null)
		{
			Log.debug("HomeScreenActivity.onDestroy() called");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result = false;
		switch (keyCode)
		{
			// D-pad keys are consumed and do nothing.
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				result = true;
				break;
			case KeyEvent.KEYCODE_BACK:
				// In host mode, with a ScheduleMeetingFragment in page slot 1, back closes
				// scheduling; otherwise it asks the application to close. Back is always consumed,
				// so the default back handling never runs.
				if (_currentMode == Mode.HOST && _pagerAdapter.getItem(1) instanceof ScheduleMeetingFragment)
					_organizerModel.closeScheduleMeeting();
				else
					((G2MApplication) getApplication()).doOperation(UIOperation.CLOSE_APPLICATION);
				result = true;
				break;
		}
		return result;
	}

	@Override
	public boolean onMenuItemClick(MenuItem menuItem)
	{
		boolean result = true;
		switch (menuItem.getItemId())
		{
			case R.id.action_labs:
				startActivity(new Intent(this, LabsActivity.class));
				break;
			case R.id.action_settings:
				startActivity(new Intent(this, ApplicationSettingsActivity.class));
				break;
			default:
				// Unknown items return false, so other handlers can still take them.
				result = false;
				break;
		}
		return result;
	}

	@Override
	public boolean handleG2MMessage(Message message)
	{
		// Passes the message to the parent and always reports it as handled.
		super.handleG2MMessage(message);
		return true;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Pairs with the adapter resume at the end of onResume.
		_pagerAdapter.pause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// When the parent flags an aborted launch, nothing else runs, including the adapter
		// resume.
		if (_abortLaunch)
			return;
		
		final LinearLayout feedbackLayout = (LinearLayout) findViewById(R.id.HomeScreenLabsFeedbackLayout);
		// Hidden first, so the banner shows only when the checks below pass.
		feedbackLayout.setVisibility(View.GONE);
		// The banner needs prompting enabled, labs on and at least one feature on; the break after
		// the first enabled feature makes the animation start only once.
		if (LabsSharedPreferences.getPromptUserForFeedback() && LabsSharedPreferences.isLabsOn())
		{
			final LabsFeature[] labsFeatures = LabsFeature.values();
			for (LabsFeature feature : labsFeatures)
			{
				if (LabsSharedPreferences.isLabsFeatureOn(feature))
				{
					final float layoutDp = LABS_FEEDBACK_LAYOUT_HEIGHT;
					// For example, 100 dp at a density of 2.0 gives 200 px.
					final float layoutHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, layoutDp, getResources().getDisplayMetrics());
					// The value runs from -200 to 0 over one second, and each frame sets the
					// height to 200 plus the value and the top padding to the value. At the start
					// the height is 0 with padding -200, and at the end it is 200 with padding 0,
					// so the banner slides down.
					ValueAnimator animator = ValueAnimator.ofFloat(-1 * layoutHeight, 0);
					animator.setDuration(1000);
					animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
					{
						@Override
						public void onAnimationUpdate(ValueAnimator animation)
						{
							final float animatedValue = (Float) animation.getAnimatedValue();
							feedbackLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (layoutHeight + animatedValue)));
							feedbackLayout.setPadding(0, (int) animatedValue, 0, 0);
						}
					});
					animator.start();
					feedbackLayout.setVisibility(View.VISIBLE);
					break;
				}
			}
		}
		
		if(!G2MApplication.isNativeLibraryLoaded()){
			// A warning dialog is shown on each resume while the native library is not loaded.
			PreSessionHelper.showNativeLibMissingDialog(this);
		}
		
		// Handle the operation passed in through the launching intent, then clear it
		final Intent intent = getIntent();
		if (intent != null && intent.getExtras() != null)
		{
			// A missing extra reads as 0 here. The value 18 is the marker set in onActivityResult
			// after a recent meeting is picked; it is no operation, so only its handling is skipped.
			final int intentExtra = intent.getExtras().getInt(Intent.ACTION_VIEW);
			if (intentExtra != IG2MController.JOIN_RECENT_MEETING)
			{
				final Message msg = new Message();
				// Any other extra value, including a missing extra read as 0, becomes the message
				// code handled by handleG2MMessage.
				msg.what = intentExtra;
				handleG2MMessage(msg);
			}
		}
		// Setting -1 keeps later resumes from running the same operation again.
		intent.putExtra(Intent.ACTION_VIEW, -1);
		setIntent(intent);
		_pagerAdapter.resume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode)
		{
			case RECENT_MEETING_VALUE:
				if (resultCode == RESULT_OK)
				{
					String meetingID = intent.getStringExtra("meeting_id");
					// Dashes are stripped, so "123-456-789" becomes "123456789".
					MeetingModel.getInstance().setMeetingId(meetingID.replaceAll("-", ""));
					// onActivityResult runs before onResume, so onResume sees this marker and
					// handles no operation.
					intent.putExtra(Intent.ACTION_VIEW, IG2MController.JOIN_RECENT_MEETING);
					setIntent(intent);
				}
				break;
		}
	}
	
	/**
	 * Selecting a tab moves the pager to the same position and logs "JoinTabSelected" for position
	 * 0, or "HostTabSelected" for any other position.
	 */
	private ActionBar.TabListener tabListener = new ActionBar.TabListener()
	{
		
		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft)
		{
		}
		
		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
		{
			_viewPager.setCurrentItem(tab.getPosition());
			//send analytics
			String msg = tab.getPosition() == 0 ? "Join" : "Host"; 
			LoggingService.LogBuilder logBuilder = new LoggingService.LogBuilder();
			logBuilder.setUISource("HomeScreenActivityPhone");
			logBuilder.setUIMessage(msg + "TabSelected");
			LoggingService.getInstance().log(logBuilder.create(), null);
		}
		
		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft)
		{
		}
	};

	private void setupTabs()
	{
		final ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		_viewPager.setAdapter(_pagerAdapter);
		_viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
		{
			@Override
			public void onPageSelected(int position)
			{
				actionBar.setSelectedNavigationItem(position);
				// Position 0 means JOIN; any other position means HOST.
				_currentMode = position == 0 ? Mode.JOIN : Mode.HOST;
				PreSessionHelper.hideKeypad(HomeScreenActivityPhone.this);
				// The join fragment refreshes its meeting model on every page change, but only
				// while it is attached.
				if (_joinFragment.isAdded()) {
					_joinFragment.updateMeetingModel();
				}
			}
		});

		// One tab is added per adapter page, in page order, so tab positions match pager indices.
		for (int i = 0; i < _pagerAdapter.getCount(); i++)
		{
			actionBar.addTab(actionBar.newTab()
					.setText(_pagerAdapter.getPageTitle(i))
					.setTabListener(tabListener));
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.JoinMeetingRecentMeetingsButton:
				startActivityForResult(new Intent(this, RecentMeetingsActivityPhone.class), RECENT_MEETING_VALUE);
				break;
			case R.id.LabsSendFeedbackButton:
				LabsFeedbackDialogFragment fragment = new LabsFeedbackDialogFragment();
				// Tablets get a framed dialog theme; phones get a full-screen theme.
				fragment.setStyle(
					DialogFragment.STYLE_NO_FRAME, 
					ApplicationModel.getInstance().isATablet() ? 
						android.R.style.Theme_Holo_Light_Dialog_NoActionBar : 
						android.R.style.Theme_Holo_Light_NoActionBar);
				fragment.show(getFragmentManager(), "LABS_FEEDBACK_TAG");
				break;
			default:
				// A new Exception is passed so the log records a stack trace for the unexpected
				// view id.
				ExceptionLogger.log("Default case for onClick() reached, this should not happen.", new Exception());
				break;
		}
	}
}
