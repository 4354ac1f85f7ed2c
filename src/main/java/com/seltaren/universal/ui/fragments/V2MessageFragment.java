/*
 * Shows a migration notice with a download button and a remind-later button. Either choice sends a
 * notification telemetry event. Download opens an external listing through an ACTION_VIEW intent
 * and leaves the app running, while remind-later restarts the app.
 */
package com.seltaren.universal.ui.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.android.gotomeeting.R;
import com.seltaren.universal.telemetry.OutOfSessionEventBuilder;

import roboguice.fragment.RoboFragment;

public class V2MessageFragment extends RoboFragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.v2_migration_message, container, false);
        TextView downloadButton = (TextView) view.findViewById(R.id.download_button);
        downloadButton.setOnClickListener(this);
        TextView laterButton = (TextView) view.findViewById(R.id.remind_later);
        laterButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {

        // action stays null for any other view id, and then no event is sent and no restart
        // happens.
        OutOfSessionEventBuilder.NotificationAction action = null;

        switch (v.getId()) {
            case R.id.download_button:
                // ACTION_VIEW lets the system choose a handler for the URI. startActivity throws
                // ActivityNotFoundException if no handler exists.
                Intent downloadIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=com.gotomeeting&referrer=utm_source%3Dv1app%26utm_medium%3Dpostsession"));
                startActivity(downloadIntent);
                action = OutOfSessionEventBuilder.NotificationAction.Download;
                break;
            case R.id.remind_later:
                action = OutOfSessionEventBuilder.NotificationAction.Later;
                break;
        }

        if (action != null) {
            OutOfSessionEventBuilder builder = new OutOfSessionEventBuilder();
            builder.sendNotificationEvent(OutOfSessionEventBuilder.NotificationSource.SupportEndingPostSession, action);

            // unless the user went to download the new app, restart this one
            if (action != OutOfSessionEventBuilder.NotificationAction.Download) {
                // Only the Later action reaches this restart.
                G2MApplication.restartApp();
            }
        }
    }
}
