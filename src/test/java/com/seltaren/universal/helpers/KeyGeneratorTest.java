package com.seltaren.universal.helpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import java.security.MessageDigest;
import java.util.Arrays;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The meeting password check rests on the salt signature: every client derives it the same way, as
 * HMAC-SHA1 of the salt under an ANSI X9.42 (SHA-1) key from PBKDF2(password) and the session secret.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KeyGeneratorTest {
    @BeforeClass
    public static void loadNativeLibrary() {
        System.loadLibrary("GoToMeetingJNI");
    }

    private static final byte[] SECRET = "session secret 0123".getBytes();
    private static final byte[] SALT = "sixteen byte salt".substring(0, 16).getBytes();

    private static byte[] concat(byte[]... parts) {
        byte[] all = new byte[0];
        for (byte[] p : parts) {
            int at = all.length;
            all = Arrays.copyOf(all, at + p.length);
            System.arraycopy(p, 0, all, at, p.length);
        }
        return all;
    }

    @Test
    public void saltSignatureFollowsTheDerivationAndDependsOnThePassword() throws Exception {
        byte[] stretched = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                .generateSecret(new PBEKeySpec("opensesame".toCharArray(), SALT, 4096, 256)).getEncoded();
        byte[] secret = concat(stretched, SECRET);
        byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-1")
                .digest(concat(secret, new byte[] {0, 0, 0, 1}, SALT)), 16);
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));

        assertArrayEquals(mac.doFinal(SALT), new KeyGenerator(SECRET, "opensesame", SALT).getSaltSignature());
        assertFalse(Arrays.equals(mac.doFinal(SALT), new KeyGenerator(SECRET, "opensesame!", SALT).getSaltSignature()));
        // the keys of one key set differ by purpose, and key sets differ from each other
        KeyGenerator generator = new KeyGenerator(SECRET, "opensesame", SALT);
        assertFalse(Arrays.equals(generator.getEncryptionKey(2).toByteArray(), generator.getIntegrityKey(2).toByteArray()));
        assertFalse(Arrays.equals(generator.getEncryptionKey(1).toByteArray(), generator.getEncryptionKey(2).toByteArray()));
    }
}
