/*
 * Shows the terms of service screen by inflating its layout and putting the terms of service title
 * into the header through the base activity.
 */
package com.seltaren.android.presentation;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.seltaren.android.gotomeeting.R;

/**
 * Terms of Service activity.
 */
public class TermsOfServiceActivity extends G2MBaseActivity {
	//
	// Overrides
	//
	
	@Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.terms_of_service );
        
        // Runs after setContentView, because findViewById only finds the header layout once the
        // content view is set.
        LinearLayout headerLayout = (LinearLayout)findViewById(R.id.TermsOfServiceLayout);
    	setHeaderTitle(headerLayout, getString(R.string.Terms_Of_Service_Info_Title));
    }
}
