/*
 * A level-0 token whose validity and type, "dt" or "Delegation", both follow allowRevoke.
 */
package unnamed;

public class DelegationAuthToken extends AuthToken {

	public DelegationAuthToken(String token, boolean allowRevoke)
	{
		if (allowRevoke)
			setType("dt"); 
		else
			setType("Delegation"); 
		setValid(allowRevoke);
		setLevel(0);
		setToken(token);
	}
}
