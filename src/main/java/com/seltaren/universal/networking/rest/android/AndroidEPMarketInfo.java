/*
 * Holds plain values that callers fill in one by one through setters; the class does no parsing or
 * validation itself.
 */
package com.seltaren.universal.networking.rest.android;

public class AndroidEPMarketInfo {

    /**
     * Strings stay null until their setters run, and the force-upgrade flag starts false.
     */
    private String _androidMarketEPVersion;
    private String _marketplaceURL;
    private boolean _forceAndroidEPUpgrade;
    private String _minCompatibleNativeEPVersion;
    /**
     * Dialout and camera sharing start enabled, so they read true unless a setter turns them off.
     */
    private boolean _isDialoutEnabled = true;
    private boolean _isCameraSharingEnabled = true;

    /**
     * The empty constructor leaves every field at its declared default; values are supplied
     * afterwards through the setters.
     */
    public AndroidEPMarketInfo() {

    }

    public String getAndroidMarketEPVersion() {
        return _androidMarketEPVersion;
    }

    public String getMarketplaceURL() {
        return _marketplaceURL;
    }

    public String getMinCompatibleNativeEPVersion() {
        return _minCompatibleNativeEPVersion;
    }

    public boolean isCameraSharingEnabled() {
        return _isCameraSharingEnabled;
    }

    public boolean isDialoutEnabled() {
        return _isDialoutEnabled;
    }

    public boolean isForceAndroidEPUpgrade() {
        return _forceAndroidEPUpgrade;
    }

    public void setAndroidMarketEPVersion(String androidMarketEPVersion) {
        _androidMarketEPVersion = androidMarketEPVersion;
    }

    public void setCameraSharingEnabled(boolean isCameraSharingEnabled) {
        _isCameraSharingEnabled = isCameraSharingEnabled;
    }

    public void setDialoutEnabled(boolean isDialoutEnabled) {
        _isDialoutEnabled = isDialoutEnabled;
    }

    public void setForceAndroidEPUpgrade(boolean forceAndroidEPUpgrade) {
        _forceAndroidEPUpgrade = forceAndroidEPUpgrade;
    }

    public void setMarketplaceURL(String marketplaceURL) {
        _marketplaceURL = marketplaceURL;
    }

    public void setMinCompatibleNativeEPVersion(String minCompatibleNativeEPVersion) {
        _minCompatibleNativeEPVersion = minCompatibleNativeEPVersion;
    }

}
