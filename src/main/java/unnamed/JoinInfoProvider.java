/*
 * Guice Provider that hands out one JoinInfoImpl per process, held in a static field. The instance
 * is created lazily under the class lock and member-injected with this provider's injector on
 * first use.
 */
package unnamed;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Provider;

public class JoinInfoProvider implements Provider
{
	private static MeetingStatus joinInfoInstance;
	@Inject
	private Injector injector;


	public synchronized MeetingStatus getJoinInfo()
	{
		synchronized (JoinInfoProvider.class)
		{
			if (joinInfoInstance == null)
			{
				joinInfoInstance = new JoinInfoImpl();
				// to satisfy fields marked for injection
				injector.injectMembers(joinInfoInstance);
			}
			return joinInfoInstance;
		}
	}


	@Override
	public Object get() {
		return getJoinInfo();
	}
}
