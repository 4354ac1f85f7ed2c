/*
 * Shows the recent meetings list in a single fragment and returns the meeting the user picks to
 * the calling activity. It listens to the shared RecentMeetingsModel from creation to destruction.
 * A delete refreshes the list, and a selection finishes the activity with the chosen id.
 */
package com.seltaren.universal.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.pelvaro.gotomeeting.auth.AuthHelper;
import com.seltaren.android.gotomeeting.R;
import com.seltaren.universal.miscellaneous.RecentMeetingsModel;
import com.seltaren.universal.models.IOrganizerModel;
import com.seltaren.universal.ui.fragments.RecentMeetingsFragment;
import com.google.inject.Inject;

/**
 * Activity that shows a list of recent meetings which can be joined.
 * 
 */
public class RecentMeetingsActivityPhone extends BetterActivity implements RecentMeetingsModel.Listener {

    @Inject
    private IOrganizerModel _organizerModel;
    private RecentMeetingsFragment _recentMeetingsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.recent_meetings_activity_phone);

        _organizerModel.setAuthHelper(new AuthHelper(this));

        // Listen for recent meeting selection and deletion
        RecentMeetingsModel.getInstance().registerListener(this);

        final FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager restores the fragment into the container, so it is
        // looked up first. A new one is added only when none exists, which avoids showing a second
        // copy of the list.
        _recentMeetingsFragment = (RecentMeetingsFragment) fm.findFragmentById(R.id.recentMeetingsActivityPhoneFragmentContainer);
        if (_recentMeetingsFragment == null) {
            final FragmentTransaction ft = fm.beginTransaction();

            // Add the recent meetings list
            _recentMeetingsFragment = new RecentMeetingsFragment();
            ft.add(R.id.recentMeetingsActivityPhoneFragmentContainer, _recentMeetingsFragment);
            ft.commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in onCreate so the model stops calling into a destroyed
        // activity.
        RecentMeetingsModel.getInstance().unregisterListener(this);
    }

    @Override
    public void recentMeetingDeleted() {
        _recentMeetingsFragment.refreshAdapter();
    }

    @Override
    public void recentMeetingSelected(String meetingId) {
        Intent resultIntent = new Intent();
        // The caller reads the choice from the "meeting_id" extra when this activity returns
        // RESULT_OK.
        resultIntent.putExtra("meeting_id", meetingId);
        setResult(RESULT_OK, resultIntent);
        finish();
    }
}
