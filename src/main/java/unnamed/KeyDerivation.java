package unnamed;

import com.seltaren.foundation.crypto.HMACSHA1;
import com.seltaren.foundation.crypto.PbKdf2SHA1;
import com.seltaren.foundation.crypto.SHA1;
import com.seltaren.foundation.utils.DataBuffer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Base material is a 32-byte PBKDF2 output of the password, if given, followed by the secret.
 * Every key is 16 bytes from KeyDeriver with SHA1.
 */
public class KeyDerivation {

    private DataBuffer buffer;
    public byte[] salt;

    /**
     * Creates the key material
     * @param secret A secret shared between all participants
     * @param password (optional param) user supplied password
     * @param salt Random bytes used to salt the created keys
     */
    public KeyDerivation(byte[] secret, String password, byte[] salt) {

        buffer = new DataBuffer();
        this.salt = salt;
        try {
            // A null or empty password adds nothing, leaving only the secret.
            if (password != null && password.length() != 0) {
                // Pass the password through PBKDF2 with 4096 iterations
                byte[] derivedPassword = new byte[32];
                // getBytes uses the platform default charset, so peers must agree on it.
                PbKdf2SHA1.derive(password.getBytes(StandardCharsets.UTF_8), salt, derivedPassword,
                        4096);

                // Add password to the secret in our key
                buffer.write(derivedPassword);
            }

            if (secret != null && secret.length != 0) {
                buffer.write(secret);
            }

        } catch (Exception e) {
            throw new CryptoException(this, "Error creating secret.", e);
        }

        buffer.a();
    }

    /**
     * Derive the encryption key for the given key index
     * @param keyIndex
     * @return bytes composing the crypto key
     */
    public DataBuffer deriveKey(int keyIndex) {

        SHA1 digest = new SHA1();
        KeyDeriver kdfrv = new KeyDeriver();

        DataBuffer derivedKey = kdfrv.deriveKey(buffer.d(),
                deriveSalt(keyIndex, 0),
                16, digest);

        derivedKey.a();

        return derivedKey;
    }


    /**
     * Create an HMAC-SHA1 signature of the salt
     * @return signature bytes
     */
    public byte[] computeSignature() {

        DataBuffer[] saltBuffer = new DataBuffer[1];
        saltBuffer[0] = new DataBuffer();
        try {
            saltBuffer[0].write(salt);
            saltBuffer[0].a();

        } catch (IOException e) {
            throw new CryptoException(this,
                    "_createSignature() Failed to write salt into " +
                    "saltBuffer", e);
        }

        SHA1 digest = new SHA1();
        KeyDeriver kdfrv = new KeyDeriver();

        DataBuffer derivedKey = kdfrv.deriveKey(buffer.d(), salt,
                16, digest);
        derivedKey.a();

        // Compute the HashedMessageAuthenticationCode with our derivedKey
        HMACSHA1 hmacsha = new HMACSHA1(derivedKey.d());
        return  hmacsha.a(saltBuffer);
    }


    /**
     * Derive a salt from the salt, the key index and the key type
     * @param keyIndex Index of the key set
     * @param keyType Type of key
     * @return byte Table of Salt bytes
     */
    public byte[] deriveSalt(int keyIndex, int keyType) {

        DataBuffer buffer = new DataBuffer();

        try {
            if (salt != null && salt.length != 0) {
                buffer.write(salt);
            }

            buffer.writeByte(keyIndex);

            buffer.writeByte(keyType);

            buffer.a();
        } catch (Exception e) {
            throw new CryptoException(this, "Error deriving Salt.", e);
        }

        return buffer.d();
    }


    /**
     * Derive the alternate crypto key for the given key index, used for
     * the HMACSHA1 signature of packets
     * @param keyIndex 
     * @return bytes composing the crypto key
     */
    public DataBuffer deriveAltKey(int keyIndex) {

        SHA1 digest = new SHA1();
        KeyDeriver kdfrv = new KeyDeriver();

        DataBuffer derivedKey = kdfrv.deriveKey(buffer.d(),
                deriveSalt(keyIndex, 1),
                16, digest);
        derivedKey.a();

        return derivedKey;
    }
}
