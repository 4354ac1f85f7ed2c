/*
 * Works out the installed app version, the build type, the likely app store and a device signature
 * string when init runs, and fetches marketplace info from the service on demand.
 * getMarketplaceVersion starts the request and blocks on a latch that the shared listener releases
 * when its callback runs. The cached marketplace version then decides whether a newer version
 * exists, whether an upgrade is forced, and whether a given native version is compatible. The
 * first check fills the cache, refreshVersionInfo clears it, and setDisable makes the checks
 * return their defaults.
 */
package com.seltaren.universal.helpers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;

import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.networking.rest.android.AndroidEPMarketInfo;
import com.seltaren.universal.services.AndroidEPService;
import com.seltaren.universal.services.IServiceResponseListener;
import com.seltaren.universal.util.DeviceID;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

public class VersionCheck
{
    /**
     * Pairs a dotted version string with the marketplace data. The installed version uses only the
     * version string; the other fields are false or null.
     */
    private class EPVersion
    {
        private String  version                   = null;
        private boolean forceUpgrade              = false;
        private String  marketplaceUrl            = null;
        private Integer minCompatibleNativeEPVersion = null;

        private EPVersion(String version, boolean forceUpgrade, String marketplaceUrl, Integer minCompatibleNativeEPVersion)
        {
            this.version = version;
            this.forceUpgrade = forceUpgrade;
            this.marketplaceUrl = marketplaceUrl;
            this.minCompatibleNativeEPVersion = minCompatibleNativeEPVersion;
        }
        
        private int compare(int a, int b)
        {
            // Returns -1, 0 or 1 for a less than, equal to or greater than b.
            return a < b ? -1 : a == b ? 0 : 1;
        }
        
        // Receives versions as strings like "1.0.147", removes the dots and
        // compares them digit by digit.
        private int compareVersionTo(EPVersion versionToCompareAgainst)
        {
            // Stays 0 when both stripped strings have equal length and equal digits.
            int result = 0;
            String myVersion = this.version;
            String versionToCompare = versionToCompareAgainst.getVersion();
            
            if(myVersion != null 
                            && versionToCompare != null
                            && !"".equals(myVersion)
                            && !"".equals(versionToCompare))
            {
                //Remove all decimal points a version like 1.2.3 is now 123
                myVersion = this.version.replace(".", "");
                // Example: "1.0.147" and "1.1" become "10147" and "11". The first digits match,
                // then 0 < 1, so the result is -1.
                versionToCompare = versionToCompareAgainst.getVersion().replace(".", "");
                // Only the common prefix is compared digit by digit; any length difference is
                // decided after the loop.
                String shortestVersion = versionToCompare.length() < myVersion.length() ? versionToCompare : myVersion;
                // for loop to compare individual digits in both versions
                for(int i = 0; i < shortestVersion.length(); i++)
                {
                    int compared = compare(Integer.parseInt(Character.toString(myVersion.charAt(i))), 
                                            Integer.parseInt(Character.toString(versionToCompare.charAt(i))));
                    // if equal keep going
                    if(compared != 0)
                    {
                        return compared;
                    }
                }
                // When the prefixes match, the longer string ranks higher. For example, "1.2.1"
                // ("121") ranks above "1.2" ("12").
                if(myVersion.length() > versionToCompare.length())
                {
                    result = 1;
                }
                else if(myVersion.length() < versionToCompare.length())
                {
                    result = -1;
                }
                return result;
            }
            else
            {
                // Thrown for both null and empty version strings.
                throw new NullPointerException("Trying to compare null EP versions");
            }
        }

        public Integer getMinCompatibleNativeEPVersion()
        {
            return minCompatibleNativeEPVersion;
        }

        public String getVersion()
        {
            return version;
        }

        @Override
        public String toString()
        {
            return ("Current market version [" + version + "], "
                            + "ForceUpgrade [" + forceUpgrade + "], "
                            + "marketplaceUrl [" + marketplaceUrl + "], "
                            + "Minimum native compatible version [" + minCompatibleNativeEPVersion + "]");
        }
    }

    public enum AppStore {
        PLAY, AMAZON, UNKNOWN
    }
    
    // Singleton
    private static VersionCheck       _versionCheck = null;

    public static synchronized VersionCheck getInstance()
    {
        if(_versionCheck == null)
        {
            _versionCheck = new VersionCheck();
        }
        
        return _versionCheck;
    }

    // variables
    private EPVersion                 _marketPlaceVersion = null;
    private EPVersion                 _installedVersion   = null;
    private boolean                   _releaseVersion     = true;
    private boolean                   _disable            = false;

    private String                    _phoneSignature     = "";

    private static CountDownLatch     _checkVersionLatch;
    private AppStore _appStore;
    private boolean                   _isDialoutEnabled = true;
    private boolean                   _isCameraSharingEnabled = true;

    private VersionCheck()
    {
    }

    private IServiceResponseListener _androidEPVersionServiceListener = new IServiceResponseListener()
                                                                      {

                                                                          @Override
                                                                          public void processResponse(
                                                                                          int responseCode,
                                                                                          Object rawResponse)
                                                                          {
                                                                              // Code 1 means the raw response is market info. On
                                                                              // any other code the cached version stays null,
                                                                              // which getMarketplaceVersion turns into an
                                                                              // exception.
                                                                              if (responseCode == 1)
                                                                              {
                                                                                  AndroidEPMarketInfo marketPlaceInfo = (AndroidEPMarketInfo) rawResponse;
                                                                                  
                                                                                  String minEPVersion = marketPlaceInfo.getMinCompatibleNativeEPVersion();
                                                                                  // Defaults to 1 when the server sends no minimum version.
                                                                                  Integer defaultMinimumCompatibleNativeEPVersion = 1;
                                                                                  
                                                                                  if(minEPVersion != null && !minEPVersion.equals(""))
                                                                                  {
                                                                                      // The server value must parse as a decimal integer.
                                                                                      defaultMinimumCompatibleNativeEPVersion = Integer.parseInt(minEPVersion);
                                                                                  }
                                                                                  
                                                                                  // Builds the cached marketplace version that the
                                                                                  // compatibility and upgrade checks read.
                                                                                  _marketPlaceVersion = VersionCheck.this.new EPVersion(marketPlaceInfo.getAndroidMarketEPVersion(),
                                                                                                  marketPlaceInfo.isForceAndroidEPUpgrade(),
                                                                                                  marketPlaceInfo.getMarketplaceURL(),
                                                                                                  defaultMinimumCompatibleNativeEPVersion);

                                                                                  VersionCheck.this._isDialoutEnabled = marketPlaceInfo.isDialoutEnabled();
                                                                                  VersionCheck.this._isCameraSharingEnabled = marketPlaceInfo.isCameraSharingEnabled();
                                                                              }

                                                                              // Always released, whatever the response code, so
                                                                              // the thread waiting in getMarketplaceVersion wakes
                                                                              // up.
                                                                              _checkVersionLatch.countDown();
                                                                          }
                                                                      };

    private synchronized void getMarketplaceVersion() throws Exception
    {
        try
        {
           
            // Cleared first so that a failed callback leaves null behind instead of a stale
            // earlier result.
            _marketPlaceVersion = null;

            // Created before the request so the listener's countDown reaches this latch even if
            // the callback runs at once.
            _checkVersionLatch = new CountDownLatch(1);
            
            AndroidEPService.getAndroidEPService()
                            .getAndroidEPMarketInfo(_androidEPVersionServiceListener);
        }
        catch (Exception e)
        {
            Log.error(
                 "VersionCheck.getMarketplaceVersion() unable to make rest call to check market info");

            throw new Exception("Could not fetch Android EP market info from server", e);
        }

        // Await the market info response
        Log.debug("VersionCheck.getMarketplaceVersion() awaiting...");

        // Holds this object's lock while waiting, so the other synchronized methods wait for the
        // fetch to finish.
        _checkVersionLatch.await();

        Log.debug("VersionCheck.getMarketplaceVersion() await complete");

        if (_marketPlaceVersion == null)
        {
            // Signals a failed fetch to the callers, which then fall back to their default
            // answers.
            throw new Exception("Could not fetch Android EP market info from server");
        }
        else
        {
            Log.debug("Got new EP info from server: " + _marketPlaceVersion.toString());
        }
    }

    /**
     * Reads the releaseBuild flag from a raw resource looked up by name. When the resource or the
     * key is missing, the value stays or defaults to true.
     */
    private void setReleaseVersion(Context context)
    {
        // looked up by name; the resource may be missing
        int id = context.getResources()
                        .getIdentifier("g2msetting", "raw",
                                       context.getPackageName());

        if (id == 0)
        {
            Log.warn(
                 "Could not find file g2msetting.properties in res/raw folder.");
        }
        else
        {
            try
            {
                InputStream rawResource = context.getResources()
                                .openRawResource(id);
                Properties properties = new Properties();
                properties.load(rawResource);
                // A value other than "true" (ignoring case) gives false.
                _releaseVersion = Boolean.parseBoolean(properties.getProperty(
                                "releaseBuild", "true"));
            }
            catch (Resources.NotFoundException e)
            {
                Log.warn(
                     "Could not find file g2msetting.properties in res/raw folder.");
            }
            catch (IOException e)
            {
                Log.error(
                          "Could not read file g2msetting.properties in res/raw folder",
                          e);
            }
        }
    }

    public AppStore getAppStore()
    {
        return _appStore;
    }
    
    public String getMarketplaceEndPointURL()
    {
        // Returns "" until market info has been fetched or when the store could not be determined.
        if(_marketPlaceVersion != null && _appStore != AppStore.UNKNOWN)
        {
            if (_appStore == AppStore.AMAZON)
            {
                return "http://www.amazon.com/gp/mas/dl/android?p=com.seltaren.android.gotomeeting";
            }
            // For the Play Store, this is the URL the server sent.
            return _marketPlaceVersion.marketplaceUrl;
        }
        return "";
    }
    
    public String getPhoneSignature()
    {
        return _phoneSignature;
    }
    
    public String getVersion()
    {
        // "Unavailable" before init or when the package lookup failed.
        return _installedVersion != null ? _installedVersion.getVersion()
                        : "Unavailable";
    }

    public void init(Context context)
    {
        PackageManager manager = context.getPackageManager();
        
        try
        {
            // Must run before buildType is chosen below, because that choice reads
            // _releaseVersion.
            setReleaseVersion(context);

            PackageInfo info = manager.getPackageInfo(context.getPackageName(),
                                                      0);

            // The other fields do not apply to the installed version.
            _installedVersion = new EPVersion(info.versionName, false, null, null);
            String buildType = _releaseVersion ? "releaseBuild"
                            : "developmentBuild";
            
            // Guess the app store: devices made by Amazon use the Amazon store,
            // otherwise the Play Store is assumed if its package is installed.
            if(!android.os.Build.MANUFACTURER.equals("Amazon"))
            {
                // Scans the installed packages for either Play Store package name; the first hit
                // settles the store.
                List<PackageInfo> packages = manager.getInstalledPackages(0);

                for (PackageInfo packinfo : packages) {
                    if((packinfo.packageName.equals("com.google.market") || packinfo.packageName.equals("com.android.vending")))
                    {
                        _appStore = AppStore.PLAY;
                        break;
                    }
                }
            }
            else
            {
                _appStore = AppStore.AMAZON;
            }

            if(_appStore == null)
            {
                // Reached when neither branch set a store, that is, on a non-Amazon device without
                // a Play Store package.
                _appStore = AppStore.UNKNOWN;
            }

            // Comma-separated device description with all spaces removed.
            _phoneSignature = new StringBuffer()
                            .append(",MachineID=")
                                .append(DeviceID.getDeviceID())
                            .append(",G2MAppVersion=")
                                .append(info.versionName)
                            .append(",BuildType=")
                                .append(buildType)
                            .append(",Brand=")
                                .append(android.os.Build.BRAND)
                            .append(",Manufacturer=")
                                .append(android.os.Build.MANUFACTURER)
                            .append(",Model=")
                                .append(android.os.Build.MODEL)
                            .append(",AndroidVersionRelease=")
                                .append(android.os.Build.VERSION.RELEASE)
                            .append(",AndroidVersionIncremental=")
                                .append(android.os.Build.VERSION.INCREMENTAL)
                            .append(",ID=")
                                .append(android.os.Build.ID)
                            .append(",Product=")
                                .append(android.os.Build.PRODUCT)
                            .append(",Device=")
                                .append(android.os.Build.DEVICE)
                            .append(",CpuABI=")
                                .append(android.os.Build.CPU_ABI).toString()
                            .replace(" ", "");
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // On this failure the installed version, the store and the phone signature are left as
            // they were.
            Log.error(
                 "Could not get AndroidEP installed version information", e);
        }
    }

    public boolean isCameraSharingEnabled()
    {
        return this._isCameraSharingEnabled;
    }

    public boolean isDialoutEnabled()
    {
        return this._isDialoutEnabled;
    }

    public boolean isDisabled()
    {
        return _disable;
    }

    /**
     * Returns true when checks are disabled or the market info can't be fetched; false only when
     * nativeEPVersion is below the server minimum. For example, with a minimum of 3, version 2
     * gives false. nativeEPVersion must be non-null because it is unboxed for the comparison.
     */
    public synchronized boolean isNativeVersionCompatible(Integer nativeEPVersion)
    {
        boolean result = true;
        if (!_disable)
        {
            if (_marketPlaceVersion == null)
            {
                try
                {
                    getMarketplaceVersion();
                }
                catch (Exception e)
                {
                    Log.info(
                             "VersionCheck.isNativeVersionCompatible(): Cannot determine EP compatibility since the minimum native compatible version is undetermined (cannot be fetched). "
                                             + "Defaulting to [" + result + "]" + e.getMessage());
                    return result;
                }
            }
            
            // When the server sent no minimum, the listener stored 1, so every version of 1 or
            // more passes.
            if(nativeEPVersion < _marketPlaceVersion.getMinCompatibleNativeEPVersion())
            {
                result = false;
            }
        }

        return result;
    }

    /**
     * True only when checks are enabled, init has set the installed version, the market info can
     * be fetched, and the market version ranks above the installed one.
     */
    public synchronized boolean isNewVersionAvailable()
    {
        boolean result = false;

        if (!_disable)
        {
            if (_installedVersion != null)
            {
                // Check if we have collected the latest version from the market
                if (_marketPlaceVersion == null)
                {
                    try
                    {
                        getMarketplaceVersion();
                    }
                    catch (Exception e)
                    {
                        Log.info(
                                 "VersionCheck.isNewVersionAvailable(): Cannot determine EP upgradeability since the marketplace version is undetermined (cannot be fetched). " +
                                                 e.getMessage());

                        return result;
                    }
                }

                // Compares the marketplace version against the installed one. For example, a
                // market "1.2.1" against an installed "1.2" gives 1, so an update is reported.
                if (_marketPlaceVersion.compareVersionTo(_installedVersion) > 0)
                {
                    result = true;
                }
            }
            else
            {
                Log.info(
                         "VersionCheck.isNewVersionAvailable(): Cannot determine EP upgradeability since the installed version is undetermined.");
            }
        }

        return result;
    }

    public boolean isReleaseVersion()
    {
        return _releaseVersion;
    }

    public boolean isUpgradeRequired()
    {
        // The short-circuit matters: the forceUpgrade field is read only after
        // isNewVersionAvailable returned true, which implies the market info has been fetched.
        return isNewVersionAvailable() && _marketPlaceVersion.forceUpgrade;
    }

    public void logVersion()
    {
        if (_installedVersion != null)
        {
            Log.info("GoToMeeting Version " + _installedVersion.getVersion());
        }
        else
        {
            Log.error(
                 "VersionCheck.logVersion() called before VersionCheck.init().");
        }
    }

    /**
     * Forces a new fetch. Clearing the cache makes the next isNewVersionAvailable request the
     * market info again.
     */
    public void refreshVersionInfo()
    {
        // Reset version
        _marketPlaceVersion = null;

        // isNewVersionAvailable does a check to fetch version and will not carry out additional
        // requests if the version is fetched.
        isNewVersionAvailable();
    }

    /**
     * While true, the compatibility and upgrade checks skip the fetch and return their default
     * answers.
     */
    public void setDisable(boolean disable)
    {
        _disable = disable;
    }

    public synchronized void setMarketPlaceVersion(EPVersion marketplaceVersion)
    {
        this._marketPlaceVersion = marketplaceVersion;
    }

    public void setPhoneSignature(String phoneSignature)
    {
        this._phoneSignature = phoneSignature;
    }
}
