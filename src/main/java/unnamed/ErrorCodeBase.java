/*
 * Holds one integer code, set in the constructor and read by getCode.
 */
package unnamed;

public class ErrorCodeBase
{
	protected int code;

	public ErrorCodeBase(int code_)
	{
		code = code_;
	}
	
	public int getCode()
	{
		return code;
	}
	
}
