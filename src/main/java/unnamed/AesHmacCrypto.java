/*
 * Holds an optional cipher and an optional MAC object for one channel behind the Channel
 * interface. isClosed reports whether the cipher was set up and isConnected whether the MAC was.
 * sendData and receiveData run the cipher over a fresh copy of the first byteCount bytes and
 * append the result to output. encodeBuffers returns the MAC over several buffers, and
 * PacketProtector checks the two flags before calling the matching methods.
 */
package unnamed;

import com.seltaren.foundation.crypto.CipherAESCTRNoPadding;
import com.seltaren.foundation.crypto.HMACSHA1;
import com.seltaren.foundation.utils.DataBuffer;

public class AesHmacCrypto implements Channel {
	
	private boolean encrypting;
	private CipherAESCTRNoPadding cipher;

	private boolean authenticating;
	private HMACSHA1 hmac;
	
	/**
	 * Each half is enabled only when its key is non-null and its type matches; otherwise its flag
	 * stays false and its field stays null.
	 */
	public AesHmacCrypto(CryptoType cipherType, DataBuffer cipherKey, CryptoType macType, DataBuffer macKey) {
		this.encrypting = false;
		this.cipher = null;
		this.authenticating = false;
		this.hmac = null;
		if (cipherKey != null && cipherType == CryptoType.AES_CTR) {
			this.encrypting = true;
			this.cipher = new CipherAESCTRNoPadding(cipherKey.d());
		}
		if (macKey != null && macType == CryptoType.HMAC_SHA1) {
			this.authenticating = true;
			this.hmac = new HMACSHA1(macKey.d());
		}
	}
	
	@Override
	public boolean isClosed() {
		return encrypting;
	}

	@Override
	public boolean isConnected() {
		return authenticating;
	}

	@Override
	public int getId() {
		return 16;
	}

	@Override
	public void sendData(DataBuffer nonce, DataBuffer output, DataBuffer data, int byteCount) {
		DataBuffer inBuf = new DataBuffer();
		try {
			if (byteCount > 0) {
				inBuf.a(data, byteCount);
			}
			cipher.b(inBuf, nonce);
			output.a(inBuf);
		} catch (Exception e) {
			throw new CryptoException(this, "Error encrypt: ", e);
		}
	}

	@Override
	public void receiveData(DataBuffer nonce, DataBuffer output, DataBuffer data, int byteCount) {
		DataBuffer inBuf = new DataBuffer();
		try {
			if (byteCount > 0) {
				inBuf.a(data, byteCount);
			}
			cipher.a(inBuf, nonce);
			output.a(inBuf);
		} catch (Exception e) {
			throw new CryptoException(this, "Error decrypt: ", e);
		}
	}

	@Override
	public byte[] encodeBuffers(DataBuffer[] dbs) {
		return hmac.a(dbs);
	}

}
