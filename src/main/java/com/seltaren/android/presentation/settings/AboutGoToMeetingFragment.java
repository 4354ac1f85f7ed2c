package com.seltaren.android.presentation.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltaren.android.gotomeeting.R;
import com.google.inject.Inject;

import roboguice.inject.ContextSingleton;

import unnamed.SettingsNavigator;

@ContextSingleton
public class AboutGoToMeetingFragment extends BaseSettingsFragment{

	/**
	 * The text views are kept as fields so onResume can recolour them after the view is built; the
	 * layouts are kept after their click listener is set.
	 */
	private TextView versionText;
	private TextView termsText;
	private TextView privacyText;
	private TextView copyrightText;
	private LinearLayout versionLayout;
	private LinearLayout termsLayout;
	private LinearLayout privacyLayout;
	private LinearLayout copyrightLayout;

	/**
	 * One listener instance serves all four rows, so any per-row behaviour has to come from the
	 * clicked view passed to it.
	 */
	@Inject
	private SettingsNavigator clickHandler;

	/**
	 * Inflates the about page and hands clicks on its entries to the navigator.
	 */
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

		// The superclass result is ignored; the about layout inflated below is the view this
		// method returns.
		super.onCreateView(inflater, container, savedInstanceState);

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself; attaching here as well would add it twice.
		View root = inflater.inflate(R.layout.aboutgotomeeting, container, false);
		versionLayout = (LinearLayout) root.findViewById(R.id.version);
		versionLayout.setOnClickListener(clickHandler);
		
		termsLayout = (LinearLayout) root.findViewById(R.id.terms_of_service);
		termsLayout.setOnClickListener(clickHandler);
		
		privacyLayout = (LinearLayout) root.findViewById(R.id.privacy_policy);
		privacyLayout.setOnClickListener(clickHandler);
		
		copyrightLayout = (LinearLayout) root.findViewById(R.id.copyright);
		copyrightLayout.setOnClickListener(clickHandler);
		
		versionText = (TextView) root.findViewById(R.id.version_text);
		termsText = (TextView) root.findViewById(R.id.terms_of_service_text);
		privacyText = (TextView) root.findViewById(R.id.privacy_policy_text);
		copyrightText = (TextView) root.findViewById(R.id.copyright_text);

		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The colour is read and applied on each resume rather than once at creation, so the rows
		// get it again every time the page returns to the front.
		int textColor = getResources().getColor(R.color.settingTextColor);
		versionText.setTextColor(textColor);
		termsText.setTextColor(textColor);
		privacyText.setTextColor(textColor);
		copyrightText.setTextColor(textColor);
	}

	/**
	 * Called immediately after onCreateView has returned, but before any saved state has been restored in to the view.
	 */
	public void onViewCreated(View view, Bundle savedInstanceState){
		super.onViewCreated(view, savedInstanceState);
		// settings_title must exist in the about layout; without it the lookup returns null and
		// setText throws.
		TextView title = (TextView) view.findViewById(R.id.settings_title);
		title.setText(R.string.About_G2M);
	}
}
