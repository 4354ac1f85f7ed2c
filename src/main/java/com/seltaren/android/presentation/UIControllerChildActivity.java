/*
 * Base activity that attaches itself to the launcher activity's controller when created. If no
 * live launcher exists, it posts a -2 message that finishes it asynchronously and sets
 * finishRequested so subclasses can skip further setup. The menu key is swallowed.
 */
package com.seltaren.android.presentation;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Window;

import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.android.gotomeeting.IG2MController;

import unnamed.AppEnvironment;
import unnamed.Log2;
import unnamed.MessageHandler;

public class UIControllerChildActivity extends BetterActivity implements MessageHandler {

	protected IG2MController controller = null;
	protected boolean finishRequested = false;

	Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message message) {
			switch(message.what) {
				case -2:
					// -2 is the only message handled: activityRef is cleared before finish, and
					// going through the handler delays the finish until onCreate has returned.
					activityRef = null;
					finish();
					break;
			}
		};
	};
	
	@Override
	public boolean handleMessage2(Message message) {
		return super.handleMessage2(message);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The launcher must exist and must not be finishing; otherwise this activity cannot get a
		// controller.
		if (G2MApplication.launcherActivity != null && !G2MApplication.launcherActivity.isFinishing()) {
			if (!AppEnvironment.getInstance().isTablet()) {
				// The title bar is removed only on phones; requestWindowFeature must run before
				// any content view is set.
				requestWindowFeature(Window.FEATURE_NO_TITLE);
			}

			G2MApplication.launcherActivity.setController(this);
			this.controller = G2MApplication.launcherActivity.getController();
		} else {
			handler.sendEmptyMessage(-2);
			finishRequested = true;
		}
	}

	@Override
	public void onDestroy() {
		Log2.debug("UIControllerChildActivity.onDestroy()");
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key is consumed so no options menu opens; other keys go to the base class.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

}
