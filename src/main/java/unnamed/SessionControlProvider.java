package unnamed;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Provider;

public class SessionControlProvider implements Provider {

    private static SessionControl session;

    @Inject
    private Injector injector;

    /**
     * The field is static, so every provider instance hands out the same ConferenceSession,
     * created and injected on the first call.
     */
    public synchronized SessionControl getSession() {
        synchronized (SessionControlProvider.class) {
            if (session == null) {
                session = new ConferenceSession();

                // Provide the Conference Session with references to all the fields that may
                // have @Inject annotations.
                injector.injectMembers(session);
            }

            return session;
        }
    }

    @Override
    public Object get() {
        return getSession();
    }

}
