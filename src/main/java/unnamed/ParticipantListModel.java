/*
 * Singleton that keeps a sorted list of Role entries, built from a RosterSource and an
 * AudioController, together with a list of chat messages. start subscribes to both sources and
 * builds the list. After that, audio, presence and per-entry updates rebuild it fully through
 * refreshParticipants, while join and leave events change single entries. Which rebuild runs
 * depends on whether the local id is an organizer or the controller reports muted. Each change
 * reaches ParticipantsListener instances as the whole list, presence goes to PresenceListener
 * instances, and added messages go to MessageListener instances.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class ParticipantListModel implements AudioController.AudioEventListener, AudioController.AudioStateListener, ParticipantList, RosterSource.RosterListener, RosterSource.RosterEntryListener {
    private static ParticipantList instance = null;

    /**
     * Participant and presence notifications lock their list while iterating; message
     * notifications iterate without locking.
     */
    private final ListenerList<MessageListener> messageListeners = new ListenerList<>();
    private final ListenerList<PresenceListener> presenceListeners = new ListenerList<>();
    private final ListenerList<ParticipantsListener> participantsListeners = new ListenerList<>();

    /**
     * Both sources are other singletons fetched once when this instance is built.
     */
    private RosterSource sessionModel = ParticipantModel.getInstance();
    private AudioController audioController = AttendeeListModel.getInstance();
    private ArrayList<ChatMessage> messages = new ArrayList<>();
    /**
     * Re-sorted with ParticipantComparator after every add or remove. getParticipants and
     * listeners receive this same list object, so they see later changes.
     */
    private ArrayList<Role> participants = new ArrayList<>();
    private ParticipantComparator participantComparator = new ParticipantComparator();

    private ParticipantListModel() {
    }

    public static synchronized ParticipantList getInstance() {
        if (instance == null) {
            instance = new ParticipantListModel();
        }
        return instance;
    }

    /**
     * Orders entries by Role.compareTo. equals returns false for every argument, itself included.
     */
    class ParticipantComparator implements Comparator {
        private ParticipantComparator() {
        }

        public int compareRoles(Role role, Role role2) {
            return role.compareTo(role2);
        }

        @Override
        public int compare(Object obj, Object obj2) {
            return compareRoles((Role) obj, (Role) obj2);
        }

        @Override
        public boolean equals(Object obj) {
            return false;
        }
    }

    /**
     * contains and indexOf use Role.equals, so an equal entry is replaced in place rather than
     * duplicated. The whole list is then re-sorted, so a rebuild of n entries sorts n times.
     */
    private void addOrUpdateParticipant(Role role) {
        if (this.participants.contains(role)) {
            this.participants.set(this.participants.indexOf(role), role);
        } else {
            this.participants.add(role);
        }
        Collections.sort(this.participants, this.participantComparator);
    }

    /**
     * Removing a role that is not present leaves the list unchanged; the list is re-sorted either
     * way.
     */
    private void removeParticipant(Role role) {
        this.participants.remove(role);
        Collections.sort(this.participants, this.participantComparator);
    }

    /**
     * Rebuilds from scratch and then sends the whole list to every non-null listener. The active
     * rebuild runs when the local id is an organizer or the controller is muted; otherwise the
     * fallback runs. Example: isOrganizer(myId) false and isMuted false select
     * rebuildFallbackList.
     */
    private void refreshParticipants() {
        this.participants.clear();
        if (this.sessionModel.isOrganizer(this.audioController.getMyId()) || this.audioController.isMuted()) {
            rebuildActiveList();
        } else {
            rebuildFallbackList();
        }
        synchronized (this.participantsListeners) {
            for (ParticipantsListener participantsListener : this.participantsListeners) {
                if (participantsListener != null) {
                    participantsListener.onParticipantsChanged(this.participants);
                }
            }
        }
    }

    /**
     * Starts with Role.EVERYONE, adds Role.PRESENTER when sessionModel.getCount() is nonzero, then
     * adds each participant that can use video, is not sharing, is eActive and can use the screen.
     * Organizers among those are collected, and Role.ORGANIZERS is added only when there are at
     * least two. Example: three qualifying participants with one organizer give no ORGANIZERS
     * entry.
     */
    private void rebuildActiveList() {
        this.participants.clear();
        addOrUpdateParticipant(Role.EVERYONE);
        if (this.sessionModel.getCount() != 0) {
            addOrUpdateParticipant(Role.PRESENTER);
        }
        ArrayList arrayList = new ArrayList();
        Iterator it = this.sessionModel.getParticipants().iterator();
        // The outer loop runs exactly once, because both branches after the inner loop return.
        while (true) {
            Participant participant;
            while (it.hasNext()) {
                participant = (Participant) it.next();
                if (participant.canUseVideo() && !participant.isSharing() && Participant.Presence.eActive.equals(participant.getPresence()) && participant.canUseScreen()) {
                    Role role = new Role(participant);
                    addOrUpdateParticipant(role);
                    if (Participant.Role.eOrganizer.equals(participant.getRole())) {
                        arrayList.add(role);
                    }
                }
            }
            if (arrayList.size() > 1) {
                addOrUpdateParticipant(Role.ORGANIZERS);
                return;
            }
            return;
        }
    }

    /**
     * Uses getAllParticipants and checks only video ability and not sharing, with no EVERYONE or
     * PRESENTER entries. Role.ORGANIZERS is added whenever more than one entry is present,
     * whatever the roles; two qualifying participants are enough.
     */
    private void rebuildFallbackList() {
        this.participants.clear();
        Iterator it = this.sessionModel.getAllParticipants().iterator();
        while (true) {
            Participant participant;
            while (it.hasNext()) {
                participant = (Participant) it.next();
                if (participant.canUseVideo() && !participant.isSharing()) {
                    addOrUpdateParticipant(new Role(participant));
                }
            }
            if (this.participants.size() > 1) {
                addOrUpdateParticipant(Role.ORGANIZERS);
                return;
            }
            return;
        }
    }

    /**
     * Linear scan that skips entries whose getId() is null and returns -1 when no id matches.
     * indexOf finds the same entry, since addOrUpdateParticipant keeps equal entries from
     * repeating.
     */
    @Override // unnamed.ParticipantList
    public int indexOfParticipant(int pid) {
        Iterator it = this.participants.iterator();
        while (it.hasNext()) {
            Role next = (Role) it.next();
            if (next.getId() != null && next.getId().getId() == pid) {
                return this.participants.indexOf(next);
            }
        }
        return -1;
    }

    /**
     * Ignores both arguments and rebuilds the whole list.
     */
    @Override // unnamed.AudioController.AudioEventListener
    public void onAudioStateChanged(int pid, boolean state) {
        refreshParticipants();
    }

    @Override // unnamed.ParticipantList
    public void addMessageListener(MessageListener listener) {
        this.messageListeners.add(listener);
    }

    @Override // unnamed.ParticipantList
    public void addParticipantsListener(ParticipantsListener listener) {
        this.participantsListeners.add(listener);
    }

    @Override // unnamed.ParticipantList
    public void addPresenceListener(PresenceListener listener) {
        this.presenceListeners.add(listener);
    }

    /**
     * Left empty; roster removals arrive through onParticipantChanged instead.
     */
    @Override // unnamed.AudioController.AudioEventListener
    public void onParticipantLeft(Participant participant) {
    }

    /**
     * A null participant throws IllegalArgumentException. Otherwise the whole list is rebuilt,
     * whichever participant changed.
     */
    @Override // unnamed.RosterSource.RosterEntryListener
    public void onParticipantUpdate(Participant updatingParticipant) {
        if (updatingParticipant == null) {
            throw new IllegalArgumentException("Update received on a null participant");
        }
        refreshParticipants();
    }

    /**
     * Adds the entry only when joined is true, the participant can use video and the screen, and
     * the controller is muted. Otherwise it removes the entry unless the participant's role is
     * eOrganizer, so an organizer that fails the add test stays listed. Group entries such as
     * ORGANIZERS are not adjusted here. Listeners are notified even when nothing changed, and a
     * null participant is ignored without notification.
     */
    @Override // unnamed.RosterSource.RosterListener
    public void onParticipantChanged(Participant updatingParticipant, boolean joined) {
        if (updatingParticipant != null) {
            Role role = new Role(updatingParticipant);
            if (joined && updatingParticipant.canUseVideo() && this.audioController.isMuted() && updatingParticipant.canUseScreen()) {
                addOrUpdateParticipant(role);
            } else if (!Participant.Role.eOrganizer.equals(updatingParticipant.getRole())) {
                removeParticipant(role);
            }
            synchronized (this.participantsListeners) {
                for (ParticipantsListener participantsListener : this.participantsListeners) {
                    if (participantsListener != null) {
                        participantsListener.onParticipantsChanged(this.participants);
                    }
                }
            }
        }
    }

    @Override // unnamed.AudioController.AudioStateListener
    public void onPresenceChanged(boolean z) {
        refreshParticipants();
    }

    /**
     * Registers this object as all four source listeners, then builds the list, which already
     * sends onParticipantsChanged. If the list is non-empty, its first entry is also sent through
     * onParticipantChanged, so existing listeners hear about the initial state twice.
     */
    @Override // unnamed.ParticipantList
    public void start() {
        this.sessionModel.addRosterEntryListener((RosterSource.RosterEntryListener) this);
        this.sessionModel.addRosterListener((RosterSource.RosterListener) this);
        this.audioController.addChangeListener((AudioController.AudioStateListener) this);
        this.audioController.addListener((AudioController.AudioEventListener) this);
        refreshParticipants();
        if (!this.participants.isEmpty()) {
            synchronized (this.participantsListeners) {
                for (ParticipantsListener participantsListener : this.participantsListeners) {
                    if (participantsListener != null) {
                        participantsListener.onParticipantChanged(this.participants.get(0));
                    }
                }
            }
        }
    }

    @Override // unnamed.ParticipantList
    public void removeMessageListener(MessageListener listener) {
        this.messageListeners.removeListener(listener);
    }

    @Override // unnamed.ParticipantList
    public void removeParticipantsListener(ParticipantsListener listener) {
        this.participantsListeners.removeListener(listener);
    }

    @Override // unnamed.ParticipantList
    public void removePresenceListener(PresenceListener listener) {
        this.presenceListeners.removeListener(listener);
    }

    /**
     * Same as addMessage, except that it is not synchronized on this instance.
     */
    @Override // unnamed.ParticipantList
    public void appendMessage(ChatMessage message) {
        this.messages.add(message);
        Iterator it = this.messageListeners.iterator();
        while (it.hasNext()) {
            MessageListener messageListener = (MessageListener) it.next();
            if (messageListener != null) {
                messageListener.onMessage(message);
            }
        }
    }

    /**
     * Only true is forwarded; a false value reaches no listener.
     */
    @Override // unnamed.AudioController.AudioStateListener
    public void notifyPresenceListeners(boolean present) {
        if (present) {
            synchronized (this.presenceListeners) {
                for (PresenceListener presenceListener : this.presenceListeners) {
                    if (presenceListener != null) {
                        presenceListener.onPresence(true);
                    }
                }
            }
        }
    }

    @Override // unnamed.ParticipantList
    public ArrayList<ChatMessage> getMessages() {
        return this.messages;
    }

    /**
     * isOrganizer is given getParticipantCount(), which is the local id. The refresh and
     * notification run when the local user is not an organizer, or when enableMessages is true.
     * Example: an organizer receiving false gets no refresh and no presence event.
     */
    @Override // unnamed.RosterSource.RosterListener
    public void updatePresence(boolean enableMessages) {
        if (!this.sessionModel.isOrganizer(getParticipantCount()) || enableMessages) {
            refreshParticipants();
            synchronized (this.presenceListeners) {
                for (PresenceListener presenceListener : this.presenceListeners) {
                    if (presenceListener != null) {
                        presenceListener.onPresence(enableMessages);
                    }
                }
            }
        }
    }

    @Override // unnamed.ParticipantList
    public ArrayList<Role> getParticipants() {
        return this.participants;
    }

    /**
     * Returns the audio controller's local participant id.
     */
    @Override // unnamed.ParticipantList
    public int getParticipantCount() {
        return this.audioController.getMyId();
    }

    /**
     * Asks the roster whether the local id is in audio.
     */
    @Override // unnamed.ParticipantList
    public boolean isInAudio() {
        return this.sessionModel.isInAudio(getParticipantCount());
    }

    /**
     * Synchronized on this instance, so concurrent addMessage calls append and notify one at a
     * time.
     */
    @Override // unnamed.ParticipantList
    public synchronized void addMessage(ChatMessage message) {
        this.messages.add(message);
        Iterator it = this.messageListeners.iterator();
        while (it.hasNext()) {
            MessageListener messageListener = (MessageListener) it.next();
            if (messageListener != null) {
                messageListener.onMessage(message);
            }
        }
    }

    /**
     * Empties both lists without notifying listeners or unregistering from the sources; the next
     * source event rebuilds the participants.
     */
    @Override // unnamed.ParticipantList
    public void clear() {
        this.messages.clear();
        this.participants.clear();
    }
}
