/*
 * Read-only view of an auth token: its type, value, validity, level and string form.
 */
package unnamed;

public interface AuthTokenInfo {
	String getToken();
	String getType();
	boolean isValid();
	int getLevel();
	String serialize();
}
