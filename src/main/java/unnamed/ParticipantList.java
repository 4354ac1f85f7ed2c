/*
 * Contract for a participant list of Role entries plus a chat message list. Callers read both
 * lists, find a participant's index by id, register listeners for messages, roster changes and
 * presence, start tracking and clear stored data.
 */
package unnamed;

import java.util.ArrayList;

public interface ParticipantList {

    public interface MessageListener {
        void onMessage(ChatMessage t);
    }

    public interface ParticipantsListener {
        void onParticipantChanged(Role role);

        void onParticipantsChanged(ArrayList<Role> arrayList);
    }

    public interface PresenceListener {
        void onPresence(boolean state);
    }

    int indexOfParticipant(int pid);

    void addMessageListener(MessageListener listener);

    void addParticipantsListener(ParticipantsListener listener);

    void addPresenceListener(PresenceListener listener);

    void addMessage(ChatMessage t);

    void start();

    void removeMessageListener(MessageListener listener);

    void removeParticipantsListener(ParticipantsListener listener);

    void removePresenceListener(PresenceListener listener);

    void appendMessage(ChatMessage t);

    ArrayList<ChatMessage> getMessages();

    ArrayList<Role> getParticipants();

    /**
     * ParticipantListModel returns the audio controller's local id here, not a list size.
     */
    int getParticipantCount();

    boolean isInAudio();

    void clear();
}
