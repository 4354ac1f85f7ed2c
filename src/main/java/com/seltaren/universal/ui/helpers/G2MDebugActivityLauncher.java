/*
 * Opens G2MDebugActivity when the given meeting identifier equals a fixed constant, and reports
 * whether it did so.
 */
package com.seltaren.universal.ui.helpers;

import android.app.Activity;
import android.content.Intent;

import com.seltaren.universal.ui.activities.G2MDebugActivity;
import com.google.inject.Inject;

public class G2MDebugActivityLauncher
{
    private static final String _SECRET_MEETING_ID = "007007007";

    @Inject
    private Activity _activity;

    public boolean launchG2MDebugActivity(String meetingIdentifier)
    {
        // Calling equals on the constant makes a null identifier return false and launch nothing.
        boolean launchActivity = _SECRET_MEETING_ID.equals(meetingIdentifier);

        if (launchActivity)
        {
            Intent intent = new Intent(_activity, G2MDebugActivity.class);
            _activity.startActivity(intent);
        }

        return launchActivity;
    }
}
