/*
 * Builds the About screen. onCreateView inflates the layout, wires four row layouts to one
 * injected click listener and keeps their label text views. onViewCreated then sets the screen
 * title, and each onResume recolors the four labels. The label fields are only filled in
 * onCreateView, so onResume depends on the view having been created first.
 */
package com.seltaren.universal.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltaren.android.gotomeeting.R;
import com.seltaren.universal.ui.helpers.SettingsScreenSelector;
import com.google.inject.Inject;

import roboguice.inject.ContextSingleton;

@ContextSingleton
public class AboutGoToMeetingFragment extends BaseSettingsFragment {

  private LinearLayout _version;
  private LinearLayout _terms_of_service;
  private LinearLayout _privacy_policy;
  private LinearLayout _copyright;

  private TextView _version_text;
  private TextView _terms_of_service_text;
  private TextView _privacy_policy_text;
  private TextView _copyright_text;

  /**
   * A single injected listener instance receives the taps from all four rows.
   */
  @Inject
  private SettingsScreenSelector _settingScreenSelector;

  @Override
  public View onCreateView(LayoutInflater _layoutinflater, ViewGroup _viewgroup, Bundle _bundle) {
    super.onCreateView(_layoutinflater, _viewgroup, _bundle);

    // attachToRoot is false because the returned view is added to the container by the fragment
    // machinery, not here.
    View aboutView = _layoutinflater.inflate(R.layout.aboutgotomeeting, _viewgroup, false);

    _version = (LinearLayout) aboutView.findViewById(R.id.version);
    _version.setOnClickListener(_settingScreenSelector);

    _terms_of_service = (LinearLayout) aboutView.findViewById(R.id.terms_of_service);
    _terms_of_service.setOnClickListener(_settingScreenSelector);

    _privacy_policy = (LinearLayout) aboutView.findViewById(R.id.privacy_policy);
    _privacy_policy.setOnClickListener(_settingScreenSelector);

    _copyright = (LinearLayout) aboutView.findViewById(R.id.copyright);
    _copyright.setOnClickListener(_settingScreenSelector);

    // These are kept as fields only so onResume can recolor them; they stay null until this method
    // has run.
    _version_text = (TextView) aboutView.findViewById(R.id.version_text);
    _terms_of_service_text = (TextView) aboutView.findViewById(R.id.terms_of_service_text);
    _privacy_policy_text = (TextView) aboutView.findViewById(R.id.privacy_policy_text);
    _copyright_text = (TextView) aboutView.findViewById(R.id.copyright_text);

    return aboutView;
  }

  @Override
  public void onResume() {
    super.onResume();

    // The color is resolved on every resume, so it is reapplied each time the fragment comes back
    // to the foreground.
    int color = getResources().getColor(R.color.settingTextColor);
    _version_text.setTextColor(color);
    _terms_of_service_text.setTextColor(color);
    _privacy_policy_text.setTextColor(color);
    _copyright_text.setTextColor(color);

  }

  @Override
  public void onViewCreated(View v, Bundle savedInstanceState) {
    super.onViewCreated(v, savedInstanceState);

    // The title view is looked up in the view returned from onCreateView, and this fragment fills
    // in its own heading text.
    TextView title = (TextView) v.findViewById(R.id.settings_title);
    title.setText(R.string.About_G2M);
  }

}
