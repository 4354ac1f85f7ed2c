/*
 * Holds a profile's name and name list, along with two separate tokens: an auth token and a
 * session token.
 */
package unnamed;

import java.util.List;

public interface ProfileInfo {

	List<String> getNames();

	void setNames(List<String> names);

	AuthTokenInfo getAuthToken();

	void setAuthToken(AuthTokenInfo authToken);

	AuthTokenInfo getSessionToken();

	void setSessionToken(AuthTokenInfo sessionToken);

	String getName();

	void setName(String name);
}
