/*
 * Shows the personal information screen with its title, and hands key presses, pause and resume to
 * a PersonalInfoController. The controller is created in onCreate, which must run before the other
 * callbacks use it.
 */
package com.seltaren.android.presentation;

import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.LinearLayout;

import com.seltaren.android.gotomeeting.R;

import unnamed.PersonalInfoController;

public class PersonalInfoActivity extends G2MBaseActivity {

	private PersonalInfoController controller = null;

	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.personalinformation);
		controller = new PersonalInfoController(this);
		LinearLayout layout = (LinearLayout) findViewById(R.id.personalinfolayout);
		setupTitle(layout, (String) this
				.getString(R.string.Personal_Info_Title));
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The base class still sees each key, but its return value is dropped; only the
		// controller's answer decides whether the key was consumed.
		super.onKeyDown(keyCode, event);
		return controller.handleKey(keyCode, event);
	}
	
	@Override
    protected void onPause() {
        super.onPause();
        controller.onPause();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        controller.onResume();
    }
}
