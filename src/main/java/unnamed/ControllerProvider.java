/*
 * Guice Provider that hands out one MeetingSessionController per process, held in a static field.
 * The controller is created lazily under the class lock and member-injected with this provider's
 * injector on first use.
 */
package unnamed;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Provider;

public class ControllerProvider implements Provider
{
	private static MeetingFlow controllerInstance;
	@Inject
	private Injector injector;

	public synchronized MeetingFlow getController()
	{
		synchronized (ControllerProvider.class)
		{
			if (controllerInstance == null)
			{
				controllerInstance = new MeetingSessionController();
				// to satisfy fields marked for injection
				injector.injectMembers(controllerInstance);
			}
			return controllerInstance;
		}
	}

	public Object get()
	{
		return getController();
	}
}
