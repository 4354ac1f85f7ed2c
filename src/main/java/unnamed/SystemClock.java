/*
 * A Clock whose shared instance reports System.currentTimeMillis, the wall-clock time in
 * milliseconds.
 */
package unnamed;

public class SystemClock implements Clock
{
	private static Clock INSTANCE = new SystemClock();

	public static Clock getInstance()
	{
		return INSTANCE;
	}
	
	@Override
	public long now()
	{
		return java.lang.System.currentTimeMillis();
	}
}
