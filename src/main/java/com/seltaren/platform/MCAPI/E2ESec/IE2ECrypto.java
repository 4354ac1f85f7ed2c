package com.seltaren.platform.MCAPI.E2ESec;

import com.seltaren.foundation.utils.DataBuffer;

public interface IE2ECrypto
{
	/**
	 * encrypt and decrypt both take nonce, destination, source and the length of source to use.
	 */
	public abstract void encrypt(DataBuffer aNonce, DataBuffer aDest, DataBuffer aSrc, int aLen);
	public abstract void decrypt(DataBuffer aNonce, DataBuffer aDest, DataBuffer aSrc, int aLen);
	public abstract boolean secrecyEnabled();
	public abstract boolean integrityEnabled();
	public abstract int getIVSize();
	
	public abstract byte[] digest(DataBuffer[] aBufferList);
}
