/*
 * Keeps a table of security associations keyed by SPI and gives each channel a SecureChannel
 * sharing one PacketSecurityProcessor, which is given this session as its SA manager. Channels use
 * a default epoch/packet crypto pair, except one special channel with its own pair. When a lookup
 * finds no SA, the listener is asked to create one and the lookup is repeated.
 */
package com.seltaren.platform.MCAPI;

import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.foundation.colException.COLException;
import com.seltaren.foundation.utils.DataBuffer;
import com.seltaren.foundation.utils.IntKeyedHashtable;
import com.seltaren.platform.MCAPI.E2ESec.ChannelCryptos;
import com.seltaren.platform.MCAPI.E2ESec.IE2ECrypto;
import com.seltaren.platform.MCAPI.E2ESec.ISecurityAssociationManager;
import com.seltaren.platform.MCAPI.E2ESec.PacketSecurityProcessor;
import com.seltaren.platform.MCAPI.E2ESec.SecurityAssociation;
import com.seltaren.platform.MCAPI.E2ESec.SecurityPolicy;
import com.seltaren.platform.transportLayer.ChannelUUId;

public class SecureSession extends MSession implements ISecureSession, ISecurityAssociationManager {

	/**
	 * SPI-to-crypto table; entry 0 holds the null SA, which createSA refuses to replace.
	 */
	private IntKeyedHashtable _sadb = new IntKeyedHashtable();
	private ChannelCryptos _defaultCryptos = new ChannelCryptos();

	// the one channel with its own SAs
	private int _specialChannel = 0;
	private ChannelCryptos _specialCryptos = new ChannelCryptos();
	// notified when a key set is missing
	private ISecureSessionListener _secEvtListener = null;
	private PacketSecurityProcessor _psp;

	public SecureSession() {
		_psp = new PacketSecurityProcessor(this);
		// always allow a null SA
		IE2ECrypto crypto = new SecurityAssociation(SecurityPolicy.eCryptoNone, null, SecurityPolicy.eIntegrityNone, null);
		_sadb.put(0, crypto);
	}
	public int getType() {
		return 1;
	}
	protected MChannel _createChannel(int type, ChannelUUId chuu) {
		// Every channel shares this processor and lock, so security work is serialized with the
		// session.
		return new SecureChannel(type, chuu, _psp, _sessionLock);
	}
	public void setSecurityListener(ISecureSessionListener listener) {
		synchronized(_sessionLock) {
			_secEvtListener = listener;
		}
	}
	public void setDefaultSAs(int epochSpi, int packetSpi) {
		if(epochSpi == 0 || packetSpi == 0)
			Log.warn("SecureSession: Setting NULL SA as default -- this by-passes E2Esec.");
		synchronized(_sessionLock) {
			_defaultCryptos.epochSpi = epochSpi;
			// Cryptos are looked up at the time of the call; createSA later passes new SAs to both
			// sets as well.
			_defaultCryptos.epochCrypto = (IE2ECrypto) _sadb.get(epochSpi);
			_defaultCryptos.packetSpi = packetSpi;
			_defaultCryptos.packetCrypto = (IE2ECrypto) _sadb.get(packetSpi);
		}
	}
	// for a special channel, override the default
	// these settings apply only to the indicated channel
	// you can only set special crypto settings for one channel
	public void setSpecialSAs(int channel, int epochSpi, int packetSpi) {
		// A second call throws, whatever channel it names.
		if(_specialChannel != 0) throw new COLException(this, "SA already set for special channel");
		synchronized(_sessionLock) {
			_specialChannel = channel;
			_specialCryptos.epochSpi = epochSpi;
			_specialCryptos.epochCrypto = (IE2ECrypto) _sadb.get(epochSpi);
			_specialCryptos.packetSpi = packetSpi;
			_specialCryptos.packetCrypto = (IE2ECrypto) _sadb.get(packetSpi);
		}
	}
	// create a security association
	public void createSA(int spi,
		SecurityPolicy cryptoPolicy, DataBuffer cryptoKey,
		SecurityPolicy integrityPolicy, DataBuffer integrityKey)
	{
		// SPI 0 is rejected so the null SA stays in place.
		if(spi == 0) throw new COLException(this, "NULL SA is reserved");
		SecurityAssociation tmp = new SecurityAssociation(cryptoPolicy, cryptoKey,
			integrityPolicy, integrityKey);
		synchronized(_sessionLock) {
			_sadb.put(spi, tmp);
			// Both crypto sets are handed the new SA along with its SPI.
			_defaultCryptos.update(spi, tmp);
			_specialCryptos.update(spi, tmp);
		}
	}
	// ISecurityAssociationManager implementation
	public IE2ECrypto getCrypto(int spi) {
		synchronized(_sessionLock) {
			// On a miss the listener may add the SA, as SaltedSecureSession does through createSA;
			// the second get returns it, or null if none was added.
			if(_sadb.get(spi) == null) {
				if(_secEvtListener == null) {
					return null;
				}
				_secEvtListener.handleMissingKeySet(this, spi);
			}
			return (IE2ECrypto) _sadb.get(spi);
		}
	}
	// resolve for a particular channel
	public ChannelCryptos getChannelCryptos(int channel) {
		// While no special channel is set, _specialChannel is 0, so channel number 0 resolves to
		// the special set.
		return (channel == _specialChannel) ? _specialCryptos :_defaultCryptos;
	}
}
