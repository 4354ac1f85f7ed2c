/*
 * Drives navigation between the injected settings screens by keeping its own stack of fragments,
 * with the settings fragment at the bottom. Clicks on known views push a fragment, while the two
 * link entries open an external view instead. Each push or pop replaces the chosen container's
 * contents with the new top fragment and runs that transaction at once.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.seltaren.android.gotomeeting.R;
import com.seltaren.android.presentation.settings.AboutGoToMeetingFragment;
import com.seltaren.android.presentation.settings.ApplicationSettingsFragment;
import com.seltaren.android.presentation.settings.CopyrightFragment;
import com.seltaren.android.presentation.settings.MeetingInfoFragment;
import com.seltaren.android.presentation.settings.PersonalInfoFragment;
import com.seltaren.android.presentation.settings.VersionFragment;
import com.google.inject.Inject;

import java.util.Stack;

import roboguice.inject.ContextSingleton;

@ContextSingleton
public class SettingsNavigator implements View.OnClickListener {
	
	@Inject private ApplicationSettingsFragment settingsFragment;
	@Inject private AboutGoToMeetingFragment aboutFragment;
	@Inject private MeetingInfoFragment meetingInfoFragment;
	@Inject private CopyrightFragment copyrightFragment;
	@Inject private PersonalInfoFragment personalInfoFragment;
	@Inject private VersionFragment versionFragment;
	
	@Inject private FragmentManager fragmentManager;

	
	/**
	 * The bottom entry stays put because pop never removes the last fragment.
	 */
	private Stack<Fragment> backStack = new Stack<Fragment>();

	private void push(Fragment f) {
		backStack.add(f);
		commitTop();
	}
	
	private void commitTop() {
		// Locking the shared fragment manager keeps concurrent calls here from interleaving their
		// transactions, and executePendingTransactions applies the replace before returning, so
		// the view matches the stack.
		synchronized (fragmentManager) {
			int container_view = R.id.settings_container;
			// Off a tablet, and during the hallway or
			// waiting room, the fragment goes into the in-session body instead.
			if((!AppEnvironment.getInstance().isTablet())&&
		    		SessionStateModel.getInstance().isInHallwayOrWaitingRoom()){
				container_view = R.id.insession_body;
			}
			FragmentTransaction transaction = fragmentManager.beginTransaction();
	        transaction.replace(container_view, currentFragment());
	        // Unlike plain commit, this still commits after the activity has saved its state
	        // instead of throwing.
	        transaction.commitAllowingStateLoss();
	        fragmentManager.executePendingTransactions();
		}
	}
	
	/**
	 * A second call stacks another entry for the same fragment, so getting back from [settings,
	 * settings] takes one pop.
	 */
	public void showSettings() {
		push(settingsFragment);
	}
	
	public Fragment currentFragment() {
		// An empty stack is seeded with the settings fragment, so there is always a fragment to
		// show.
		if(backStack.isEmpty()) backStack.add(settingsFragment);
		return backStack.peek();
	}
	
	public boolean pop() {
		// Leaves the last fragment in place and returns false, so the stack never empties through
		// this method.
		if(backStack.size() > 1) {
			backStack.pop();
			commitTop();
			return true;
		}
		else return false;
	}
	
	@Override
	public void onClick(View v) {
		Intent browserIntent;
		switch(v.getId()) {
			case R.id.version:
				push(versionFragment);
				break;
			case R.id.terms_of_service:
				// The two link entries leave the stack untouched and pass a URL from string
				// resources to whichever app handles ACTION_VIEW.
				browserIntent = new Intent(Intent.ACTION_VIEW, 
						Uri.parse(aboutFragment.getString(R.string.Terms_of_service_URL)));
				aboutFragment.startActivity(browserIntent);
				break;
			case R.id.privacy_policy:
				browserIntent = new Intent(Intent.ACTION_VIEW, 
						Uri.parse(aboutFragment.getString(R.string.Privacy_policy_URL)));
				aboutFragment.startActivity(browserIntent);		
				break;
			case R.id.copyright:
				push(copyrightFragment);
				break;
			case R.id.session_info:
				push(meetingInfoFragment);
				break;
			case R.id.personal_info:
				push(personalInfoFragment);
				break;
			case R.id.about_g2m:
				push(aboutFragment);
				break;
			default:
				break;
		}
	}
}
