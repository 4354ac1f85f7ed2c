/*
 * Contract for the meeting roster: two participant lists (getParticipants and getAllParticipants),
 * lookups by integer id for a participant, its role, organizer status and audio status, a count,
 * clear and reset, and two listener types, one for updates to a single entry and one for join
 * flags and presence.
 */
package unnamed;

import java.util.ArrayList;

public interface RosterSource {

    public interface RosterEntryListener {
        void onParticipantUpdate(Participant participant);
    }

    public interface RosterListener {
        void onParticipantChanged(Participant participant, boolean joined);

        void updatePresence(boolean present);
    }

    ArrayList<Participant> getParticipants();

    void addRosterListener(RosterListener rosterListener);

    void addRosterEntryListener(RosterEntryListener rosterEntryListener);

    boolean hasParticipant(int id);

    MachineSupport getMachineSupport();

    void removeRosterEntryListener(RosterEntryListener rosterEntryListener);

    boolean isInAudio(int id);

    Participant getParticipant(int id);

    ArrayList<Participant> getAllParticipants();

    int getCount();

    Participant.Role getRole(int id);

    void clear();

    boolean isOrganizer(int id);

    void reset();
}
