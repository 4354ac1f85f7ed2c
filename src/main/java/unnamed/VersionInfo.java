/*
 * A plain holder for market version data: the version string, store URL, force-upgrade flag, and
 * the minimum native compatible version kept as text. VersionChecker's listener reads it and
 * parses the minimum version into an integer, defaulting to 1 when it is missing or empty.
 */
package unnamed;

public class VersionInfo {

	private String version;
	private String marketplaceUrl;
	private boolean forceUpgrade;
	private String minCompatVersion;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setForceUpgrade(boolean forceUpgrade) {
		this.forceUpgrade = forceUpgrade;
	}

	public String getMarketplaceUrl() {
		return marketplaceUrl;
	}

	public void setMarketplaceUrl(String marketplaceUrl) {
		this.marketplaceUrl = marketplaceUrl;
	}

	public void setMinCompatVersion(String minCompatVersion) {
		this.minCompatVersion = minCompatVersion;
	}

	public boolean isForceUpgrade() {
		return forceUpgrade;
	}

	public String getMinCompatVersion() {
		return minCompatVersion;
	}
}
