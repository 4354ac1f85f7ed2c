/*
 * Builds a short device identifier once and caches it in a static field. init derives a UUID from
 * the telephony device id, the SIM serial and the Android ID, or takes a random UUID when all
 * three are empty. It then hashes the UUID text with MD5, folds the hex digest in half with XOR
 * and Base64-encodes the folded half. getDeviceID returns null until init has run.
 */
package com.seltaren.universal.util;

import android.content.ContentResolver;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.seltaren.foundation.basicLogger.Log;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class DeviceID 
{
    private static String _deviceId = null;
    
    /**
     * The hex text returned by md5 is treated as bytes. For a 32-character digest, len is 16, and
     * each of the first 16 bytes is XORed with the byte 16 positions later. Only those 16 bytes
     * are encoded, giving a 24-character Base64 string.
     */
    private static String generateMachineId(String source) 
    {
        byte[] input = md5(source).getBytes();
        final int len = input.length / 2;
        for (int i = 0; i < len; i++) 
        {
            input[i] = (byte) (input[i] ^ input[i + len]);
        }
        
        //
        // The hash is folded in half and only the first half is
        // base64 encoded to keep the id readable.
        //
        return new String(Base64.encode(input, 0, len, Base64.NO_WRAP));
    }
    
    public static String getDeviceID()
    {
        return _deviceId;
    }
    
    public static void init(final TelephonyManager tel, final ContentResolver resolver)
    {
        // Only the first call builds the id; later calls keep the cached value even if their
        // arguments differ.
        if (null == _deviceId)
            setDeviceID(tel, resolver);
    }
    
    /**
     * If MD5 is unavailable, the input string is returned unchanged. BigInteger.toString(16) drops
     * leading zeros, so the digest can be shorter than 32 characters.
     */
    private static String md5(String s) 
    {
        String digest = s;
        try 
        {
            MessageDigest md = MessageDigest.getInstance("MD5");
            
            md.update(s.getBytes(), 0, s.length());
            digest = new BigInteger(1, md.digest()).toString(16);
        } 
        catch (NoSuchAlgorithmException e) 
        {
            Log.error("Could not create md5.", e);
        }
        
        return digest;
    }

    private static void setDeviceID(final TelephonyManager tel, final ContentResolver resolver)
    {  
        //Build the base UUID from the device identifiers
        UUID baseId = null;
        String deviceId = "";
        String simSerialNumber = "";
        String android_id = "";
        if (tel.getDeviceId() != null)
        {
            deviceId = tel.getDeviceId();
        }
        if (tel.getSimSerialNumber() != null)
        {
            simSerialNumber = tel.getSimSerialNumber();
        }
        if (Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID) != null)
        {
            android_id = Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID);
        }
	
        if ( deviceId.equals("") && simSerialNumber.equals("") && android_id.equals("") )//if all else fails get a random UUID
        {
            baseId = UUID.randomUUID();
        } 
        else 
        {
            // The Android ID hash fills the most significant 64 bits. The least significant 64
            // bits combine the device id hash, shifted up by 32 bits, with the SIM serial hash.
            baseId = new UUID(android_id.hashCode(),	((long) deviceId.hashCode() << 32)| simSerialNumber.hashCode());
        }
	    
        _deviceId = generateMachineId(baseId.toString());
    }
}
