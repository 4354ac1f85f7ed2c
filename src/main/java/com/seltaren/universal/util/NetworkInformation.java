/*
 * Reports the device's network and telephony status by asking Android's TelephonyManager and
 * ConnectivityManager on each call, through one lazily created shared instance. The constructor
 * registers a PhoneStateListener whose callbacks keep a private ServiceState copy current and then
 * notify every registered INetworkInformationListener. hasCellularConnection, and through it
 * canSurfAndTalk, read that cached state instead of asking the system. Several queries catch any
 * exception and fall back to a default such as false or "Unknown", so a missing service or
 * NetworkInfo yields that answer instead of an exception. getNetworkCountryCode has no such guard.
 */
package com.seltaren.universal.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.seltaren.universal.miscellaneous.ApplicationModel;
import com.seltaren.foundation.basicLogger.Log;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Locale;

public class NetworkInformation implements INetworkInformation
{
    /**
     * Runs on each service-state change. It copies the new state into _serviceState before
     * notifying, so listeners that call hasCellularConnection see the updated value. Iteration
     * holds the manager's monitor, and null entries are skipped.
     */
    private class phoneStateListener extends PhoneStateListener
    {
        public void onServiceStateChanged(ServiceState serviceState)
        {
            super.onServiceStateChanged(serviceState);
            Log.debug("NetworkInformation: ServiceState Changed to " + serviceState.getState());
            _serviceState.setState(serviceState.getState());

            synchronized (_listenersManager)
            {
                for (INetworkInformationListener listener : _listenersManager)
                {
                    if (listener != null)
                    {
                        listener.networkStateChanged();
                    }
                }
            }
        }
    }

    public static final String CHINA_ISO2_COUNTRY_CODE = "CN";

    private static NetworkInformation _instance;
    
    private Context _context = null;
    private ServiceState _serviceState = null;
    private final ListenersManager<INetworkInformationListener> _listenersManager = new ListenersManager<INetworkInformationListener>();

    /**
     * Reads the context from ApplicationModel, so that model must already hold a context when
     * getInstance is first called. If no telephony service is returned, no listener is registered
     * and _serviceState keeps its initial value for the life of the instance.
     */
    private NetworkInformation()
    {
        _context = ApplicationModel.getInstance().getContext();
        _serviceState = new ServiceState();
        TelephonyManager telephonyManager = (TelephonyManager) _context
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager!= null ) {
           telephonyManager.listen(new phoneStateListener(), PhoneStateListener.LISTEN_SERVICE_STATE);
        }
    }

    /**
     * Synchronized so that concurrent first calls create only one instance, which is kept for the
     * rest of the process.
     */
    public static synchronized NetworkInformation getInstance()
    {
        if (_instance == null)
        {
            _instance = new NetworkInformation();
        }
        return _instance;
    }

    /**
     * Requires cellular service on a non-tablet. A GSM phone then qualifies at once, while a CDMA
     * phone qualifies only on an LTE network or with Wi-Fi connected. For example, CDMA on a
     * non-LTE network without Wi-Fi gives false, as does any other phone type. The debug logging
     * runs first and dereferences both managers and both NetworkInfo objects, so a null from any
     * of them lands in the catch and returns false.
     */
    public boolean canSurfAndTalk()
    {
        boolean result = false;
        try
        {
            TelephonyManager phoneInfo = (TelephonyManager) _context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            ConnectivityManager conInfo = (ConnectivityManager) _context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            
            Log.debug("NetworkInformation.canSurfAndTalk() phone available: " 
                      + conInfo.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isAvailable());
            Log.debug("NetworkInformation.canSurfAndTalk() phone network: " 
                      + phoneInfo.getPhoneType());
            Log.debug("NetworkInformation.canSurfAndTalk() network type: " 
                      + phoneInfo.getNetworkType());
            Log.debug("NetworkInformation.canSurfAndTalk() wifi connected: " 
                      + conInfo.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected());
            Log.debug("NetworkInformation.canSurfAndTalk()  hasCellularConnection() = " 
                      + hasCellularConnection());

            if (hasCellularConnection())
            {
                // we have phone coverage and we know the phone is ready to use
                if (phoneInfo.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM)
                {
                    result = true;
                }
                else if (phoneInfo.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA)
                {
                    if (phoneInfo.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE)
                    {
                        result = true;
                    }
                    else if (conInfo.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected())
                    {
                        // we're on wifi and phone coverage.  You can surf and talk
                        result = true;
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // If a system service or the network info is not available,
            // we might run into a null pointer exception.
            Log.error("Either TelephonyMgr or ConnectivityMgr or NetworkInfo is not initialized.");
        }

        return result;
    }

    /**
     * Returns "Unknown" when the lookup throws and "None" when the operator name is null or empty.
     */
    public String getCarrierName()
    {
        String result = "Unknown";
        try
        {
            TelephonyManager phoneInfo = (TelephonyManager) _context
                    .getSystemService(Context.TELEPHONY_SERVICE);

            result = phoneInfo.getNetworkOperatorName();
            
            if (result == null || result.equals(""))
            {
                result = "None";
            }
        }
        catch (Exception ex)
        {
            // If the telephony service is not available,
            // we might run into a null pointer exception.
        }
        return result;
    }

    /**
     * Returns null when there is no available active network or when the interfaces can't be
     * listed. Otherwise it returns the first non-loopback address found, in interface order and
     * then address order.
     */
    public String getIPAddress()
    {
        if (!isNetworkAvailable())
        {
            return null;
        }

        try
        {
            for (Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces(); networkInterfaces.hasMoreElements();)
            {
                NetworkInterface networkInterface = networkInterfaces.nextElement();
                for (Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses(); inetAddresses.hasMoreElements();)
                {
                    InetAddress inetAddress = inetAddresses.nextElement();
                    if (!inetAddress.isLoopbackAddress())
                    {
                        String addr = inetAddress.getHostAddress();
                        // A value that doesn't match the dotted IPv4 pattern has everything from
                        // the first "%" removed, so "fe80::1%wlan0" becomes "fe80::1".
                        if (!addr.matches("\\b(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\b")) // Check for ipv4 address
                        {
                            addr = addr.split("%")[0]; // else strip off % anything (should be an ipv6 address though)
                        }
                        
                        return addr;
                    }
                }
            }
        }
        catch (SocketException ex)
        {
            return null;
        }
        return null;
    }

    /**
     * Tries the network's country ISO first, except on CDMA phones, then the SIM's, then the
     * current locale's country, moving on whenever a value is null or empty. The result is
     * upper-cased with Locale.US, so "us" becomes "US" whatever the default locale is. No
     * exception is caught here.
     */
    public String getNetworkCountryCode()
    {
        TelephonyManager telephonyMgr = (TelephonyManager) _context
                .getSystemService(Context.TELEPHONY_SERVICE);

        String countryCode = null;

        if (telephonyMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA)
        {
            countryCode = telephonyMgr.getNetworkCountryIso();
        }

        if (countryCode == null || countryCode.equals(""))
        {
            countryCode = telephonyMgr.getSimCountryIso();
        }

        if (countryCode == null || countryCode.equals(""))
        {
            if (LocaleUtil.getLocale() == null)
            {
                // This marker is returned as is, without upper-casing, when no locale is
                // available.
                return "NotAvailable";
            }
            countryCode = LocaleUtil.getLocale().getCountry();
        }
        
        return countryCode.toUpperCase(Locale.US);
    }

    public String getNetworkCountryName()
    {
        // English is paired with the country code only to build a Locale. getDisplayCountry then
        // renders the country name in the default display locale's language.
        Locale l = new Locale("en", getNetworkCountryCode());
        return l.getDisplayCountry();
    }

    /**
     * For a mobile network this returns the subtype name, otherwise the network type name. A null
     * active network throws inside the try and leaves "Unknown".
     */
    public String getRadioType()
    {
        String result = "Unknown";
        try
        {
            ConnectivityManager connectivityManager = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            
            if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
                result = activeNetworkInfo.getSubtypeName();
            else // WIFI type
                result = activeNetworkInfo.getTypeName();
        }
        catch (Exception ex)
        {
            // If any error occurs while trying to get the radio type just swallow the exception
        }
        return result;
    }

    /**
     * True only when the cached service state is in service and the device is not a tablet, so a
     * tablet reports no cellular connection even while it has service.
     */
    public boolean hasCellularConnection()
    {
        return (_serviceState.getState() == ServiceState.STATE_IN_SERVICE && !ApplicationModel
                .getInstance().isATablet()) ? true : false;
    }

    /**
     * False when there is no active network, when that network reports not available, or when the
     * lookup throws.
     */
    public boolean isNetworkAvailable()
    {
        boolean result = false;
        try
        {
            ConnectivityManager connectivityManager = (ConnectivityManager) _context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            result = (activeNetworkInfo != null && activeNetworkInfo.isAvailable()) ? true
                    : false;
        }
        catch (Exception ex)
        {
            // If the connectivity service is not available, we
            // might run into a null pointer exception.
            Log.error("Active network is not available.");
        }
        return result;
    }

    /**
     * Any call state other than idle, such as ringing or off-hook, counts as in use. A failed
     * lookup reports false.
     */
    public boolean isPhoneInUse()
    {
        boolean result = false;
        try
        {
            TelephonyManager phoneInfo = (TelephonyManager) _context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            result = (phoneInfo.getCallState() != TelephonyManager.CALL_STATE_IDLE) ? true
                    : false;
        }
        catch (Exception ex)
        {
            // If the telephony service is not available, we
            // might run into a null pointer exception.
            Log.error("TelephonyManager is not initialized.");
        }
        return result;
    }

    /**
     * A null Wi-Fi NetworkInfo throws inside the try, so this reports false instead.
     */
    public boolean isWifiConnected()
    {
        boolean result = false;
        try
        {
            ConnectivityManager conInfo = (ConnectivityManager) _context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            result = conInfo.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
        }
        catch (Exception ex)
        {
            // If the connectivity service is not available, we
            // might run into a null pointer exception.
            Log.error("ConnectivityMgr is not initialized.");
        }
        return result;
    }

    /**
     * Registers the given instance of INetworkInformationListener to be notified
     * whenever the service state changes.
     */
    public void registerListener(INetworkInformationListener listener)
    {
        // Registered listeners are called from the phone-state callback each time the service
        // state changes.
        _listenersManager.registerListener(listener);
    }

    /**
     * Unregisters the given instance of INetworkInformationListener.
     */
    public void unregisterListener(INetworkInformationListener listener)
    {
        _listenersManager.unregisterListener(listener);
    }
}
