package com.seltaren.universal.ui.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.seltaren.android.gotomeeting.R;
import com.seltaren.universal.miscellaneous.ApplicationModel;
import com.seltaren.universal.ui.fragments.JoinMeetingFragment;
import com.seltaren.universal.ui.fragments.LoginFragment;
import com.seltaren.universal.ui.fragments.MyMeetingsFragment;
import com.seltaren.universal.ui.helpers.IHostScreenSelector;
import com.google.inject.Inject;

/**
 * Two-page home pager with a fixed Join page and a Host page. The Host page fragment is chosen by
 * IHostScreenSelector and changes as the host screen changes.
 */
public class HomeScreenFragmentPagerAdapter extends FragmentPagerAdapter implements IHostScreenSelector.HostScreenListener {

   // Each page in our pager has a constant that defines its position.
   // These correspond to calls in getItem() to instantiate the page's
   // corresponding fragment.
   public static final int PAGE_JOIN = 0;
   public static final int PAGE_HOST = 1;
   /**
    * Must stay equal to the number of page constants.
    */
   private static final int NUM_PAGES = 2;

   @Inject
   private JoinMeetingFragment _joinFragment;
   @Inject
   private IHostScreenSelector _hostScreenSelector;

   @Inject
   public HomeScreenFragmentPagerAdapter(FragmentManager fm) {
      super(fm);
   }

   /**
    * Unregisters the listener here as well, in case pause() was never called.
    */
   @Override
   public void finalize() {
      _hostScreenSelector.unregisterListener();
   }

   @Override
   public int getCount() {
      return NUM_PAGES;
   }

   @Override
   public Fragment getItem(int position) {
      if (position == PAGE_HOST) {
         return _hostScreenSelector.getFragment();
      }

      return _joinFragment;
   }

   @Override
   public long getItemId(int position) {
      if (position == PAGE_HOST) {
         // Want the host page to show a new view when the host screen changes
         if (_hostScreenSelector.getFragment() instanceof LoginFragment) {
            // FragmentPagerAdapter tags fragments by this id. A distinct id for each host screen
            // makes it create the new fragment instead of reusing the one already tagged for
            // position 1. These ids must not collide with positions 0 or 1.
            return 101;
         } else if (_hostScreenSelector.getFragment() instanceof MyMeetingsFragment) {
            return 102;
         }

      }

      return position;
   }

   @Override
   public int getItemPosition(Object object) {
      // If the current item is the JoinMeetingFragment or the current host
      // fragment, return it's index; otherwise return the notification that
      // it's no longer a valid item
      if (object.equals(_joinFragment) || object.equals(getItem(PAGE_HOST))) {
         // POSITION_NONE makes the ViewPager destroy the stale host fragment after
         // notifyDataSetChanged() and request the current one again.
         return POSITION_UNCHANGED;
      }

      return POSITION_NONE;
   }

   @Override
   public CharSequence getPageTitle(int position) {
      if (position == PAGE_JOIN) {
         return ApplicationModel.getInstance().getContext().getString(R.string.Join_Button);
      } else if (position == PAGE_HOST) {
         return ApplicationModel.getInstance().getContext().getString(R.string.Host_Button);
      } else {
         return super.getPageTitle(position);
      }
   }

   @Override
   public void hostScreenChanged() {
      // Let the PagerAdapter know, our data set has changed.
      notifyDataSetChanged();
   }

   public void pause() {
      _hostScreenSelector.unregisterListener();
   }

   public void resume() {
      // Listens first, then refreshes, so that a host screen change made while paused or during
      // the refresh is picked up.
      _hostScreenSelector.registerListener(this);
      notifyDataSetChanged();
   }
}
