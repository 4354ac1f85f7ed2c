/*
 * Contract for querying the device's network state, including IP address, Wi-Fi and cellular
 * connectivity, radio type, carrier and country. Listeners can register to be told, without
 * details, when that state changes.
 */
package com.seltaren.universal.util;

public interface INetworkInformation 
{
    public interface INetworkInformationListener
    {        
        public void networkStateChanged();        
    }
    public String getIPAddress();
    public boolean hasCellularConnection();
    public boolean isWifiConnected();
    public boolean isNetworkAvailable();
    public boolean isPhoneInUse();    
    public boolean canSurfAndTalk();
    public void registerListener(INetworkInformationListener listener);
    public void unregisterListener(INetworkInformationListener listener);
    public String getRadioType();
    public String getCarrierName();
    public String getNetworkCountryCode();
    public String getNetworkCountryName();
}
