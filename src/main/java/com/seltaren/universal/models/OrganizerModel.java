/*
 * Holds the organizer's sign-in state, meeting list and account settings, and passes changes on to
 * registered listeners. Sign-in is checked by getG2MAccountStatus. If the account has meetings
 * enabled, AccountStatusListener saves the authorizer's state, tells the login listeners, stores
 * the account options and, unless the native endpoint is disabled, refreshes settings and meetings
 * through MeetingService. Each response lands in an inner listener class that writes a shared
 * field and notifies the matching ListenersManager. setAuthHelper must run before any call that
 * uses _authorizer; logout and the no-meetings path revoke the token and drop the helper again.
 * getAuthHeader blocks its caller until the authorizer returns a token or fails.
 */
package com.seltaren.universal.models;

import android.widget.Toast;

import com.pelvaro.auth.client.AuthorizationFailureException;
import com.pelvaro.auth.client.IHttpAuthorizer;
import com.pelvaro.auth.client.IHttpTokenAgent;
import com.pelvaro.auth.client.IHttpTokenConsumer;
import com.pelvaro.auth.client.IRevokeTokenCallback;
import com.pelvaro.auth.client.RequestNotInitializedException;
import com.pelvaro.gotomeeting.auth.AuthHelper;
import com.seltaren.android.gotomeeting.R;
import com.seltaren.universal.helpers.NativeEPBuildMapping;
import com.seltaren.universal.helpers.preferences.G2MSharedPreferences;
import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.networking.rest.meeting.IOrganizerSettingsInfo;
import com.seltaren.universal.networking.rest.meeting.OrganizerOptionsInfo;
import com.seltaren.universal.networking.rest.meeting.api.IOrganizerOptionsInfo;
import com.seltaren.universal.networking.transport.HttpRequest;
import com.seltaren.universal.services.IServiceResponseListener;
import com.seltaren.universal.services.MeetingService;
import com.seltaren.universal.ui.helpers.MyMeetingsItem;
import com.seltaren.universal.util.ListenersManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OrganizerModel implements IOrganizerModel {

	/**
	 * Null until the first successful meetings response; logoutOrganizer replaces it with an empty
	 * list. getMeetingInSession iterates it, so it must be non-null by then.
	 */
	private List<MyMeetingsItem> _myMeetings;
	/**
	 * Set from a successful organizer-settings response and reset to null on logout, so
	 * getOrganizerSettingsInfo can return null.
	 */
	private IOrganizerSettingsInfo _organizerSettingsInfo;
	private boolean _isLoggingIn = false;
	/**
	 * Set by setAuthHelper and cleared only by logoutOrganizer; while true, isLoggedIn stays true
	 * even without a stored auth state.
	 */
	private boolean hasCredentials = false;
	/**
	 * Filled in place from the account-status response and never reassigned, so
	 * getOrganizerOptionsInfo always returns this one instance.
	 */
	private IOrganizerOptionsInfo _organizerOptionsInfo = new OrganizerOptionsInfo();

	private final ListenersManager<IAuthenticationListener> _authListenersManager = new ListenersManager<IAuthenticationListener>();
	private final ListenersManager<IAuthenticationFailedListener> _authFailedListenersManager = new ListenersManager<IAuthenticationFailedListener>();
	private final ListenersManager<IMyMeetingsListener> _meetingsListenersManager = new ListenersManager<IMyMeetingsListener>();
	private final ListenersManager<IShowLimitationMessageListener> _showLimitationMessageListeners = new ListenersManager<IShowLimitationMessageListener>();
	private final ListenersManager<IStartAndEndMeetingListener> _startAndEndMeetingListenersManager = new ListenersManager<IStartAndEndMeetingListener>();
	private final ListenersManager<IOrganizerLoginListener> _organizerLoginListenersManager = new ListenersManager<IOrganizerLoginListener>();
	private final ListenersManager<IScheduleMeetingListener> _scheduleMeetingListenersManager = new ListenersManager<IScheduleMeetingListener>();

	/**
	 * Taken from the AuthHelper in setAuthHelper and nulled with it. getAuthHeader returns ""
	 * while it is null; isPersistentStateChanged and setPersistentState need it set.
	 */
	private IHttpAuthorizer _authorizer = null;
	private String _authHeader = "";
	/**
	 * Monitor that getAuthHeader waits on and that each token-consumer callback notifies after
	 * setting its done flag.
	 */
	private Object _authHeaderLock = new Object();
	private AuthHelper _authHelper = null;

	@Override
	public void registerListener(IAuthenticationListener listener) {
		_authListenersManager.registerListener(listener);
	}

	@Override
	public void registerListener(IAuthenticationFailedListener listener) {
		_authFailedListenersManager.registerListener(listener);
	}

	@Override
	public void unregisterListener(IAuthenticationListener listener) {
		_authListenersManager.unregisterListener(listener);
	}

	@Override
	public void unregisterListener(IAuthenticationFailedListener listener) {
		_authFailedListenersManager.unregisterListener(listener);
	}

	@Override
	public boolean isLoggedIn() {
		// True if credentials were moved out of preferences by setAuthHelper, or if a stored auth
		// state exists. logoutOrganizer sets hasCredentials back to false.
		return hasCredentials || getPersistentState() != null;
	}

	@Override
	public boolean isLoggingIn() {
		return _isLoggingIn;
	}

	/*
	 * ********************************************************************************
	 * *
	 * IScheduleMeetingListener
	 * *
	 * ********************************************************************************
	 */
	@Override
	public void registerListener(IScheduleMeetingListener listener) {
		_scheduleMeetingListenersManager.registerListener(listener);
	}

	@Override
	public void unregisterListener(IScheduleMeetingListener listener) {
		_scheduleMeetingListenersManager.unregisterListener(listener);
	}

	@Override
	public void showScheduleMeeting() {
		for (IScheduleMeetingListener listener : _scheduleMeetingListenersManager) {
			if (listener != null) {
				listener.showScheduleMeeting();
			}
		}
	}

	@Override
	public void showEditMeeting(MyMeetingsItem myMeetingsItem) {
		for (IScheduleMeetingListener listener : _scheduleMeetingListenersManager) {
			if (listener != null) {
				listener.showEditMeeting(myMeetingsItem);
			}
		}
	}

	@Override
	public void closeScheduleMeeting() {
		for (IScheduleMeetingListener listener : _scheduleMeetingListenersManager) {
			if (listener != null) {
				listener.closeScheduleMeeting();
			}
		}
	}

	/*
	 * ********************************************************************************
	 * *
	 * IOrganizerLoginListener
	 * *
	 * ********************************************************************************
	 */

	@Override
	public void registerListener(IOrganizerLoginListener listener) {
		_organizerLoginListenersManager.registerListener(listener);
	}

	@Override
	public void unregisterListener(IOrganizerLoginListener listener) {
		_organizerLoginListenersManager.unregisterListener(listener);
	}

	/*
	 * ********************************************************************************
	 * *
	 * IShowLimitationMessageListener
	 * *
	 * ********************************************************************************
	 */
	@Override
	public void registerListener(
			IOrganizerModel.IShowLimitationMessageListener listener) {
		_showLimitationMessageListeners.registerListener(listener);

	}

	@Override
	public void unregisterListener(
			IOrganizerModel.IShowLimitationMessageListener listener) {
		_showLimitationMessageListeners.unregisterListener(listener);
	}

	@Override
	public IOrganizerSettingsInfo getOrganizerSettingsInfo() {
		return _organizerSettingsInfo;
	}

	@Override
	public IOrganizerOptionsInfo getOrganizerOptionsInfo() {
		return _organizerOptionsInfo;
	}

	/**
	 * Reached from refreshAccount when the options disable the native endpoint; listeners get this
	 * message instead of a meetings refresh.
	 */
	private void onShowWebOnlyLimitationMessage() {
		synchronized (_meetingsListenersManager) {
			for (IShowLimitationMessageListener listener : _showLimitationMessageListeners) {
				if (listener != null) {
					listener.onShowWebOnlyLimitationMessage();
				}
			}
		}
	}

	@Override
	public IHttpAuthorizer getAuthorizer() {
		return _authorizer;
	}

	@Override
	public String getAuthHeader() {
		// Reset first so that a failure, or a missing authorizer, yields "" rather than a header
		// left from an earlier call.
		_authHeader = "";
		// A one-element array gives the anonymous consumer a flag it can change while the
		// reference stays effectively final; it is read and written only under _authHeaderLock.
		final boolean[] done = new boolean[1];

		if (_authorizer != null) {

			_authorizer.requestTokenAgent(new IHttpTokenConsumer() {

				@Override
				public void acceptTokenAgent(IHttpTokenAgent tokenAgent) {
					Log.debug("IHttpTokenConsumer.acceptTokenAgent");
					try {
						// Saves the authorizer's current state before the header is read, so the
						// stored state matches the token being handed out.
						setPersistentState();
						_authHeader = tokenAgent.getAuthorizationHeaderValue(
								HttpRequest.HttpMethod.GET.toString(),
								"https://fake.com/");
						// Keeps only the token text: "Bearer abc123" becomes "abc123".
						_authHeader = _authHeader.replace("Bearer", "").trim();
						synchronized (_authHeaderLock) {
							done[0] = true;
							// Every exit path sets done and notifies under the lock, so the
							// waiting caller is released on success, on
							// RequestNotInitializedException and on authorization failure.
							_authHeaderLock.notify();
						}
					} catch (RequestNotInitializedException ex) {
						Log.error("Failed to get authHeader", ex);
						showGenericErrorMessage();
						synchronized (_authHeaderLock) {
							done[0] = true;
							_authHeaderLock.notify();
						}
					}
				}

				@Override
				public void authorizationFailed(Exception ex) {
					Log.error(
							"IHttpTokenConsumer.authorizationFailed from getAuthHeader",
							ex);
					showGenericErrorMessage();
					if (ex instanceof AuthorizationFailureException) {
						// Only AuthorizationFailureException logs the organizer out; any other
						// failure shows the error toast and returns "".
						logoutOrganizer();
					}
					_authHeader = "";
					synchronized (_authHeaderLock) {
						done[0] = true;
						_authHeaderLock.notify();
					}
				}
			});

			// If the consumer already ran on this thread, the header is filled and no wait is
			// needed. Otherwise the loop waits until done is set. Checking done under the lock
			// means a notify that came before the wait is not lost, and a spurious wakeup just
			// loops again.
			if (_authHeader == null || _authHeader == "") {
				try {
					synchronized (_authHeaderLock) {
						while (!done[0]) {
							_authHeaderLock.wait();
						}
					}
				} catch (InterruptedException e) {
					// On interrupt the wait ends and whatever _authHeader holds at that moment,
					// often "", is returned.
					Log.error("Wait for auth header interrupted", e);
				}
			}
		}

		return _authHeader;
	}

	@Override
	public byte[] getPersistentState() {
		return G2MSharedPreferences.getAuthPersistentState();
	}

	@Override
	public boolean isPersistentStateChanged() {
		// Arrays.equals compares contents and treats two nulls as equal, so this is true only when
		// the stored bytes differ from the authorizer's current bytes.
		return !Arrays.equals(G2MSharedPreferences.getAuthPersistentState(),
				_authorizer.getPersistentState());
	}

	@Override
	public void setPersistentState() {
		// Overwrites the stored state with the authorizer's current state.
		G2MSharedPreferences.setAuthPersistentState(_authorizer
				.getPersistentState());
	}

	@Override
	public void setAuthHelper(AuthHelper authHelper) {
		_authHelper = authHelper;
		if (_authHelper != null) {
			// hasCredentials is set only when both the email and the password are non-empty. Both
			// are then blanked, so getEmail returns "" afterwards, while the flag keeps isLoggedIn
			// true.
			_authorizer = _authHelper.getAuthorizer();
			// Removes userEmail and Password stored in the shared preference
			if (!G2MSharedPreferences.getOrganizerEmail().equals("")
					&& !G2MSharedPreferences.getOrganizerPassword().equals("")) {
				hasCredentials = true;
				G2MSharedPreferences.setOrganizerEmail("");
				G2MSharedPreferences.setOrganizerPassword("");
			}

		} else {
			// Passing null drops the authorizer but leaves hasCredentials and the stored auth
			// state as they were.
			_authorizer = null;
		}
	}

	@Override
	public void refreshMyMeetingsList() {

		// When not logged in, the failure is reported from a new thread, so the meetings listeners
		// are not called from inside this method.
		if (!isLoggedIn()) {
			Thread myMeetingThread = new Thread(new Runnable() {
				@Override
				public void run() {
					onUpdatedFailed();
				}
			});

			myMeetingThread.start();

		} else {

			// Two independent requests: the settings response is only stored, while the meetings
			// response reaches the listeners through MyMeetingsListener.
			MeetingService.getInstance().getOrganizerSettings(
					new GetOrganizerSettingsResponseListener());
			MeetingService.getInstance().getMeetings(new MyMeetingsListener());

		}
	}

	@Override
	public List<MyMeetingsItem> getListOfMeetings() {
		return _myMeetings;
	}

	@Override
	public MyMeetingsItem getMeetingInSession() {
		// Returns the first item whose meeting is in session, or null if none is.
		for (MyMeetingsItem meetingItem : _myMeetings) {
			if (meetingItem.getMeetingInfo().isInSession()) {
				return meetingItem;
			}
		}

		return null;
	}

	@Override
	public String getEmail() {
		return G2MSharedPreferences.getOrganizerEmail();
	}

	private void onLoginSuccessfull() {

	}

	private void onMeetingUpdateSuccess(List<MyMeetingsItem> myMeetings) {
		// Stored before the listeners are notified, so a listener that calls getListOfMeetings
		// sees the new list.
		_myMeetings = myMeetings;
		synchronized (_meetingsListenersManager) {
			for (IMyMeetingsListener listener : _meetingsListenersManager) {
				if (listener != null) {
					listener.onMyMeetingsUpdated();
				}
			}
		}
	}

	private void onUpdatedFailed() {
		synchronized (_meetingsListenersManager) {
			for (IMyMeetingsListener listener : _meetingsListenersManager) {
				if (listener != null) {
					listener.onMyMeetingsUpdateFailed();
				}
			}
		}
	}

	/*
	 * ********************************************************************************
	 * *
	 * IMyMeetingsListener
	 * *
	 * ********************************************************************************
	 */
	@Override
	public void registerListener(IMyMeetingsListener listener) {
		_meetingsListenersManager.registerListener(listener);
	}

	@Override
	public void unregisterListener(IMyMeetingsListener listener) {
		_meetingsListenersManager.unregisterListener(listener);
	}

	/*
	 * ********************************************************************************
	 * *
	 * IStartAndEndMeetingListener
	 * *
	 * ********************************************************************************
	 */

	@Override
	public void registerListener(IStartAndEndMeetingListener listener) {
		_startAndEndMeetingListenersManager.registerListener(listener);
	}

	@Override
	public void unregisterListener(IStartAndEndMeetingListener listener) {
		_startAndEndMeetingListenersManager.unregisterListener(listener);
	}

	@Override
	public void onStartMeetingUpdated(int result) {
		// The result code is passed through unchanged, just as onEndMeetingUpdated does.
		updateStartMeetingListeners(result);
	}

	@Override
	public void onEndMeetingUpdated(int result) {
		synchronized (_startAndEndMeetingListenersManager) {
			for (IStartAndEndMeetingListener listener : _startAndEndMeetingListenersManager) {
				if (listener != null) {
					listener.onEndMeetingUpdated(result);
				}
			}
		}
	}

	private void updateStartMeetingListeners(int result) {
		synchronized (_startAndEndMeetingListenersManager) {
			for (IStartAndEndMeetingListener listener : _startAndEndMeetingListenersManager) {
				if (listener != null) {
					listener.onStartMeetingUpdated(result);
				}
			}
		}

	}

	private class AccountStatusListener implements IServiceResponseListener {

		@Override
		public void processResponse(int responseCode, Object response) {
			switch (responseCode) {
			case 0: { // authorization failed
				Log.debug("View My Meetings: AUTHORIZATION_FAILED");
				// An authorization failure takes the same path as an account without meeting
				// access, which revokes the token and tells the failed-login listeners.
				onLoginValidAccountWithoutG2M();
				break;
			}
			case 2: { // unrecoverable error
				Log.debug("View My Meetings: UNRECOVERABLE_ERROR");
				// The meetings cannot be refreshed, so the My Meetings listeners are told it failed.
				onUpdatedFailed();
				break;
			}
			case 1: { // request succeeded
				// If the flag is missing, this stays false and the account is treated as having no
				// meeting access.
				boolean isMeetingEnabled = false;
				try {
					isMeetingEnabled = ((JSONObject) response)
							.getBoolean("meetingEnabled");
				} catch (JSONException e) {
					Log.warn("meetingEnabled flag not found in getAccountStatus response");
				}
				if (isMeetingEnabled) {
					// Order matters: the options must be set before refreshAccount, which reads
					// isNativeEndpointDisabled from them.
					setPersistentState();
					notifyOrganizerLoginSuccessfull();
					_organizerOptionsInfo.set((JSONObject) response);
					refreshAccount();
				} else {
					onLoginValidAccountWithoutG2M();
				}
				break;
			}
			default: {
				Log.debug("View My Meetings: Unexpected Response Code");
				break;
			}
			}
		}
	}

	/**
	 * Refreshes data if account is allowed for native EP
	 */
	private void refreshAccount() {
		// Here refreshMyMeetingsList checks isLoggedIn; it passes because setPersistentState just
		// stored a state, unless the authorizer's state was null.
		if (_organizerOptionsInfo.isNativeEndpointDisabled()) {
			onShowWebOnlyLimitationMessage();
		} else {
			refreshMyMeetingsList();
		}
	}

	private class GetOrganizerSettingsResponseListener implements
			IServiceResponseListener {

		@Override
		public void processResponse(int responseCode, Object response) {
			switch (responseCode) {
			case 1: { // request succeeded
				if (response != null) {
					// The settings are stored first, then their native EP version is handed to the
					// NativeEPBuildMapping singleton.
					_organizerSettingsInfo = (IOrganizerSettingsInfo) response;
					NativeEPBuildMapping
							.getInstance()
							.setOrganizerBuildMapping(
									_organizerSettingsInfo
											.getNativeEPVersion());
					break;
				}
				// a missing response is reported as a failure
			}
			default: {
				// Failures are only logged. No listener is told, and _organizerSettingsInfo keeps
				// its previous value.
				Log.error(
						"GetOrganizerSettings call failed with code: "
								+ responseCode, new Exception());
				break;
			}
			}
		}
	}

	private class MyMeetingsListener implements IServiceResponseListener {
		@Override
		public void processResponse(int responseCode, Object response) {
			switch (responseCode) {
			case 0: { // authorization failed
				Log.debug("View My Meetings: AUTHORIZATION_FAILED");
				onUpdatedFailed();
				break;
			}
			case 2: { // unrecoverable error
				onUpdatedFailed();
				Log.debug("View My Meetings: UNRECOVERABLE_ERROR");
				break;
			}
			case 1: { // request succeeded
				// A null success response is only logged, so the listeners receive neither
				// callback.
				if (response != null) {
					List<MyMeetingsItem> myMeetings = (List<MyMeetingsItem>) response;
					onMeetingUpdateSuccess(myMeetings);
				} else {
					Log.debug("View My Meetings: Unexpected Response Object");
				}
				break;
			}
			default: {
				// Any response code other than 0, 1 or 2 also counts as a failed update.
				onUpdatedFailed();
				Log.debug("View My Meetings: Unexpected Response Code");
				break;
			}
			}
		}
	}

	@Override
	public void getG2MAccountStatus() {
		// Starts the login check; the whole success or failure flow continues in
		// AccountStatusListener.
		MeetingService.getInstance().getAccountStatus(
				new AccountStatusListener());
	}

	@Override
	public void notifyOrganizerLoginSuccessfull() {
		synchronized (_authListenersManager) {
			for (IAuthenticationListener listener : _authListenersManager) {
				if (listener != null) {
					listener.onOrganizerLoggedIn();
				}
			}
		}
	}

	@Override
	public void onLoginValidAccountWithoutG2M() {
		// The token is revoked before setAuthHelper(null), because that call nulls _authorizer.
		// With no helper set, only the failure listeners run. The stored auth state is not cleared
		// here, unlike in logoutOrganizer.
		if (_authHelper != null) {
			_authHelper.clearCookies();

			_authorizer.revoke(new RevokeTokenCallback());
			setAuthHelper(null);
		}

		for (IAuthenticationFailedListener listener : _authFailedListenersManager) {
			if (listener != null) {
				listener.onLoginValidAccountWithoutG2M();
			}
		}
	}

	@Override
	public synchronized void logoutOrganizer() {
		// Clearing the stored auth state and hasCredentials makes isLoggedIn false.
		_organizerSettingsInfo = null;
		// Clearing the stored state and hasCredentials together is what makes isLoggedIn return
		// false.
		G2MSharedPreferences.setAuthPersistentState(null);
		hasCredentials = false;
		_myMeetings = new ArrayList<MyMeetingsItem>();

		InSessionModel.getInSessionModel().setIsFirstOrganizer(false);

		_authHelper.clearCookies();

		// As in onLoginValidAccountWithoutG2M, revoking must come before setAuthHelper(null)
		// clears _authorizer.
		_authorizer.revoke(new RevokeTokenCallback());
		setAuthHelper(null);

		synchronized (_authListenersManager) {
			for (IAuthenticationListener listener : _authListenersManager) {
				if (listener != null) {
					// Listeners are told only after all state is cleared, so isLoggedIn already
					// returns false inside onOrganizerLoggedOut.
					listener.onOrganizerLoggedOut();
				}
			}
		}
	}

	/**
	 * The revoke result is only logged; neither caller waits for it or acts on its outcome.
	 */
	class RevokeTokenCallback implements IRevokeTokenCallback {

		@Override
		public synchronized void onFailure(Exception e) {
			Log.error("Authorizer revoke call failed- ", e);
		}

		@Override
		public synchronized void onSuccess() {

			Log.debug("Authorizer revoke success");
		}
	}

	private void showGenericErrorMessage() {
		// A local copy keeps the Runnable tied to the helper seen now, even if setAuthHelper(null)
		// runs before the Runnable does. Nothing is shown when no helper is set.
		final AuthHelper authHelper = _authHelper;
		if (authHelper != null) {
			// Posted to the activity's UI thread because Android toasts must be shown there, and
			// this method is called from token callbacks.
			authHelper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(
							authHelper.getActivity(),
							authHelper
									.getActivity()
									.getString(
											R.string.Dialout_Failure_Message_Unavailable),
							Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
}
