/*
 * Entry activity that shows no UI of its own. When launched with a data URI it stores the join URL
 * and the widget and notification join flags in the meeting model and sets the join mode; then it
 * picks the next activity from the global application state and the tablet check, starts it and
 * finishes.
 */
package com.seltaren.universal.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;

import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.universal.miscellaneous.ApplicationModel;
import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.models.MeetingModel;
import com.seltaren.universal.util.LocaleUtil;

/**
 * This activity is the initial intent of the whole application.
 * It's called from the manifest and it just launch the correct activity based on application state. It finishes as soon as it is created
 */
public class LauncherActivity extends Activity
{

    @Override
    public void onConfigurationChanged(Configuration config)
    {
        super.onConfigurationChanged(config);

        // Re-applies the app locale on each configuration change.
        LocaleUtil.handleConfigurationChangedLocale(config);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.debug("LauncherActivity.onCreate()");

        Intent intent = null;
        int flags = 0;

        // Get Join URL if available
        if (getIntent() != null && getIntent().getData() != null)
        {
            // Only reached with a data URI; without one the stored join URL, join flags and join
            // mode are left as they were.
            String joinURL = getIntent().getData().toString();

            // Download links carry no join URL
            if (joinURL.toLowerCase().contains("download.tmpl"))
                MeetingModel.getInstance().setJoinUrl("");
            else
                MeetingModel.getInstance().setJoinUrl(joinURL);

            // Get Join type (Normal or via Widget)
            boolean widgetJoin = getIntent().getBooleanExtra("WidgetJoin", false);
            MeetingModel.getInstance().setWidgetJoin(widgetJoin);

            // Get Join type (Join via Notification click)
            boolean notificationJoin = getIntent().getBooleanExtra("NotificationJoin", false);
            MeetingModel.getInstance().setNotificationJoin(notificationJoin);

            // Decided from the incoming URL, not the stored one, so a download link still sets
            // ViaURL because its own string is not empty.
            if (!TextUtils.isEmpty(joinURL))
                G2MApplication.enumJoinMeetingState = G2MApplication.EnumJoinMeetingState.ViaURL;
            else
                G2MApplication.enumJoinMeetingState = G2MApplication.EnumJoinMeetingState.Normal;
        }

        // Hallway and WaitingRoom return to the in-session screen, FreeInSession to its own
        // activity, and every other state to the home screen.
        switch (G2MApplication.getApplicationState())
        {
        case Hallway:
        case WaitingRoom:
            if (ApplicationModel.getInstance().isATablet())
                intent = new Intent(this, InSessionActivityTablet.class);
            else
                intent = new Intent(this, InSessionActivityPhone.class);
            // REORDER_TO_FRONT brings a running instance forward instead of stacking a new one.
            flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
            break;

        case FreeInSession:
            intent = new Intent(this, G2MFreeInSessionActivity.class);
            flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
            break;

        default:
            if (ApplicationModel.getInstance().isATablet())
                intent = new Intent(this, HomeScreenActivityTablet.class);
            else
                intent = new Intent(this, HomeScreenActivityPhone.class);
            // The home screen starts in a new task that replaces any existing one, clearing
            // activities left from an earlier session.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
            break;
        }

        // Every switch branch assigns intent, so it is never null here.
        intent.setFlags(flags);
        startActivity(intent);
        finish();
    }
}
