/*
 * A singleton that records the installed app version, detects the app store, and builds the device
 * description that RestClient sends as the ClientInfo header. It also compares the installed
 * version with one fetched from a market info service. init must run first: it reads the
 * releaseBuild flag from a raw resource, the package version name, and the device Build fields.
 * The synchronized checks fetch the market version lazily and block on a latch until the service's
 * callback counts it down. setDisabled(true) makes both version checks return their defaults
 * without fetching.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

public class VersionChecker {

	public enum AppStore { PLAY, AMAZON, UNKNOWN };
	/**
	 * Static and recreated by each fetch; the listener counts down whichever latch is current when
	 * the callback fires.
	 */
	private static CountDownLatch latch;
	
	class EpVersion {
		private String version = null;
		private boolean forceUpgrade = false;
		private String marketplaceUrl = null;
		private Integer minCompatVersion = null;

		private EpVersion(String version, boolean forceUpgrade, String marketplaceUrl, Integer minCompatVersion) {
			this.version = version;
			this.forceUpgrade = forceUpgrade;
			this.marketplaceUrl = marketplaceUrl;
			this.minCompatVersion = minCompatVersion;
		}

		private int compareInts(int left, int right) {
			return left < right ? -1 : (left == right ? 0 : 1);
		}

		/**
		 * Strips the dots and compares digit by digit over the shorter length; if all those digits
		 * tie, the longer string is greater. E.g. "2.1.3" vs "2.2" gives "213" vs "22", and 1 < 2
		 * gives -1. "1.2.1" vs "1.2" ties on "12", and the longer one gives 1. Empty versions
		 * throw NullPointerException, and a non-digit character makes parseInt throw
		 * NumberFormatException.
		 */
		private int compareTo(EpVersion compareVersion) {

			int result = 0;

			String currentVersion = new String(version);
			String compareRealConfigureVersion = compareVersion.getVersion();

			if (currentVersion == null || compareRealConfigureVersion == null || "".equals(currentVersion)
					|| "".equals(compareRealConfigureVersion))
				throw new NullPointerException("Trying to compare null EP versions");

			currentVersion = currentVersion.replace(".", "");
			compareRealConfigureVersion = compareRealConfigureVersion.replace(".", "");

			String shortConfigureVersion = compareRealConfigureVersion.length() < currentVersion.length() ? compareRealConfigureVersion
					: currentVersion;
			for (int i = 0; i < shortConfigureVersion.length(); i++) {
				int compareReturn = compareInts(
						Integer.parseInt(Character.toString(currentVersion.charAt(i))),
						Integer.parseInt(Character.toString(compareRealConfigureVersion.charAt(i))));
				if (compareReturn != 0) {
					result = compareReturn;
					break;
				}
			}

			if (result == 0) {
				if (currentVersion.length() > compareRealConfigureVersion.length())
					result = 1;
				else if (currentVersion.length() < compareRealConfigureVersion.length())
					result = -1;
			}

			return result;
		}

		public String getVersion() {
			return version;
		}
		
		public Integer getMinCompatVersion() {
			return minCompatVersion;
		}
		
		@Override
		public String toString() {
			return "Current market version [" + version + "], ForceUpgrade [" + forceUpgrade +
					"], marketplaceUrl [" + marketplaceUrl + "], Minimum native compatible version [" +
					minCompatVersion + "]";
		}
	}

	private static VersionChecker instance = null;

	private AppStore store;
	private EpVersion marketplaceVersion = null;
	private EpVersion installedVersion = null;
	/**
	 * Stays true when the settings resource or its releaseBuild key is absent. It only affects the
	 * BuildType part of machineInfo.
	 */
	private boolean releaseBuild = true;
	private boolean disabled = false;
	/**
	 * Stays empty until init succeeds.
	 */
	private String machineInfo = ""; //$NON-NLS-1$
	
	/**
	 * Result code 1 carries a VersionInfo. Any other code leaves marketplaceVersion null, which
	 * fetchMarketplaceVersion turns into an exception. The latch is released in both cases, so the
	 * waiting thread wakes.
	 */
	private ResponseCallback listener = new ResponseCallback(){
		@Override
		public void onResult(int resultCode, Object output) {

			// result code 1 means the market info was fetched
			if (resultCode == 1) {

				final VersionInfo versionInfo = (VersionInfo) output;
				
				String minCompatVersion = versionInfo.getMinCompatVersion();
				// The minimum native version defaults to 1 when missing or empty: "" gives 1, and
				// "3" gives 3.
				int minCompat = 1;
				if (minCompatVersion != null && !minCompatVersion.equals(""))
					minCompat = Integer.parseInt(minCompatVersion);
				
				marketplaceVersion = new EpVersion(versionInfo.getVersion(), versionInfo.isForceUpgrade(),
						versionInfo.getMarketplaceUrl(), minCompat);

			}
			latch.countDown();
		}
	};
	
	private VersionChecker() {

	}

	public static synchronized VersionChecker getInstance() {
		if (instance == null) {
			instance = new VersionChecker();
		}

		return instance;
	}

	/**
	 * Looks up res/raw/g2msetting by name. getIdentifier returns 0 when no such resource exists,
	 * and then releaseBuild keeps its default.
	 */
	private void loadBuildConfig(Context appContext) {
		final int g2mSettingId = appContext.getResources().getIdentifier("g2msetting", "raw", appContext.getPackageName());

		if (g2mSettingId == 0) {
			Log2.warn("Could not find file g2msetting.properties in res/raw folder.");
		} else {
			try {
			  final InputStream inputStream = appContext.getResources().openRawResource(g2mSettingId);
	          final Properties settings = new Properties();
	          settings.load(inputStream);
	          String releaseBuildSetting = settings.getProperty("releaseBuild", "true"); // default true
	          releaseBuild = Boolean.parseBoolean(releaseBuildSetting);
			} catch (Resources.NotFoundException e) {
				Log2.warn("Could not find file g2msetting.properties in res/raw folder.");
			} catch (IOException e) {
				Log2.error("Could not read file g2msetting.properties in res/raw folder", e);
			}
		}
	}

	/**
	 * Clears the cached version, asks the market service for version info with listener as the
	 * callback, then waits with no timeout until the callback releases the latch. It holds this
	 * object's lock while waiting, so other synchronized methods on the checker wait too. Throws
	 * if the request cannot be made or the callback left no version.
	 */
	private synchronized void fetchMarketplaceVersion() throws Exception {
		// try to fetch the marketplace version
		try {
			marketplaceVersion = null;
			MarketInfoService.getInstance().fetchVersionInfo(listener);
		} catch (Exception e) {
			Log2.error("VersionCheck.getMarketplaceVersion() unable to make rest call to check market info");
			throw new Exception("Could not fetch Android EP market info from server", e);
		}

		// Blocks indefinitely for marketplace response
		Log2.debug("VersionCheck.getMarketplaceVersion() awaiting..."); //$NON-NLS-1$

		// the onResult() callback triggers this to release
		latch = new CountDownLatch(1);
		latch.await();

		Log2.debug("VersionCheck.getMarketplaceVersion() await complete"); //$NON-NLS-1$

		// verify that the marketplace version was found
		if (marketplaceVersion == null) {
			throw new Exception("Could not fetch Android EP market info from server");
		}
		
		Log2.debug("Got new EP info from server: " + marketplaceVersion.toString());
	}

	/**
	 * Sets installedVersion from the package's versionName, decides the store, and builds
	 * machineInfo. If the package lookup fails, these keep their previous values and store stays
	 * unset.
	 */
	public void init(Context appContext) {
		final PackageManager packMan = appContext.getPackageManager();
		try {
			loadBuildConfig(appContext);
			final PackageInfo packInfo = packMan.getPackageInfo(appContext.getPackageName(), 0);
			String version = packInfo.versionName;
			installedVersion = new EpVersion(version, false, null, null);
			String buildType = releaseBuild ? "releaseBuild" : "developmentBuild";

			//check if it is amazon
			if(Build.MANUFACTURER.equals("Amazon") ) {
				//this is an amazon device
				store = AppStore.AMAZON;
			} else {
				List<PackageInfo> apps = packMan.getInstalledPackages(0);
				for(int i = 0; i < apps.size(); i++) {
					PackageInfo tempInfo = apps.get(i);
					if(tempInfo.packageName.equals("com.google.market") || tempInfo.packageName.equals("com.android.vending")) {
						//this is the google play store
						store = AppStore.PLAY;
						break;
					}
				}
			}

			if(store == null) {
				store = AppStore.UNKNOWN;
			}

			// Build Machine Info
			StringBuffer machineInfoStr = new StringBuffer();
			machineInfoStr.append(",MachineID=").append(DeviceIdGenerator.getDeviceId()); //$NON-NLS-1$
			machineInfoStr.append(",G2MAppVersion=").append(version); //$NON-NLS-1$
			machineInfoStr.append(",BuildType=").append(buildType); //$NON-NLS-1$
			machineInfoStr.append(",Brand=").append(Build.BRAND); //$NON-NLS-1$
			machineInfoStr.append(",Manufacturer=").append(Build.MANUFACTURER); //$NON-NLS-1$
			machineInfoStr.append(",Model=").append(Build.MODEL); //$NON-NLS-1$
			machineInfoStr.append(",AndroidVersionRelease=").append(Build.VERSION.RELEASE); //$NON-NLS-1$
			machineInfoStr.append(",AndroidVersionIncremental=").append(Build.VERSION.INCREMENTAL); //$NON-NLS-1$
			machineInfoStr.append(",ID=").append(Build.ID); //$NON-NLS-1$
			machineInfoStr.append(",Product=").append(Build.PRODUCT); //$NON-NLS-1$
			machineInfoStr.append(",Device=").append(Build.DEVICE); //$NON-NLS-1$
			machineInfoStr.append(",CpuABI=").append(Build.CPU_ABI); //$NON-NLS-1$

			// Removes every space, so a model "X 2" appears as "X2"; the string starts with a
			// comma.
			machineInfo = machineInfoStr.toString().replace(" ", ""); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (PackageManager.NameNotFoundException e) {
			Log2.error("Could not get AndroidEP installed version information", e);
		}

	}

	public void setDisabled(boolean state) {
		disabled = state;
	}

	/**
	 * Returns true when checking is disabled or the market version cannot be fetched. Otherwise it
	 * returns false only if nativeVersion is below the market minimum, e.g. native 3 with minimum
	 * 4 gives false. A null nativeVersion throws on unboxing.
	 */
	public synchronized boolean isNativeVersionCompatible(Integer nativeVersion) {
		boolean ret = true;

		if (!disabled)
		{
			// ensure that we know the marketplace version
			if (marketplaceVersion == null) {
				try {
					fetchMarketplaceVersion();
				} catch (Exception e) {
					Log2.info("VersionCheck.isNativeVersionCompatible(): Cannot determine EP compatibility since the minimum native compatible version is undetermined (cannot be fetched). Defaulting to ["
									+ ret + "]" + e.getMessage());
					return ret;
				}
			}

			if (nativeVersion < marketplaceVersion.getMinCompatVersion())
				ret = false;
		}
		return ret;
	}

	public void logVersion() {
		if (installedVersion != null) {
			Log2.info("GoToMeeting Version " + installedVersion.getVersion());
		} else {
			Log2.error("VersionCheck.logVersion() called before VersionCheck.init().");
		}

	}

	public String getInstalledVersion() {
		return installedVersion != null ? installedVersion.getVersion() : "Unavailable";
	}

	/**
	 * Clears the cache and calls isNewVersionAvailable, which blocks until the market service
	 * answers. The result is discarded.
	 */
	public void reset() {
		// null out marketplace value
		marketplaceVersion = null;
		// trigger a fetch
		isNewVersionAvailable();
	}

	/**
	 * Returns true only when checking is enabled, init has set the installed version, and the
	 * market version compares greater. Any missing piece yields false. Fetches only when no market
	 * version is cached.
	 */
	public synchronized boolean isNewVersionAvailable() {

		boolean ret = false;

		if (!disabled)
		{
			if (installedVersion == null) {
				Log2.info("VersionCheck.isNewVersionAvailable(): Cannot determine EP upgradeability since the installed version is undetermined.");
				return ret;
			}

			if (marketplaceVersion == null) {
				// ensure that we know the marketplace version
				try {
					fetchMarketplaceVersion();
				} catch (Exception e) {
					Log2.info("VersionCheck.isNewVersionAvailable(): Cannot determine EP upgradeability since the marketplace version is undetermined (cannot be fetched). "
									+ e.getMessage());
					return ret;
				}
			}

			// compare
			if (marketplaceVersion.compareTo(installedVersion) > 0) {
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Fetches the market version if needed and returns its forceUpgrade flag only when that
	 * version is newer than the installed one.
	 */
	public boolean isForceUpgradeRequired() {

		// check for new release - will also attempt to fetch marketplace
		// version if needed
		// we should only block if a new version is available
		if (isNewVersionAvailable()) {
			return marketplaceVersion.forceUpgrade;
		}

		return false;
	}

	/**
	 * Returns "" until a market version is known, and also when the store is UNKNOWN. Amazon gets
	 * a fixed store address, and other stores get the server-supplied URL, which may be null.
	 */
	public String getMarketplaceUrl() {
		String url = "";
		if(marketplaceVersion != null && store != AppStore.UNKNOWN) {
			url = marketplaceVersion.marketplaceUrl;
			if(store == AppStore.AMAZON) {
				url = "http://www.amazon.com/gp/mas/dl/android?p=com.seltaren.android.gotomeeting";
			}
		}
		return url;
	}

	public String getMachineInfo() {
		return machineInfo;
	}
	
	public AppStore getStore(){
		return store;
	}
}
