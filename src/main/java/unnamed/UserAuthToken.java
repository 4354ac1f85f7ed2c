/*
 * Copies another token's value as type "User", level 0, marked not valid.
 */
package unnamed;

public class UserAuthToken extends AuthToken {

	public UserAuthToken(AuthTokenInfo authToken)
	{
		setType("User");
		setValid(false);
		setLevel(0);
		setToken(authToken.getToken());
	}

}
