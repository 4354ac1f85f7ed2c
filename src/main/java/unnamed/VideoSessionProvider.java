package unnamed;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Provider;

public class VideoSessionProvider implements Provider {

    private static VideoSession session;

    @Inject
    private Injector injector;

    /**
     * The field is static, so every provider instance hands out the same VideoSessionModel,
     * created and injected on the first call.
     */
    public synchronized VideoSession getSession() {
        synchronized (VideoSessionProvider.class) {
            if (session == null) {
                session = new VideoSessionModel();

                // Provide the video session with references to all the fields that may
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
