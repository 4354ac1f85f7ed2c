/*
 * Hands out one JoinMeetingFlowController shared by every provider instance. It is created on the
 * first get() under the class lock and then given its @Inject fields by this provider's Guice
 * injector.
 */
package com.seltaren.universal.helpers.join;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Provider;

public class JoinMeetingFlowControllerProvider implements Provider<IJoinMeetingFlowController>
{
	private static IJoinMeetingFlowController _instance;

	@Inject
	private Injector _injector;

	@Override
	public synchronized IJoinMeetingFlowController get()
	{
		synchronized (JoinMeetingFlowControllerProvider.class)
		{
			if (_instance == null)
			{
				_instance = new JoinMeetingFlowController();
				_injector.injectMembers(_instance);
			}

			return _instance;
		}

	}
}
