/*
 * Wraps an integer transport code and renders it as a name; any code other than 0 or 1 renders as
 * null.
 */
package unnamed;

public class TransportType
{
	public int type;
	
	public TransportType(int type)
	{
		this.type = type;
	}

	// 0 is direct TCP, 1 is HTTP
	@Override
	public String toString()
	{
		String transportTypeString = null;
		
		if ( type == 0 )
		{
			transportTypeString = "DirectTCP";
		}
		else if ( type == 1 )
			transportTypeString = "HTTP";
		
		return transportTypeString;
	}
}
