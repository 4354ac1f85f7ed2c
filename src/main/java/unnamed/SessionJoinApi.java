/*
 * Declares joining a session with installation, account and meeting identifiers, name, email,
 * authentication choice, token and passcode, answered through a ResponseCallback.
 */
package unnamed;

public interface SessionJoinApi
{
    void joinSession(String installationId,
                     long acctKey,
                     String meetingKey,
                     int value,
                     String name,
                     String emailAddr,
                     boolean useRemoteAuth,
                     String token,
                     String passcode,
                     ResponseCallback callback);
}
