/*
 * Shows the installed app's versionName under a titled header.
 */
package com.seltaren.android.presentation;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltaren.android.gotomeeting.R;

/**
 * VersionActivity will display a version number to the user.
 *
 */
public class VersionActivity extends G2MBaseActivity {

    TextView versionView = null;

    private void loadVersionName() {
        PackageManager pm = getPackageManager();
        try {
            // A missing package only prints the stack trace and leaves the text view as the layout
            // set it.
            PackageInfo packageInfo = pm.getPackageInfo("com.seltaren.android.gotomeeting", 0);
            String version = packageInfo.versionName;
            versionView.setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.versionpage);
        LinearLayout layout = (LinearLayout) findViewById(R.id.versionlayout);
        setupTitle(layout, (String) this.getString(R.string.Version));
        // versionView must be assigned before loadVersionName, which writes into it.
        versionView = (TextView) findViewById(R.id.versionName);
        loadVersionName();
    }
}
