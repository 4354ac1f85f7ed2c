/*
 * Callback used by the login and market-info services: an integer result code plus a payload such
 * as an AuthToken, VersionInfo, JSONArray or null.
 */
package unnamed;

public interface ResponseCallback
{
    void onResult(int result, Object response);
}
