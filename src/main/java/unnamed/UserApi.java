/*
 * Declares user-account requests: two sendRequest overloads matching HttpRequester, plus validate,
 * email update, logout and JSON-string field change or delete calls, each taking an AuthTokenInfo
 * and a ResponseCallback.
 */
package unnamed;

public interface UserApi
{

    void sendRequest(MeetingStatus request, ResponseCallback callback);
    void sendRequest(AuthTokenInfo authToken, MeetingStatus request, ResponseCallback callback);

    void validateUser(AuthTokenInfo authToken, ResponseCallback callback);
    void updateUser(AuthTokenInfo authToken, String email, ResponseCallback callback);

    void logoutUser(AuthTokenInfo authToken, ResponseCallback callback);

    void changeUserField(AuthTokenInfo authToken, String json, ResponseCallback callback);

    void deleteUserField(AuthTokenInfo authToken, String json, ResponseCallback callback);
}
