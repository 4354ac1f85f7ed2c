/*
 * Settings page for personal information whose views are driven by a PersonalInfoHelper built on
 * the inflated layout. The helper reloads its data on each resume, hides the keyboard on pause and
 * is cleaned up on destroy. The fragment itself only sets the page title.
 */
package com.seltaren.universal.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.seltaren.android.gotomeeting.R;
import com.seltaren.universal.ui.helpers.PersonalInfoHelper;

import roboguice.inject.ContextSingleton;

@ContextSingleton
public class PersonalInfoFragment extends BaseSettingsFragment {
    
    /**
     * Created in onCreateView; onPause and onResume use it without a null check.
     */
    private PersonalInfoHelper _personalInfoHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.personalinformation, container, false);        
        _personalInfoHelper = new PersonalInfoHelper(view);
        return view;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Covers a fragment destroyed before its view was ever created.
        if (_personalInfoHelper != null) {
            _personalInfoHelper.cleanup();
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        _personalInfoHelper.hideKeyboard();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// Reloads the helper's data each time the page returns to the foreground.
    	_personalInfoHelper.setData();
    }
    
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // set the title
        final TextView t = (TextView) view.findViewById(R.id.settings_title); 
        t.setText(R.string.Personal_Info_Title);
    }
}
