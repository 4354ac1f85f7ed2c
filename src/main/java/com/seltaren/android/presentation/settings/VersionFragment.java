/*
 * Shows the installed version name on its own settings page, read from the package manager. The
 * "Version" title is set after the base class has wired the back button and touch blocker.
 */
package com.seltaren.android.presentation.settings;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.seltaren.android.gotomeeting.R;

import roboguice.inject.ContextSingleton;

import unnamed.Log2;

@ContextSingleton
public class VersionFragment extends BaseSettingsFragment{
	
	/**
	 * Inflates the version page and shows the installed version name.
	 */
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

		// The superclass result is ignored; only the version layout inflated below is returned.
		super.onCreateView(inflater, container, savedInstanceState);
		
		View root = inflater.inflate(R.layout.versionpage, container, false);
		
		TextView version = (TextView) root.findViewById(R.id.versionName);
		
    	PackageManager pm = getActivity().getPackageManager();
		try {
			// Looks up this app's own package by literal name with no flags. If that name is not
			// installed, the exception is logged and the version text keeps its layout default.
			PackageInfo pi = pm.getPackageInfo( "com.seltaren.android.gotomeeting", 0);
			version.setText(pi.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			Log2.error("VersionFragment failed to get the version number from package manager", e);
		}
		
		return root;
	} 
	
	/**
	 * Called immediately after onCreateView has returned, but before any saved state has been restored in to the view.
	 */
	public void onViewCreated(View view, Bundle savedInstanceState){
		super.onViewCreated(view, savedInstanceState);
		
		TextView title = (TextView) view.findViewById(R.id.settings_title);
		title.setText(R.string.Version);
	}
}
