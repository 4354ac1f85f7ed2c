/*
 * Parses a meeting response, then exposes the meeting, audio and session objects it built.
 */
package unnamed;

import java.io.IOException;

public interface MeetingDataParser {
    void parse(Object document) throws IOException;

    SessionRecord getMeetingInfo();

    AudioSettings getAudioInfo();

    ConferenceInfo getSessionInfo();
}
