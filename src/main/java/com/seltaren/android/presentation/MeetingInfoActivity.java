/*
 * Shows the meeting information screen: it inflates a layout that holds a MeetingInfoFragment,
 * adds a title bar, and routes handler message 4 to the fragment's bindSession and message 7 to
 * its refreshUi.
 */
package com.seltaren.android.presentation;

import android.os.Bundle;
import android.os.Message;
import android.widget.LinearLayout;

import com.seltaren.android.gotomeeting.R;

import unnamed.AppLogger;

/**
 * Activity for Meeting Info UI to show meeting related information.
 */
public class MeetingInfoActivity extends G2MBaseActivity {

    /** Tag name for AppLogger */
    private static final String TAG = MeetingInfoActivity.class.getName();

    MeetingInfoFragment fragment = null;

    @Override
    public boolean handleMessage(Message msg) {


        // The base result is kept: codes 4 and 7 force true, while any other code is logged as
        // unexpected but still returns the base result.
        boolean retVal = super.handleMessage(msg);

        switch (msg.what) {
            case 4:
                // Bind the session and refresh the UI
                this.fragment.bindSession();
                retVal = true;
                break;
            case 7:
                // Refresh the UI
                this.fragment.refreshUi();
                retVal = true;
                break;
            default:
                AppLogger.logError(TAG + ": Unexpected handler message: " + msg.what);
                break;
        }

        return retVal;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.meetinginformation);
        // The fragment lives in R.layout.meetinginformation, so it is only found after
        // setContentView.
        this.fragment = ((MeetingInfoFragment) getSupportFragmentManager()
                .findFragmentById(R.id.meetinginformation_fragment));
        LinearLayout meetinginformationlayout = (LinearLayout) findViewById(R.id.meetinginformationlayout);
        setupTitleBar(meetinginformationlayout, getString(R.string.Meeting_Info_Title));

    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
    }

}
