/*
 * Declares sending a MeetingStatus request, optionally with an auth token.
 */
package unnamed;

public interface HttpRequester
{
    void sendRequest(MeetingStatus request, ResponseCallback callback);
    void sendRequest(AuthTokenInfo authToken, MeetingStatus request, ResponseCallback callback);
}
