package com.pelvaro.gotomeeting.auth;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.FrameLayout;

import com.pelvaro.auth.client.IHttpAuthorizer;
import com.pelvaro.auth.client.IHttpCredentialsConsumer;
import com.pelvaro.auth.client.IHttpCredentialsSource;
import com.pelvaro.auth.client.OAuthCodeGrantAuthorizerBuilder;
import com.pelvaro.auth.client.OAuthPasswordAuthorizerBuilder;
import com.pelvaro.auth.client.TokenAgentFactory;
import com.pelvaro.auth.client.android.IViewHost;
import com.pelvaro.auth.client.android.IViewHostConsumer;
import com.pelvaro.auth.client.android.WebViewCodeGrantSource;
import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.helpers.preferences.G2MSharedPreferences;
import com.seltaren.universal.networking.COLServicesURL;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The organizer's sign-in for one activity. It builds the OAuth authorizer that the REST requests
 * take their tokens from: restored from the stored auth state, or, with none, one that signs in
 * through the authorization page of the global auth service shown in this activity. Credentials
 * kept by an older version (e-mail and password in the preferences) sign in once by password.
 */
public class AuthHelper implements WebViewCodeGrantSource.IViewHostSource
{
	static final String CLIENT_ID = "g2m-android";
	static final String SCOPE = "meetings";
	static final String GRANT_PATH = "/authorize";
	static final String TOKEN_PATH = "/token";
	static final String REVOKE_PATH = "/revoke";
	static final String REDIRECT_PATH = "/done";

	/** Token requests and their callbacks run here, off the UI thread. */
	private static final ExecutorService OFF_THREAD = Executors.newCachedThreadPool();

	private final Activity _activity;
	private IHttpAuthorizer _authorizer;
	/** The sign-in page waiting for the user, so that leaving the activity cancels it. */
	private IViewHostConsumer _pendingViewHostConsumer;

	public AuthHelper(Activity activity)
	{
		_activity = activity;
	}

	public Activity getActivity()
	{
		return _activity;
	}

	/**
	 * Built on first use: from the stored state when there is one (the restored authorizer keeps
	 * the flow it was signed in with), else by the stored credentials, else by the code grant page.
	 */
	public synchronized IHttpAuthorizer getAuthorizer()
	{
		if (_authorizer == null)
		{
			try
			{
				String base = COLServicesURL.getInstance().getGlobalAuthURI();
				byte[] state = G2MSharedPreferences.getAuthPersistentState();
				final String email = G2MSharedPreferences.getOrganizerEmail();
				final String password = G2MSharedPreferences.getOrganizerPassword();
				if (state == null && !email.equals("") && !password.equals(""))
				{
					_authorizer = new OAuthPasswordAuthorizerBuilder()
							.setCredentialsSource(new IHttpCredentialsSource() {
								@Override
								public void requestCredentials(String[] scopes, IHttpCredentialsConsumer consumer)
								{
									consumer.handleCredentials(email, password);
								}
							})
							.setTokenUri(base + TOKEN_PATH)
							.setRevokeUri(base + REVOKE_PATH)
							.setClientId(CLIENT_ID)
							.setScope(SCOPE)
							.setTokenAgentFactory(new TokenAgentFactory())
							.setOffThreadExecutor(OFF_THREAD)
							.setCallbackExecutor(OFF_THREAD)
							.build();
				}
				else
				{
					_authorizer = new OAuthCodeGrantAuthorizerBuilder()
							.setCodeGrantSource(new WebViewCodeGrantSource(this))
							.setGrantUri(base + GRANT_PATH)
							.setRedirectUri(base + REDIRECT_PATH)
							.setTokenUri(base + TOKEN_PATH)
							.setRevokeUri(base + REVOKE_PATH)
							.setClientId(CLIENT_ID)
							.setScope(SCOPE)
							.setTokenAgentFactory(new TokenAgentFactory())
							.setOffThreadExecutor(OFF_THREAD)
							.setCallbackExecutor(OFF_THREAD)
							.setPersistentState(state)
							.build();
				}
			}
			catch (Exception e)
			{
				Log.error("AuthHelper: cannot build the authorizer", e);
			}
		}
		return _authorizer;
	}

	/** Forgets the sign-in page's session, so that the next sign-in asks again. */
	public void clearCookies()
	{
		CookieManager.getInstance().removeAllCookies(null);
	}

	/** The user left the sign-in page. */
	void cancelSignIn()
	{
		IViewHostConsumer consumer = _pendingViewHostConsumer;
		_pendingViewHostConsumer = null;
		if (consumer != null)
		{
			consumer.viewHostCanceled();
		}
	}

	/**
	 * Hosts the sign-in page over this activity's content until the grant source releases it.
	 */
	@Override
	public void requestViewHost(final IViewHostConsumer consumer)
	{
		_pendingViewHostConsumer = consumer;
		_activity.runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				if (_activity.isFinishing())
				{
					cancelSignIn();
					return;
				}
				final FrameLayout frame = new FrameLayout(_activity);
				_activity.addContentView(frame, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				consumer.acceptViewHost(new IViewHost() {
					@Override
					public Activity getActivity()
					{
						return _activity;
					}

					@Override
					public void setView(View view)
					{
						frame.removeAllViews();
						frame.addView(view, new FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
					}

					@Override
					public void release()
					{
						_pendingViewHostConsumer = null;
						_activity.runOnUiThread(new Runnable() {
							@Override
							public void run()
							{
								ViewGroup parent = (ViewGroup) frame.getParent();
								if (parent != null)
								{
									parent.removeView(frame);
								}
							}
						});
					}
				});
			}
		});
	}
}
