/*
 * Wraps a token string as type "Vcs", level 0, marked not valid.
 */
package unnamed;

public class VcsAuthToken extends AuthToken {

	public VcsAuthToken(String token)
	{
		setType("Vcs");
		setValid(false);
		setLevel(0);
		setToken(token);
	}

}
