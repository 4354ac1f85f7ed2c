/*
 * Encrypts and decrypts Java-serialized objects with AES under a raw key supplied by the caller,
 * and creates fresh 256-bit keys for that use. encrypt serializes the object to bytes before
 * enciphering them. decrypt reverses both steps and casts the object it reads to the caller's
 * type, so the same key bytes must be used in both directions.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Internal crypto helper class.
 * Used for internal use only.
 *
 */
class CryptoHelper {

  private SecretKey createSecretKey() throws NoSuchAlgorithmException {
    SecureRandom secureRandom = new SecureRandom();
    KeyGenerator keyGen = KeyGenerator.getInstance("AES");
    // 256 bits gives a 32-byte array from generateKeyBytes.
    keyGen.init(256, secureRandom);

    return keyGen.generateKey();
  }
    
  public <T> T decrypt(byte[] content, byte[] key) throws Exception {
    if(null == content) {
      // Null content yields null rather than an error, matching encrypt, which returns null for a
      // null object.
      return null;
    }
    Cipher c = Cipher.getInstance("AES");
    c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, 0, key.length, "AES"));
    
    byte[] decrypted = c.doFinal(content);
    ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(decrypted));
    // The cast is unchecked, so a type mismatch only surfaces as a ClassCastException where the
    // caller uses the result.
    T result = (T) ois.readObject();
    
    return result;
  }
  
  public byte[] generateKeyBytes() {
    try {
      return createSecretKey().getEncoded();
    } catch (Exception e) {
      G2MLog.error("G2MCryptoHelper :: Exception in getSecretKey()", e);
    }
    // Returns null when key creation fails. encrypt and decrypt read key.length, so a null key
    // from here must not reach them.
    return null;
  }
  
  public <T> byte[] encrypt(T object, byte[] key) throws Exception {
    if(null == object) {
      return null;
    }
    Cipher c = Cipher.getInstance("AES");
    c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, key.length, "AES"));

    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    ObjectOutputStream oos = new ObjectOutputStream(baos);
    oos.writeObject(object);    
    
    byte[] encInfo = c.doFinal(baos.toByteArray());
    return encInfo;
  }
  
}
