/*
 * Hosts LabsFragment under a fixed tag and acts as the listener for the labs terms and feedback
 * dialogs. The fragment is added only on a first creation, because after recreation the fragment
 * manager restores it.
 */
package com.seltaren.universal.ui.activities;

import android.os.Bundle;
import android.view.MenuItem;

import com.seltaren.universal.ui.fragments.LabsFeedbackDialogFragment;
import com.seltaren.universal.ui.fragments.LabsFragment;
import com.seltaren.universal.ui.fragments.LabsTermsFragment;

/**
 * Labs activity that use LabsFragment to show list of labs features
 * Also implements the callback listeners for LabsTermsFragment and LabsFeedbackDialogFragment
 */
public class LabsActivity extends BetterActivity implements LabsTermsFragment.LabsTermsListener, LabsFeedbackDialogFragment.LabsFeedbackListener
{
    private static final String LABS_TAG = "LABS_TAG";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if(savedInstanceState == null)
        {
            // Skipped when state is restored, otherwise a second LabsFragment would be stacked
            // over the restored one.
            getFragmentManager().beginTransaction().add(android.R.id.content, new LabsFragment(), LABS_TAG).commit();
        }
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The action-bar up arrow behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onFeedbackSubmitted()
    {
        // Nothing to do here
    }

    @Override
    public void onLabsTermsDeclined()
    {
        // Found by tag because the fragment instance may have been recreated; if none is found,
        // the decline is dropped.
        LabsFragment lf = (LabsFragment)getFragmentManager().findFragmentByTag(LABS_TAG);
        if(lf != null) {
            lf.onLabsTermsDeclined();
        }
    }
}
