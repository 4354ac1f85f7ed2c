/*
 * Sets the same fields as VcsAuthToken: type "Vcs", level 0, not valid.
 */
package unnamed;

public class VcsSessionToken extends AuthToken {

	public VcsSessionToken(String token)
	{
		setType("Vcs");
		setValid(false);
		setLevel(0);
		setToken(token);
	}
}
