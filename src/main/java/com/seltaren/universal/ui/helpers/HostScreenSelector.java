/*
 * Chooses which fragment the host screen shows: login, the organizer's meetings, or scheduling and
 * editing a meeting. Login and logout events from the organizer model and the show or close calls
 * each set _currentHostFragment and post hostScreenChanged to the registered listener, which then
 * reads the fragment through getFragment.
 */
package com.seltaren.universal.ui.helpers;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

import com.seltaren.universal.models.IOrganizerModel;
import com.seltaren.universal.ui.fragments.LoginFragment;
import com.seltaren.universal.ui.fragments.MyMeetingsFragment;
import com.seltaren.universal.ui.fragments.ScheduleMeetingFragment;
import com.google.inject.Inject;

import roboguice.inject.ContextSingleton;

@ContextSingleton
public class HostScreenSelector implements IHostScreenSelector,IOrganizerModel.IAuthenticationListener, IOrganizerModel.IScheduleMeetingListener {
	@Inject private ScheduleMeetingFragment _scheduleMeetingFragment;
	/**
	 * Static and read in the constructor, so it must already be injected when an instance is
	 * created.
	 */
	@Inject private static IOrganizerModel _organizerModel;
	@Inject private LoginFragment _loginFragment; 
	@Inject private MyMeetingsFragment _myMeetingsFragment;
	@Inject private Context _context;
	private HostScreenListener _listener;
	private Fragment _currentHostFragment;
	private enum HostScreen { LOGIN, MYMEETINGS, SCHEDULE }

	public HostScreenSelector() {
		super();
		_organizerModel.registerListener((IOrganizerModel.IAuthenticationListener) this);
		_organizerModel.registerListener((IOrganizerModel.IScheduleMeetingListener) this);
	}

	private HostScreen loginOrMyMeetingsFragment() {
		// MYMEETINGS when the organizer is logged in, otherwise LOGIN; used for the first fragment
		// and when scheduling closes.
		return _organizerModel.isLoggedIn() ? HostScreen.MYMEETINGS : HostScreen.LOGIN;
	}

	/**
	 * Posts the callback to the UI thread, which requires _context to be an Activity. On the UI
	 * thread the callback runs at once and takes other locks (the pager's fragments unregister
	 * from the model), so it runs outside this object's lock.
	 */
	private void notifyListener() {
		final HostScreenListener listener;
		synchronized (this) {
			listener = _listener;
		}
		if(listener != null) {
			((Activity)_context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					listener.hostScreenChanged();
				}
			});
		}
	}

	private void setFragment(HostScreen hostScreen) {
		// Every call ends in notifyListener, so the listener hears of each switch, even to the
		// fragment already shown.
		switch(hostScreen) {
			case LOGIN:
				_currentHostFragment = _loginFragment;
				break;
			case MYMEETINGS:
				_currentHostFragment = _myMeetingsFragment;
				break;
			case SCHEDULE:
				_currentHostFragment = _scheduleMeetingFragment;
				break;
			default:
				break;
		}
		notifyListener();
	}

	@Override
	public void closeScheduleMeeting() {
		setFragment(loginOrMyMeetingsFragment());
	}

	@Override
	public Fragment getFragment() {
		if(_currentHostFragment == null) {
			// Picks login or meetings lazily when no event has chosen a fragment yet.
			_currentHostFragment = loginOrMyMeetingsFragment() == HostScreen.LOGIN ? _loginFragment : _myMeetingsFragment;
		}
		return _currentHostFragment;
	}

	@Override
	public void onOrganizerLoggedIn() {
		setFragment(HostScreen.MYMEETINGS);
	}

	@Override
	public void onOrganizerLoggedOut() {
		setFragment(HostScreen.LOGIN);
	}

	@Override
	public synchronized void registerListener(HostScreenListener listener) {
		// Only one listener is kept; registering replaces the previous one.
		_listener = listener;
	}

	@Override
	public void showEditMeeting(MyMeetingsItem meeting) {
		_scheduleMeetingFragment.edit(meeting);
		setFragment(HostScreen.SCHEDULE);
	}

	@Override
	public void showScheduleMeeting() {
		// Passes null where showEditMeeting passes a meeting, then shows the same schedule
		// fragment.
		_scheduleMeetingFragment.edit(null);
		setFragment(HostScreen.SCHEDULE);
	}

	@Override
	public synchronized void unregisterListener() {
		_listener = null;
	}
}
