/*
 * Declares a chat source that is started and stopped, keeps a list of SessionInfo sessions that
 * can be added to, maps a string to a display name, reports whether it is enabled, and notifies
 * listeners of enable changes and newly added sessions.
 */
package unnamed;

import java.util.ArrayList;

public interface ChatSource {

    public interface ChatListener {
        void onEnabledChanged(boolean enabled);
    }

    public interface ChatMessageListener {
        void onSessionAdded(SessionInfo sessionInfo);
    }

    String getDisplayName(String str);

    ArrayList<SessionInfo> getSessions();

    void addListener(ChatListener chatListener);

    void addMessageListener(ChatMessageListener chatMessageListener);

    void addSession(SessionInfo sessionInfo);

    void start();

    void removeListener(ChatListener chatListener);

    void removeMessageListener(ChatMessageListener chatMessageListener);

    boolean isEnabled();

    void stop();
}
