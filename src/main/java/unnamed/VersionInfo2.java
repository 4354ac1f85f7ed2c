package unnamed;

/**
 * Simple Version Info.
 */
public class VersionInfo2 {
	/**
	 * Return Library Version
	 */
	public static String getVersion() {
        // Fixed version string, logged when each session is created.
        return "V1.3_97";
	}
	/**
	 * Return build string.
	 */
	public static String getPlatform() {
		return BuildInfo.getBuildDescription();
	}

}
