/*
 * Holds one participant's id, role, presence, identity and media flags, plus a MachineSupport
 * filled from raw state through updateState. The can-use checks combine that state's support
 * answers with the enabled flags. Two participants are equal when their ids match, whatever else
 * differs.
 */
package unnamed;

/**
 * A meeting participant; participants sort by role and connection, then by name.
 */
public class Participant implements Comparable
{
    public enum Role
    {
        eOrganizer,
        ePanelist,
        eAttendee,
        eUninitialized
    }

    public enum Presence
    {
        eActive,
        eGone,
        eIdle,
        eUninitialized
    }

    private int id;
    private Role role = Role.eUninitialized;
    private Presence presence = Presence.eUninitialized;
    private String name = "";
    private String email = "";
    private MachineSupport state = new MachineSupport();
    private boolean connected;
    private boolean sharing;
    private int videoWidth;
    private int videoHeight;
    private boolean audioEnabled = true;
    private boolean videoEnabled = true;

    /**
     * Organizer adds 2 and connected adds 1, so ranks run from 0 to 3; panelists, attendees and
     * uninitialized roles add nothing.
     */
    private int rank()
    {
        int rank = 0;
        if (role.equals(Role.eOrganizer))
        {
            rank += 2;
        }

        if (connected)
        {
            rank += 1;
        }
        return rank;
    }

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public void updateState(XmlStruct rawState)
    {
        // Replaces the settings that canUseAudio, canUseVideo and canUseScreen consult.
        state.setSettings(rawState);
    }

    public void setRole(Role role)
    {
        this.role = role;

        // Becoming organizer turns audioEnabled back on; other roles leave it unchanged.
        if (Role.eOrganizer.equals(role))
        {
            audioEnabled = true;
        }
    }

    public void setPresence(Presence presence)
    {
        this.presence = presence;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setConnected(boolean connected)
    {
        this.connected = connected;
    }

    public Role getRole()
    {
        return role;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }

    public void setSharing(boolean sharing)
    {
        this.sharing = sharing;
    }

    public void setVideoWidth(int videoWidth)
    {
        this.videoWidth = videoWidth;
    }

    public Presence getPresence()
    {
        return presence;
    }

    public void setAudioEnabled(boolean audioEnabled)
    {
        this.audioEnabled = audioEnabled;
    }

    public void setVideoHeight(int videoHeight)
    {
        this.videoHeight = videoHeight;
    }

    public String getName()
    {
        return name;
    }

    public void setVideoEnabled(boolean videoEnabled)
    {
        this.videoEnabled = videoEnabled;
    }

    public String getEmail()
    {
        return email;
    }

    public boolean isConnected()
    {
        return connected;
    }

    public boolean isSharing()
    {
        return sharing;
    }

    public MachineSupport getState()
    {
        return state;
    }

    public boolean canUseAudio()
    {
        return state.supportsOrganizer();
    }

    public boolean canUseVideo()
    {
        // True only when the state supports chat and audioEnabled is set; canUseScreen pairs
        // viewAL support with videoEnabled in the same way.
        return state.supportsChat() && audioEnabled;
    }

    public boolean canUseScreen()
    {
        return state.supportsViewAL() && videoEnabled;
    }

    public int getVideoWidth()
    {
        return videoWidth;
    }

    public int getVideoHeight()
    {
        return videoHeight;
    }

    @Override
    public int compareTo(Object toCompare)
    {
        // Higher rank sorts first: a connected organizer (3) against a connected attendee (1)
        // gives 1 - 3 = -2. Equal ranks compare lowercased names, so Bob and alice sort as alice,
        // then Bob. A null or non-Participant argument compares as 0.
        int result = 0;
        if (toCompare != null && toCompare instanceof Participant)
        {
            Participant aParticipant = (Participant) toCompare;
            int rank = this.rank();
            int aRank = aParticipant.rank();
            if (rank == aRank)
            {
                // collation: force lowercase
                String nameLower = name.toLowerCase();
                String aNameLower = aParticipant.getName().toLowerCase();
                result = nameLower.compareTo(aNameLower);
            }
            else
            {
                result = aRank - rank;
            }
        }
        return result;
    }

    @Override
    public boolean equals(Object other)
    {
        // Only the id counts, so two objects with different names but the same id 7 are equal.
        return other != null && other instanceof Participant && this.id == ((Participant) other).getId();
    }

    @Override
    public String toString()
    {
        return id + " " + name + " " + email + " " + presence + " " + role + " " + connected + " " + sharing;
    }
}
