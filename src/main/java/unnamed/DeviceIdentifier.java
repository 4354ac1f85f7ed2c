/*
 * Builds a device identifier once and caches it in a static field. initDeviceId gathers the
 * telephony device id, the SIM serial and the Android ID, then packs their string hashes into a
 * UUID, or takes a random UUID when all three are absent. The UUID text is hashed with MD5, and
 * the hex digest is folded and Base64-encoded. getDeviceId returns null until initDeviceId has
 * run.
 */
package unnamed;

import android.content.ContentResolver;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class DeviceIdentifier {
    private static String deviceId = null;

    public static String getDeviceId() {
        return deviceId;
    }

    /**
     * Hash the passed string with MD5, fold the hex digest in half with xor
     * and encode the result as base64.
     * 
     * @param input
     *            The string to hash.
     * @return
     *         The base64 encoding of the folded hash.
     */
    private static String hashToBase64(String input) {
        byte[] encoding = null;
        String md5 = md5(input);

        // Get the first half and xor them and then convert to base64
        encoding = md5.getBytes(); // ex. FE7516865A668E44D81209E4F2888D86
        // The digest is hex text, so its bytes are ASCII characters. A 32-character digest gives
        // xorLen 16, and the 16 folded bytes encode to 24 Base64 characters.
        int xorLen = encoding.length / 2;
        for (int i = 0; i < xorLen; i++) {
            encoding[i] = (byte) (encoding[i] ^ encoding[i + xorLen]);
        }
        String base64 = new String(Base64.encode(encoding, 0, xorLen, Base64.NO_WRAP));
        return base64;
    }

    public static void initDeviceId(TelephonyManager telephonyManager, ContentResolver contentResolver) {
        if (deviceId == null) {
            generateDeviceId(telephonyManager, contentResolver);
        }
    }

    private static String md5(String message) {
        String digest = message;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            int length = message.length();
            md.update(message.getBytes(), 0, length);
            // BigInteger drops leading zeros, so the hex string can be shorter than 32 characters;
            // with an odd length such as 31, xorLen is 15 and the last character stays out of the
            // fold.
            digest = new BigInteger(1, md.digest()).toString(16);
        } catch (NoSuchAlgorithmException e) {
            // If MD5 is not available, the input text itself is returned and then folded instead.
            Log2.error("Could not create md5.", e);
        }
        return digest;
    }

    private static void generateDeviceId(TelephonyManager telephonyManager, ContentResolver contentResolver) {
        String tmDevice = "";
        String tmImei = "";
        String androidId = "";

        if (telephonyManager.getDeviceId() != null) {
            tmDevice = telephonyManager.getDeviceId();
        }
        if (telephonyManager.getSimSerialNumber() != null) {
            tmImei = telephonyManager.getSimSerialNumber();
        }
        if (Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) != null) {
            androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID);
        }

        UUID uuid;

        // A random UUID differs on every run, so only a device with none of the three values gets
        // an identifier that changes between process starts.
        if (tmDevice.equals("") && tmImei.equals("") && androidId.equals("")) {
            uuid = UUID.randomUUID();
        } else {
            long l1 = androidId.hashCode();
            long l2 = (long) tmDevice.hashCode() << 32 | tmImei.hashCode();

            uuid = new UUID(l1, l2);

        }

        deviceId = hashToBase64(uuid.toString());
    }

}
