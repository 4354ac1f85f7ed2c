/*
 * Read-only view of a conference's state (audio, mute, video, sharing and meeting identity), with
 * listeners told through onChanged when that state changes.
 */
package unnamed;

public interface ConferenceState {

    public interface StateListener {
        public void onChanged();
    }

    public void addListener(StateListener listener);

    public void removeListener(StateListener listener);

    public boolean isAudioConnected();

    public boolean isMuted();

    public boolean isVideoActive();

    public boolean isSharing();

    public String getDisplayName();

    public String getMeetingId();

    public String getOrganizerName();
}
