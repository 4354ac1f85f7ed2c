/*
 * A settings page that reads the installed version name of the app's own package from
 * PackageManager, shows it, and sets the page title to the Version string.
 */
package com.seltaren.universal.ui.fragments;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.seltaren.android.gotomeeting.R;
import com.seltaren.universal.miscellaneous.ApplicationModel;
import com.seltaren.foundation.basicLogger.Log;

import roboguice.inject.ContextSingleton;

@ContextSingleton
public class VersionFragment extends BaseSettingsFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.versionpage, container, false);

        TextView currentVersionView = (TextView) view.findViewById(R.id.versionName);
        PackageManager packageManager = getActivity().getPackageManager();
        try {
            // Flag 0 asks only for basic package info, which already includes versionName.
            PackageInfo packageInfo = packageManager.getPackageInfo(ApplicationModel.getInstance().getContext()
                    .getPackageName(), 0);
            currentVersionView.setText(packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // On failure the error is logged, the version view keeps the layout's text, and the
            // view is still returned.
            Log.error("VersionFragment failed to get the version number from package manager", e);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView titleView = (TextView) view.findViewById(R.id.settings_title);
        // The title is set in onViewCreated, after onCreateView has returned the inflated layout
        // that holds the title view.
        titleView.setText(R.string.Version);
    }

}
