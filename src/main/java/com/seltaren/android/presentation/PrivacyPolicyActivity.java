/*
 * Shows the privacy policy screen by inflating its layout and putting the privacy policy title
 * into the header through the base activity.
 */
package com.seltaren.android.presentation;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.seltaren.android.gotomeeting.R;

/**
 * Privacy Policy activity.
 */
public class PrivacyPolicyActivity extends G2MBaseActivity {
	//
	// Overrides
	//
	
	@Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.privacypolicy );
        
        // Runs after setContentView, because findViewById only finds the header layout once the
        // content view is set.
        LinearLayout headerLayout = (LinearLayout)findViewById(R.id.privacyPolicyLayout);
    	setHeaderTitle(headerLayout, getString(R.string.Privacy_Policy_Info_Title));
    }
}
