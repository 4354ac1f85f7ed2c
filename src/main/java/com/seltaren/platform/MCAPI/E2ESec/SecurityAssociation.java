/*
 * Holds one association's crypto: an AES-128-CTR cipher and an HMAC-SHA1 keyed from the given
 * buffers. Each is built and its flag set only when its key is non-null and its policy names that
 * algorithm. encrypt, decrypt and digest call straight into those objects, so callers in this
 * document check the flags first.
 */
package com.seltaren.platform.MCAPI.E2ESec;

import com.seltaren.foundation.colException.COLException;
import com.seltaren.foundation.crypto.CipherAESCTRNoPadding;
import com.seltaren.foundation.crypto.HMACSHA1;
import com.seltaren.foundation.utils.DataBuffer;

public class SecurityAssociation implements IE2ECrypto {
    private boolean _secrecyEnabled = false;
    private CipherAESCTRNoPadding _aes128ctr = null;

    private boolean _integrityEnabled = false;
    private HMACSHA1 _hmacsha1 = null;

    public SecurityAssociation(
        SecurityPolicy aEncryptionPolicy, DataBuffer anEncryptionKey,
        SecurityPolicy anIntegrityPolicy, DataBuffer anIntegrityKey) {

        if (anEncryptionKey != null && aEncryptionPolicy ==
            SecurityPolicy.eCryptoAES128_CTR) {
            _secrecyEnabled = true;
            _aes128ctr = new CipherAESCTRNoPadding(anEncryptionKey.exportBuffer());
        }
        if(anIntegrityKey != null && anIntegrityPolicy == SecurityPolicy.eIntegrityHMAC_SHA1){
            _integrityEnabled = true;
            _hmacsha1 = new HMACSHA1(anIntegrityKey.exportBuffer());
        }
    }

    public boolean secrecyEnabled() {
        return _secrecyEnabled;
    }

    public boolean integrityEnabled(){
        return _integrityEnabled;
    }

    public int getIVSize() {
        // 0 when no cipher was built; otherwise the cipher's block size.
        return _aes128ctr == null ? 0 : _aes128ctr.getBlockSize();
    }

    public void encrypt(
        DataBuffer aNonce,
        DataBuffer aDest,
        DataBuffer aSrc,
        int aLen) {

        try {
            // A disabled cipher ends up here as a null reference, which the catch wraps in a
            // COLException.
            _aes128ctr.encrypt(aDest, aSrc, aLen, aNonce);
        }
        catch (Exception ex) {
            throw new COLException(this, "Error encrypt: ", ex);
        }
    }

    public void decrypt(
        DataBuffer aNonce,
        DataBuffer aDest,
        DataBuffer aSrc,
        int aLen) {

        try {
            _aes128ctr.decrypt(aDest, aSrc, aLen, aNonce);
        }
        catch (Exception ex) {
            throw new COLException(this, "Error decrypt: ", ex);
        }
    }

    public byte[] digest(DataBuffer aBufferList[]){
        // Hashes the buffers in order as one HMAC input; PacketSecurityProcessor passes a null IV
        // when secrecy is off.
        return _hmacsha1.compute(aBufferList);
    }
}
