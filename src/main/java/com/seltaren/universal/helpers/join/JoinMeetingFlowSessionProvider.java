/*
 * Supplies a single JoinMeetingFlowSession shared by all provider instances. It is created lazily
 * under the class lock and member-injected by the Guice injector before it is returned.
 */
package com.seltaren.universal.helpers.join;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Provider;

public class JoinMeetingFlowSessionProvider implements Provider<IJoinMeetingFlowSession>
{
	private static IJoinMeetingFlowSession _instance;

	@Inject
	private Injector _injector;

	@Override
	public IJoinMeetingFlowSession get()
	{
		synchronized (JoinMeetingFlowSessionProvider.class)
		{
			if (_instance == null)
			{
				_instance = new JoinMeetingFlowSession();
				_injector.injectMembers(_instance);
			}

			return _instance;
		}

	}
}
