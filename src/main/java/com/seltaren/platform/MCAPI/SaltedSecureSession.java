/*
 * Adds salt-based key setup to the secure session: a KeyGenerator built in configure derives
 * AES-128-CTR and HMAC-SHA1 keys for each SPI, and the session becomes ready once a salt is
 * accepted. With ppks given, the session starts ready. With null ppks, the anchor of the
 * E2ESecInit group's salt channel generates a random salt and publishes it with its signature, and
 * other members check it in handleEpoch. Once ready and with both SPIs at least 1, SAs for those
 * SPIs are created and made the defaults. configure must run before any salt is generated or
 * received, since both paths use the key generator.
 */
package com.seltaren.platform.MCAPI;

import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.foundation.crypto.SecureRandom;
import com.seltaren.foundation.utils.DataBuffer;
import com.seltaren.foundation.utils.IntegerSet;
import com.seltaren.foundation.utils.TextUtil;
import com.seltaren.platform.MCAPI.E2ESec.KeyGenerator;
import com.seltaren.platform.MCAPI.E2ESec.SecurityPolicy;

import java.util.Vector;

public class SaltedSecureSession extends SecureSession
	implements ISecureSessionListener, IChannelListener {
	/**
	 * Number of random bytes the anchor generates for a new salt in handleChannelEnable.
	 */
	public static final int saltLength = 16;

	/**
	 * Salt packet codec: format builds the packet the anchor publishes, and extract fills salt and
	 * signature from a received packet and reports whether both were found.
	 */
	public interface ISaltHandler {
		boolean extract(DataBuffer packet, DataBuffer salt, DataBuffer signature);
		DataBuffer format(DataBuffer salt, DataBuffer signature);
	}
	public static class SaltHandler implements ISaltHandler {
		/**
		 * Wraps one named value as a member element whose value is the base64 text of the buffer;
		 * _getBase64Val relies on this layout.
		 */
		private String _format(String name, DataBuffer value) {
			return "<member><name>" + name +
				"</name><value><base64>" +
				TextUtil.toBase64(value) +
				"</base64></value></member>";
		}
		/**
		 * Finds the token equal to name, expects base64 three tokens after the name token, and
		 * decodes the token after that into result, rewound for reading; result is emptied first,
		 * so it stays empty when the name is absent.
		 */
		private boolean _getBase64Val(String[] tokens, String name, DataBuffer result) throws java.io.IOException {
			result.setLength(0);
			// Stopping seven tokens before the end keeps the lookahead of up to five tokens inside
			// the array: with 20 tokens, index reaches at most 12 and reads up to token 17.
			int endIndex = tokens.length - 7;
			for(int index = 1; index < endIndex; ++index) {
				if(tokens[index].equals("name")) {
					if(tokens[++index].equals(name)) {
						index += 3;
						if(tokens[index].equals("base64")) {
							result.append(TextUtil.fromBase64(tokens[++index]));
							result.rewind();
							return true;
						}
					}
				}
			}
			return false;
		}

		// make a new packet
		public DataBuffer format(DataBuffer salt, DataBuffer signature) {
			DataBuffer result = new DataBuffer();
			try {
				// A zero short precedes the text; extract reads and discards it, so both sides
				// must keep this order.
				result.writeShort(0);
				result.writeUTF("<struct>" +
					_format("Salt", salt) +
					_format("Signature", signature) +
					"<member><name>Version</name><value><int>2</int></value></member></struct>");
			} catch(Exception e) {
				Log.error("Error formatting salt packet: " + e);
			}
			// Rewound so the caller reads the packet from its start.
			result.rewind();
			return result;
		}

		/**
		 * Returns true only when both Salt and Signature are found; any read or decode exception
		 * is logged and yields false, and salt may already be filled when Signature is missing.
		 */
		public boolean extract(DataBuffer packet, DataBuffer salt, DataBuffer signature) {
			boolean result = false;
			try {
				packet.readShort();
				String[] tokens = TextUtil.split(packet.readUTF(), "<>");
				if(_getBase64Val(tokens, "Salt", salt) &&
					_getBase64Val(tokens,"Signature", signature))
				{
					result = true;
				}
			} catch(Exception e) {
				Log.error("Error parsing salt packet: " + e);
			}
			return result;
		}
	}

	// STATE
	private boolean _ready = false;
	/**
	 * SPIs for the default epoch and packet SAs; values below 1 mean unset and are replaced in
	 * handleGroupState.
	 */
	private int _epochSpi = 0, _packetSpi = 0;
	private boolean _dynamic = false;
	private int _saltChannelNum = 0;
	/**
	 * Set once in handleGroupState; while non-null, no further activation or subscription happens.
	 */
	private IMChannel _saltChannel = null;
	private ISaltHandler _handler = new SaltHandler();
	/**
	 * Salt and signature from the last received salt packet; configure validates a non-empty
	 * _salt.
	 */
	private DataBuffer _salt = new DataBuffer();
	private DataBuffer _signature = new DataBuffer();
	private KeyGenerator _keyGenerator = null;

	//////////////////
	// BASIC METHODS
	//////////////////

	public SaltedSecureSession() {
		// Routes SPI lookups that find no SA to handleMissingKeySet, so keys are derived on
		// demand.
		super.setSecurityListener(this);
	}
	// 2 when salts are distributed dynamically, 1 otherwise
	public int getType() {
		return _dynamic ? 2 : 1;
	}

	// by default, salts are formed and distributed properly
	// if that does not meet your requirements, set your own handler
	public void setSaltHandler(ISaltHandler handler) {
		_handler = handler;
	}
	// the request is ignored if a non-zero id was set before
	public void setSaltChannel(int channelId) {
		if(_saltChannelNum != 0) {
			Log.error("Salt channel already set as " + _saltChannelNum);
		} else {
			_saltChannelNum = channelId;
			// The salt channel uses SPI 0 for epochs and packets, the SA that SecureSession
			// registers with no cipher and no integrity check.
			setSpecialSAs(channelId, 0, 0);
		}
	}
	// this method lets you choose the SPIs used with the system-provided key generation facility
	// not required --- system will default (high bits set) if omitted
	public void setDefaultSpi(int epoch, int packet) {
		_epochSpi = epoch;
		_packetSpi = packet;
		_setDefaultSpi();
	}
	/**
	 * Does nothing until the session is ready and both SPIs are at least 1; it is called both when
	 * SPIs are chosen and when readiness changes, so whichever comes last applies them.
	 */
	private void _setDefaultSpi() {
		if(_ready && _epochSpi >= 1 && _packetSpi >= 1) {
			Log.debug("Setting default SPI " + _epochSpi + ", " + _packetSpi);
			// The SAs are created first so setDefaultSAs finds them in the SA table.
			_injectKeySet(_epochSpi);
			_injectKeySet(_packetSpi);
			setDefaultSAs(_epochSpi, _packetSpi);
		}
	}
	// and this method hooks up the system salting mechanism
	// salts are distributed dynamically when ppks is null
	public void configure(DataBuffer origin, String nodePPK, DataBuffer ppks) {
		if(_ready) {
			Log.error("Already initialized.");
		} else {
			_keyGenerator = new KeyGenerator(origin, nodePPK, ppks);
			// Null ppks means salts arrive dynamically, so readiness waits for a salt.
			_dynamic = (ppks == null);
			_ready = !_dynamic;
			// A salt already received is validated now.
			if(_salt.getLength() > 0) _updateSalt();
			_setDefaultSpi();
		}
	}
	private void _updateSalt() {
		// A null result from updateSalt marks the salt as rejected; the event name reports which
		// way it went.
		_ready = _keyGenerator.updateSalt(_salt, _signature) != null;
		_setDefaultSpi();
		String message = _ready ? "E2EsecReady": "E2EsecFailed";
		Log.log(_ready ? 20 : 40, "E2Esec validation: " + message);
		_dispatch(new MSessionEvent(this, message));
	}

	///////////////////////////
	// SalterSession methods //
	///////////////////////////

	// for dynamic salts, the designated node must generate and broadcast a random value
	public void handleGroupState(int groupId, IntegerSet altAnchors) {
		// Default SPIs come from the low six bits of the participant id: id 5 gives epoch SPI 0x85
		// (133) and packet SPI 0xC5 (197).
		int index = getParticipantId() & 0x3f;
		if(_epochSpi < 1) _epochSpi = 0x80 | index;
		if(_packetSpi < 1) _packetSpi = 0xC0 | index;
		super.handleGroupState(groupId, altAnchors);
		// Only in dynamic mode, only for the E2ESecInit group, and only while no salt channel
		// exists.
		if(_dynamic && groupId == GroupEvent.eE2ESecInit && _saltChannel == null) {
			if(altAnchors.isEmpty()) {
				Log.info("Waiting for E2Esec initializer in group " + groupId);
			} else {
				// A participant listed among the anchors opens the multicast salt channel itself;
				// others subscribe to the one anchored at a listed anchor.
				if(altAnchors.contains(getParticipantId())) {
					Log.info("Initializing E2Esec");
					_saltChannel = activate(_saltChannelNum, MChannelParams.eMulticast, null);
				} else {
					Log.info("Configuring E2Esec");
					_saltChannel = subscribe(altAnchors.any(), _saltChannelNum, MChannelParams.eMulticast);
				}
				// Registering this listener is what delivers handleChannelEnable and handleEpoch.
				_saltChannel.subscribe(this);
			}
		}
	}

	// from ISecureSessionListener

	public void handleMissingKeySet(ISecureSession s, int spi) {
		if(_keyGenerator == null) {
			Log.error("Unable to generate E2ESec keys: uninitialized.");
		} else {
			Log.debug("Injecting E2Esec key " + spi);
			_injectKeySet(spi);
		}
	}
	/**
	 * Requires configure to have run, since both keys come from _keyGenerator for this SPI.
	 */
	private void _injectKeySet(int spi) {
		createSA(spi,
			SecurityPolicy.eCryptoAES128_CTR, _keyGenerator.getEncryptionKey(spi),
			SecurityPolicy.eIntegrityHMAC_SHA1, _keyGenerator.getIntegrityKey(spi));
	}

	// from IChannelListener
	// when enabled, the channel's anchor generates and publishes the salt
	public void handleChannelEnable(IMChannel channel) {
		// Only the channel's anchor generates the salt; other members receive it in handleEpoch.
		if(channel.getAnchor() == getParticipantId()) {
			// generate random data
			Log.debug("Generating salt");
			SecureRandom random = new SecureRandom();
			byte[] chunk = random.generateSeed(saltLength);
			DataBuffer salt = new DataBuffer();
			salt.importBuffer(chunk, 0, saltLength);
			// The fresh salt goes to the key generator with no signature, and its return value is
			// published as the signature.
			DataBuffer signature = _keyGenerator.updateSalt(salt, null);
			// The anchor becomes ready directly, without passing through _updateSalt.
			_ready = true;
			_setDefaultSpi();
			// publish
			Log.debug("Publishing salt");
			Vector v = new Vector();
			v.addElement(_handler.format(salt, signature));
			// The packet goes out as a one-element atomic epoch, which receivers read in
			// handleEpoch.
			channel.sendEpochAtomic(v);
			_dispatch(new MSessionEvent(this, "E2EsecReady"));
		}
	}
	public void handleEpoch(IMChannel channel, MEpoch epoch) {
		// Reads one packet taken from the epoch's working set; the anchor sends a single packet
		// per salt epoch.
		DataBuffer packet = channel.getPacket(epoch.getStream(),
			epoch.working.any())
		.data;
		_handler.extract(packet, _salt, _signature);
		// _updateSalt runs whatever extract returned.
		_updateSalt();
	}
}
