package com.seltaren.universal.ui.fragments;

import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.seltaren.android.gotomeeting.R;
import com.seltaren.universal.util.RestrictedProfile;

import roboguice.inject.ContextSingleton;

@ContextSingleton
public class CopyrightFragment extends BaseSettingsFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.copyright, container, false);

        TextView citrixCopyrightTextView = (TextView) v.findViewById(R.id.CitrixCopyright);
        TextView openSSLCopyrightTextView = (TextView) v.findViewById(R.id.OpenSSLCopyright);
        TextView speexCopyrightTextView = (TextView) v.findViewById(R.id.SpeexCopyright);
        TextView webRTCCopyrightTextView = (TextView) v.findViewById(R.id.WebRtcCopyright);
        TextView authSDKCopyrightTextView = (TextView) v.findViewById(R.id.AuthSDKCopyright);

        // On a restricted profile the notices stay plain text with no tappable links.
        if (!RestrictedProfile.isRestrictedProfile(getActivity()))
        {
            citrixCopyrightTextView.setAutoLinkMask(Linkify.WEB_URLS);
            openSSLCopyrightTextView.setAutoLinkMask(Linkify.WEB_URLS);
            speexCopyrightTextView.setAutoLinkMask(Linkify.WEB_URLS);
            webRTCCopyrightTextView.setAutoLinkMask(Linkify.WEB_URLS);
            authSDKCopyrightTextView.setAutoLinkMask(Linkify.WEB_URLS);
        }
        
        // The text is set after the auto-link masks because TextView applies auto-linking in
        // setText; setting the text first would leave the addresses unlinked.
        citrixCopyrightTextView.setText(getString(R.string.CitrixCopyright));
        openSSLCopyrightTextView.setText(getString(R.string.OpenSSLCopyright));
        speexCopyrightTextView.setText(getString(R.string.SpeexCopyright));
        webRTCCopyrightTextView.setText(getString(R.string.WebRtcCopyright));
        authSDKCopyrightTextView.setText(getString(R.string.AuthSDKCopyright));
        return v;
    }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) 
	{
		super.onViewCreated(view, savedInstanceState);
		// settings_title lives inside the layout inflated in onCreateView, so it can only be found
		// once the view exists.
		TextView tv = (TextView)view.findViewById(R.id.settings_title);
		tv.setText(R.string.Copyright);
	}
}
