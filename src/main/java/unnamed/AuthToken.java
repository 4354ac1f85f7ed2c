/*
 * Holds a token's type, value, validity flag and level, and converts the first three to and from a
 * pipe-separated string such as "true|Vcs|abc".
 */
package unnamed;

public class AuthToken implements AuthTokenInfo {
	private String type;
	private String token;
	/**
	 * New tokens start valid at level 0. Level is not part of the serialized form, so deserialize
	 * leaves it unchanged.
	 */
	private boolean valid = true;
	private int level = 0;

    @Override
    public String getToken() {
        return token;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setToken(String token) {
        this.token = token;
    }
    
    public void setValid(boolean validity) {
    	this.valid = validity;
    }

	@Override
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
	
	public void deserialize(String serializedAuthTokenString) throws Exception
	{
		if(serializedAuthTokenString == null || serializedAuthTokenString.equals(""))
		{
			throw new Exception("serializedAuthTokenString cannot be null or empy");
		}
		
		// Splits on literal pipes. split drops trailing empty strings, so "true|Vcs|" yields two
		// parts and is rejected.
		String[] tokenInfo = serializedAuthTokenString.split("\\|");
		if(tokenInfo.length != 3)
		{
			throw new Exception("serializedAuthTokenString unexpected format");
		}
		
		try
		{
			// parseBoolean never throws; any text other than "true", ignoring case, gives false.
			this.valid = Boolean.parseBoolean(tokenInfo[0]);
			this.type = tokenInfo[1];
			this.token = tokenInfo[2];
		}
		catch(Exception e)
		{
			throw new Exception("serializedAuthTokenString failed to unserialize",e);
		}
	}

	@Override
	public boolean isValid() {
		return valid;
	}

	@Override
	public int getLevel() {
		return this.level;
	}
	
	@Override
	public String serialize() {
		return Boolean.toString(this.valid) + "|" + this.type + "|" + this.token;
	}
}
