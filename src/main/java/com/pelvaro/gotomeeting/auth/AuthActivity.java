package com.pelvaro.gotomeeting.auth;

import android.os.Bundle;
import android.widget.Toast;

import com.pelvaro.auth.client.IHttpTokenAgent;
import com.pelvaro.auth.client.IHttpTokenConsumer;
import com.seltaren.android.gotomeeting.R;
import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.helpers.preferences.G2MSharedPreferences;
import com.seltaren.universal.models.IOrganizerModel;

import com.google.inject.Inject;

import roboguice.activity.RoboActivity;

/**
 * The organizer's sign-in screen (started from the login page, the host menu and the hallway). It
 * shows the authorization page of the global auth service; once a token is had, the account's
 * status is asked for, and the organizer model tells its listeners whether the account may host.
 */
public class AuthActivity extends RoboActivity
{
	@Inject
	private IOrganizerModel _organizerModel;

	private AuthHelper _authHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A sign-in starts afresh, so an old stored state is not restored.
		G2MSharedPreferences.setAuthPersistentState(null);
		_authHelper = new AuthHelper(this);
		_organizerModel.setAuthHelper(_authHelper);
		_authHelper.getAuthorizer().requestTokenAgent(new IHttpTokenConsumer() {
			@Override
			public void acceptTokenAgent(IHttpTokenAgent tokenAgent)
			{
				Log.debug("AuthActivity: signed in");
				// The account status call stores the state and tells the listeners.
				_organizerModel.getG2MAccountStatus();
				runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						finish();
					}
				});
			}

			@Override
			public void authorizationFailed(final Exception e)
			{
				Log.error("AuthActivity: sign-in failed", e);
				runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						Toast.makeText(AuthActivity.this, R.string.Login_Error_Title, Toast.LENGTH_SHORT).show();
						finish();
					}
				});
			}
		});
	}

	@Override
	public void onBackPressed()
	{
		_authHelper.cancelSignIn();
		super.onBackPressed();
	}
}
