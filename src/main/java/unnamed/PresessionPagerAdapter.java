/*
 * Feeds a two-page pre-session pager with injected fragments. Page 0 is always the join fragment.
 * Page 1 is the my-meetings fragment when logged in and the login fragment otherwise.
 * getItemPosition reports the fragments currently in use as unchanged and any other fragment as
 * gone. As a result, notifyDataSetChanged after a login change swaps page 1.
 */
package unnamed;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.seltaren.android.presentation.presession.JoinMeetingFragment;
import com.seltaren.android.presentation.presession.LoginFragment;
import com.seltaren.android.presentation.presession.MyMeetingsFragment;
import com.google.inject.Inject;

public class PresessionPagerAdapter extends FragmentStatePagerAdapter {

	@Inject
	private JoinMeetingFragment joinFragment;
	@Inject
	private LoginFragment loginFragment;
	@Inject
	private MyMeetingsFragment myMeetingsFragment;
	@Inject
	private SessionControl meetingFeatures; 

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.view.PagerAdapter#getCount()
	 */
	public int getCount() {
		// return number of items
		return 2;
	}

	@Inject
	public PresessionPagerAdapter(FragmentManager fm) {

		super(fm);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.support.v4.app.FragmentStatePagerAdapter#getItem(int)
	 */
	public Fragment getItem(int position) {
		// Any position other than 1 returns the join fragment.
		switch (position) {
		case 1: {
			if (meetingFeatures.isLoggedIn()) {
				return myMeetingsFragment;
			} else {
				return loginFragment;
			}
		}
		default:
			return joinFragment;
		}

	}

	/*
	 * This makes sure to update the Pager according to changes in the fragments
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.support.v4.app.FragmentStatePagerAdapter#getItemPosition(java
	 * .lang.Object)
	 */
	@Override
	public int getItemPosition(Object object) {
		// For example, after login the login fragment no longer equals getItem(1), so it gets
		// POSITION_NONE. The pager drops it and asks getItem(1) again, which returns the
		// my-meetings fragment.
		if (((Fragment) object).equals(joinFragment)) {
			return POSITION_UNCHANGED;
		} else if (((Fragment) object).equals(getItem(1))) {
			return POSITION_UNCHANGED;
		} else {
			return POSITION_NONE;
		}
	}

}
