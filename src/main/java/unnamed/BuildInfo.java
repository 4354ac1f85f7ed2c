/*
 * Returns a fixed build description string; nothing in it is computed at runtime.
 */
package unnamed;

public class BuildInfo
{
	public static String getBuildDescription()
	{
		return "Built from flash on 02/12/2013 at 12:22 PM using JDK 1.6.0_16";
	}
}
