/*
 * Lazily created singleton that answers AudioDeviceState queries from Android connectivity and
 * telephony services. The constructor takes its Context from AppEnvironment and registers a
 * ServiceStateListener. That listener copies each new telephony service state into the shared
 * serviceState field and then calls onChanged on every registered StateListener. isSharing reads
 * that field, and isVideoActive builds on isSharing, so both reflect the last state recorded.
 * Other queries ask the system services afresh on each call.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.seltaren.android.gotomeeting.G2MApplication;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Locale;

public class NetworkInformation implements AudioDeviceState
{
    private final ListenerList<StateListener> listeners;
    private Context context = null;
    private ServiceState serviceState;
    private static AudioDeviceState instance;

    /**
     * Synchronized so that concurrent first calls create only one instance and register only one
     * phone-state listener.
     */
    public static synchronized AudioDeviceState getInstance()
    {
        if (instance == null)
        {
            instance = new NetworkInformation();
        }
        return instance;
    }

    private NetworkInformation()
    {
        listeners = new ListenerList<StateListener>();
        context = AppEnvironment.getInstance().getContext();
        serviceState = new ServiceState();

        TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        telManager.listen(new ServiceStateListener(), PhoneStateListener.LISTEN_SERVICE_STATE);
    }

    /**
     * Returns null when no active network is available or no non-loopback address exists.
     * Otherwise it returns the first non-loopback address of the first interface that has one,
     * which may be IPv6.
     */
    @Override
    public String getMeetingId()
    {
        String ipv4Address = null;
        if (isAudioConnected())
        {
            try
            {
                // Looping through each interface until we find a non-loop back ip address
                for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();)
                {
                    NetworkInterface networkInterface = en.nextElement();

                    for (Enumeration<InetAddress> interfaceAddress = networkInterface.getInetAddresses(); interfaceAddress
                        .hasMoreElements();)
                    {
                        InetAddress linkLocalAddress = interfaceAddress.nextElement();

                        if (!linkLocalAddress.isLoopbackAddress())
                        {
                            ipv4Address = linkLocalAddress.getHostAddress();

                            // An address that is not dotted IPv4 has any percent-sign scope suffix
                            // dropped, e.g. fe80::1%wlan0 becomes fe80::1.
                            if (!ipv4Address.matches("\\b(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\b"))
                            {
                                ipv4Address = ipv4Address.split("%")[0];
                            }
                            return ipv4Address;
                        }
                    }
                }
            }
            catch (SocketException e)
            {
                // nothing to do here
            }
        }
        return ipv4Address;
    }

    @Override
    public void addListener(StateListener listener)
    {
        listeners.add(listener);
    }

    @Override
    public void removeListener(StateListener listener)
    {
        listeners.remove2(listener);
    }

    @Override
    public boolean isAudioConnected()
    {
        NetworkInfo info = null;

        if (context == null)
        {
            Log2.error("NetworkInfo is not initialized ");
        }
        else
        {
            ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            info = conn.getActiveNetworkInfo();
        }

        // A missing context only logs an error, and the result is then false, just as it is when
        // there is no active network.
        return info != null && info.isAvailable();
    }

    @Override
    public boolean isMuted()
    {
        boolean isMuted = false;

        TelephonyManager phone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int callState = phone.getCallState();

        // Both ringing and off-hook count as not idle, so any call activity returns true.
        if (callState != TelephonyManager.CALL_STATE_IDLE)
        {
            isMuted = true;
        }
        return isMuted;
    }

    @Override
    public boolean isVideoActive()
    {
        TelephonyManager phone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // These debug lines query the same services as the checks below; network 0 is
        // ConnectivityManager.TYPE_MOBILE and network 1 is TYPE_WIFI.
        Log2.debug("NetworkInformation.canSurfAndTalk() phone available: " + (conMgr.getNetworkInfo(0) != null && conMgr.getNetworkInfo(0).isAvailable()));
        Log2.debug("NetworkInformation.canSurfAndTalk() phone network: " + phone.getPhoneType());
        Log2.debug("NetworkInformation.canSurfAndTalk() network type: " + phone.getNetworkType());
        Log2.debug("NetworkInformation.canSurfAndTalk() wifi connected: " + conMgr.getNetworkInfo(1).isConnected());
        Log2.debug("NetworkInformation.canSurfAndTalk()  hasCellularConnection() = " + isSharing());

        // True only when isSharing holds and the phone is GSM, or when it is CDMA and is either on
        // LTE or has the Wi-Fi network connected; every other phone type gives false.
        if (isSharing())
        {
            if (phone.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM)
            {
                return true;
            }
            else if (phone.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA)
            {
                if (phone.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE)
                {
                    return true;
                }
                else if (conMgr.getNetworkInfo(1).isConnected())
                {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean isSharing()
    {
        // Reads the state recorded by ServiceStateListener, so before its first callback the
        // result depends on the default ServiceState; on tablets the result is always false.
        boolean isB2B = serviceState.getState() == ServiceState.STATE_IN_SERVICE && !AppEnvironment.getInstance().isTablet();
        return isB2B;
    }

    @Override
    public String getDisplayName()
    {
        // Asks the launcher activity, not the stored context, for the telephony service, then
        // falls back from the network country to the SIM country to the app locale's country.
        TelephonyManager mgr = (TelephonyManager) G2MApplication.launcherActivity.getSystemService(Context.TELEPHONY_SERVICE);
        String countryCode = mgr.getNetworkCountryIso();
        if (countryCode == null || countryCode.equals(""))
            countryCode = mgr.getSimCountryIso();

        if (countryCode == null || countryCode.equals(""))
            countryCode = LocaleManager.getLocale().getCountry();

        // Uppercasing with Locale.US keeps the result the same whatever the device language, e.g.
        // us becomes US.
        return countryCode.toUpperCase(Locale.US);
    }

    @Override
    public String getOrganizerName()
    {
        // Builds an English-language Locale for that country code and returns its country name in
        // the default display language, e.g. DE gives Germany on an English device.
        return (new Locale("en", getDisplayName())).getDisplayCountry();
    }

    class ServiceStateListener extends PhoneStateListener
    {
        private ServiceStateListener()
        {
        }

        @Override
        public void onServiceStateChanged(ServiceState serviceState)
        {
            super.onServiceStateChanged(serviceState);
            Log2.debug("NetworkInformation: ServiceState Changed to " + serviceState.getState());
            // Only the state number is copied into the shared serviceState object, and this
            // happens before listeners are told, so a listener calling isSharing sees the new
            // state.
            NetworkInformation.this.serviceState.setState(serviceState.getState());
            
            // Iteration holds the lock on the listener list and skips null entries.
            synchronized (listeners)
            {
                for (StateListener l : listeners)
                {
                    if (l != null)
                        l.onChanged();
                }
            }
        }
    }
}
