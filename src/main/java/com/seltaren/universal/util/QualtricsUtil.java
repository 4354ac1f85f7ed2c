/*
 * Builds URL-encoded query-string fragments that describe the device, app, network and current
 * session. Each fragment starts with "&" so it can be appended to an existing URL. Values are read
 * fresh from NetworkInformation, the build info and the app models on each call. The statically
 * injected organizer model must be set before getDeviceMetaData runs.
 */
package com.seltaren.universal.util;

import android.content.DialogInterface;
import android.os.Build;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.seltaren.universal.helpers.VersionCheck;
import com.seltaren.universal.helpers.preferences.G2MSharedPreferences;
import com.seltaren.universal.miscellaneous.ApplicationModel;
import com.seltaren.universal.models.IOrganizerModel;
import com.seltaren.universal.models.OutOfSessionModel;
import com.google.inject.Inject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Utility class for common Qualtrics needs like url encoding and meta-data handling
 */
public class QualtricsUtil
{    
    @Inject
    private static IOrganizerModel _organizerModel;

    public static class ErrorDialogKeyListener implements DialogInterface.OnKeyListener
    {
        /**
         * Consumes the back key by dismissing the dialog. Returning false for every other key
         * leaves it to the dialog's default handling.
         */
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
        {
            boolean keyWasHandled;
            switch (keyCode)
            {
                case KeyEvent.KEYCODE_BACK:
                    dialog.dismiss();
                    keyWasHandled = true;
                    break;
                default:
                    keyWasHandled = false;
                    break;
            }
            return keyWasHandled;
        }
    }
    
    /**
     * A null input becomes the literal "Unknown", so callers always get text. URLEncoder turns
     * spaces into "+", so "Galaxy S" becomes "Galaxy+S".
     */
    public static String URLEncode(String text)
    {
        if (text == null)
        {
            return "Unknown";
        }
        else
        {
           
            try 
            {
                return URLEncoder.encode(text, "UTF-8");
            }
            catch (UnsupportedEncodingException unused)
            {
                // UTF-8 is supported so this code should not be executed.
                return text;
            }
        }
    }

    public static String getDeviceMetaData()
    {
        String deviceId = URLEncode(DeviceID.getDeviceID());
        
        // The neon value is appended without encoding. The locale is the language code upper-cased
        // in the default locale, so "en" becomes "EN".
        String metaData = "&osversion=" +URLEncode(Build.VERSION.RELEASE)
            + "&appversion="+URLEncode(VersionCheck.getInstance().getVersion())
            + "&mid="+deviceId
            + "&carrier="+URLEncode(NetworkInformation.getInstance().getCarrierName())
            + "&radio="+URLEncode(NetworkInformation.getInstance().getRadioType())
            + "&formfactor=" + URLEncode(ApplicationModel.getInstance().isATablet() ? "Tablet" : "Phone")
            + "&manufacturer=" + URLEncode(Build.MANUFACTURER)
            + "&model=" + URLEncode(Build.MODEL)
            + "&country=" + URLEncode(NetworkInformation.getInstance().getNetworkCountryCode())
            + "&locale=" + URLEncode(LocaleUtil.getLocale().getLanguage().toUpperCase())
            + "&hdfaces=" + URLEncode(Boolean.toString(G2MSharedPreferences.getHDFacesEnabled()))
            + "&neon=" + CPUInfo.isNeon();
        
        if (_organizerModel.isLoggedIn())
        {
            // The email is URL-encoded like the other values.
            metaData += "&email=" + URLEncode(_organizerModel.getEmail());
        }
        
        // Encoded values contain no spaces, so this only changes text that was appended without
        // URLEncode, such as the neon value.
        return metaData.replaceAll(" ", "+");
    }
    
    public static String getSessionMetaData()
    {
        String prd = URLEncode(OutOfSessionModel.getInstance().getProduct().name());
        String amid = URLEncode(OutOfSessionModel.getInstance().getAmid());
        
        String sid = OutOfSessionModel.getInstance().getSessionId();
        // Only a non-empty id is encoded. A null id skips URLEncode and is concatenated as the
        // text "null" instead of becoming "Unknown".
        sid = TextUtils.isEmpty(sid) ? sid : URLEncode(sid);
        
        String sessionMetaData = "&prd="+prd
                + "&amid=" + amid
                + "&sid=" + sid
                + "&stid=" + URLEncode(OutOfSessionModel.getInstance().getSessionTrackingId())
                + "&role=" + URLEncode(OutOfSessionModel.getInstance().getRole())
                + "&audio=" + URLEncode(OutOfSessionModel.getInstance().getAudioMode());
        return sessionMetaData.replaceAll(" ", "+");
    }
}
