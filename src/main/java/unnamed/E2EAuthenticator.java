/*
 * Sets up end-to-end packet keys through a salt channel. The publishing side calls publishSalt: it
 * makes a random 16-byte salt, signs it with keys derived from the shared secret, sends salt,
 * signature and version as XML, and injects keys at once. The subscribing side calls
 * subscribeToSalt and waits for onChannelEpoch, which parses the salt and signature and tries
 * verifyPassword with no password; submitPassword retries with one. A successful check injects key
 * sets 1 and 2 and registers this object for missing-key events, which onSessionEvent answers by
 * deriving that index. Failures reach the listener as numeric codes.
 */
package unnamed;

import android.util.Base64;

import com.seltaren.foundation.utils.DataBuffer;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Vector;

public class E2EAuthenticator implements ChannelListener2, SessionEventHandler {
    private SessionManager session;
    private Channel2 channel;
    private SaltChannelListener listener;
    /**
     * keys is derived in publishSalt or verifyPassword and reset to null when a signature check
     * fails.
     */
    private KeyDerivation keys = null;
    private byte [] sharedSecret = null;
    /**
     * This is the version this side writes and requires; a received version 1 is accepted only
     * with an empty password.
     */
    private int expectedVersion = 2;
    private int receivedVersion = 0;
    private byte [] salt = null;
    private byte [] signature = null;
    /**
     * The attempt counter is never reset, so it counts across every verifyPassword call on this
     * object.
     */
    private int passwordAttempts = 0;

    private void notifyListener(int error) {
        if (listener != null) {
            listener.onFailed(error);
        }
    }

    private void injectKeys() {
        // The field is already typed SessionManager, so this branch is taken only when session is
        // null, for example after dispose.
        if (!(session instanceof SessionManager)) {
            Log2.error("Unable to inject keys since session is not of type " +
                       "ISecureSession");
        } else {
            SessionManager session = this.session;
            // Inject base keys
            session.setupCrypto(
                1,
                CryptoType.NO_CIPHER, null,
                CryptoType.HMAC_SHA1,
                keys.deriveAltKey(1));

            session.setupCrypto(2,
                                CryptoType.AES_CTR,
                                keys.deriveKey(2),
                                CryptoType.HMAC_SHA1,
                                keys.deriveAltKey(2));

            session.setChannelState(1, 2);

            session.setEventListener(this);
        }
    }

    private synchronized void verifyPassword(String password) {
            // && binds tighter than ||, so this accepts version 1 with a null or empty password,
            // or version 2 with any password. For example, version 1 with password "abc" falls to
            // the incompatible-version branch.
            if (receivedVersion == 1 &&
                (password == null || password.length() == 0) ||
                receivedVersion == expectedVersion) {
                // The counter rises before the check, and the automatic passwordless try from
                // onChannelEpoch also uses one of the three attempts.
                passwordAttempts++;
                keys = new KeyDerivation(sharedSecret, password, salt);
                // The signature is recomputed locally from the shared secret, the optional
                // password and the received salt; a match means both sides used the same inputs.
                if (!Arrays.equals(keys.computeSignature(), signature)) {
                    keys = null;
                    if (passwordAttempts >= 3) {
                        Log2.info("Maximum number of password attempts expired.");
                        notifyListener(4);
                    } else {
                        // Below three attempts, a failed empty password means the secret or salt
                        // data disagree (code 1), while a non-empty one is reported as a wrong
                        // password (code 3).
                        if (password == null || password.length() == 0) {
                            Log2.error("There was a problem with the salt " +
                                       "channel data");
                            notifyListener(1);
                        } else {
                            Log2.info(
                                "An invalid meeting password was used");
                            notifyListener(3);
                        }
                    }

                } else {
                    injectKeys();
                    Log2.info("E2ESec is initialized.");
                    if (listener != null) {
                        try {
                            // If onSucceeded throws, failure code 1 is reported even though the
                            // keys are already injected.
                            listener.onSucceeded();
                        } catch (Exception e) {
                            Log3.log(
                                "SaltChannelHandler.verifyPassword: Error " +
                                "notifying listeners", e);
                            notifyListener(1);
                        }
                    }
                }
            } else {
                Log2.error(
                    "Incompatible E2ESec version received: " +
                    receivedVersion +
                    " expected: " +
                    expectedVersion);
                notifyListener(1);
            }
    }

    /**
     * Derives and installs both keys for a single index, as requested by a missing-key event.
     */
    private void injectKey(SessionManager session, int keyIndex) {
        Log2.info("Injecting E2Esec key " + keyIndex + " for participant " + session.getParticipantId());
        session.setupCrypto(keyIndex,
                            CryptoType.AES_CTR,
                            keys.deriveKey(keyIndex),
                            CryptoType.HMAC_SHA1,
                            keys.deriveAltKey(keyIndex));
    }

    public void dispose() {
        Log2.debug("E2EAuthenticator.dispose()");
        // dispose clears the session and key inputs but leaves keys, channel and listener as they
        // are.
        session = null;
        sharedSecret = null;
        salt = null;
        signature = null;
    }

    public synchronized void setListener(SaltChannelListener listener){
        this.listener = listener;
    }

    public void submitPassword(String password) {
        verifyPassword(password);
    }

    @Override
    public void onChannelReady(Channel2 channelState) {
        // Not used.
    }

    @Override
    public synchronized void onChannelEpoch(Channel2 channelState, Epoch epoch) {
        try {
            Log2.info(".handleEpoch()");

            // An empty epoch is only logged; the listener is not notified.
            if ((epoch.workingSet == null) || (epoch.workingSet.isEmpty())) {
                Log2.error("SaltChannelHandler.handelEpoch: epoch working " +
                    "set is empty.");
            } else {
                // Only the first packet of the working set is read as the salt message.
                int packetId = epoch.workingSet.first();
                Packet packet = channelState.getPacket2(epoch.getStreamId(), packetId);
                XmlStruct xml = new XmlStruct(new DefaultXmlBuilderFactory());
                xml.parseXml(packet.data.d());

                Log2.info("Initializing E2Esec.");

                receivedVersion = xml.getInt("Version");
                salt = Base64.decode(xml.getBase64("Salt"), Base64.DEFAULT);
                signature = Base64.decode(xml.getBase64("Signature"),
                                                          Base64.DEFAULT);

                // The channel listener is cleared after the salt fields are parsed and before
                // verification runs.
                channelState.clearListener();

                if (MeetingInfoModelImpl.getInstance().getMeetingInfo().skipsPasswordVerification()) {
                    // When verification is skipped, code 2 is sent and no keys are injected.
                    this.notifyListener(2);
                }else{
                            // Trying without password
                        verifyPassword(null);
                }
            }
        } catch (Exception e) {
            // Any exception, including an XML or Base64 parse failure, is reported as code 1.
            Log3.log("SaltChannelHandler.handelEpoch: channel " +
                     channelState.getChannelId() + ":" +
                     channelState.getChannelType() + " epoch stream " +
                     epoch.getStreamId(), e);
            notifyListener(1);
        }
    }

    // Missing key set event.
    @Override
    public void onSessionEvent(SessionManager session, int keyIndex) {
        Log2.info("Handle missing key set " + keyIndex + " for participant " + session.getParticipantId());
        injectKey(session, keyIndex);
    }

    public synchronized void publishSalt(SessionManager session,
                                         byte [] sharedSecret,
                                         int channelId) {
        this.session = session;
        this.sharedSecret = sharedSecret;

        session.setWindow(channelId, 0, 0);

        IntSet e = new IntSet();
        e.add(2);

        channel = this.session.createChannel(channelId, 1);

        // A fresh random salt is drawn on every publish.
        salt = new byte[16];
        SecureRandom rand = new SecureRandom();
        rand.nextBytes(salt);

        // The publisher never mixes in a password, so a subscriber's passwordless try matches
        // whenever both sides hold the same secret.
        keys = new KeyDerivation(this.sharedSecret, null, salt);
        signature = keys.computeSignature();

        XmlStruct xml = new XmlStruct(new DefaultXmlBuilderFactory());
        xml.setBase64("Salt", Base64.encodeToString(salt, Base64.NO_WRAP));
        xml.setBase64("Signature", Base64.encodeToString(signature,
            Base64.NO_WRAP));
        xml.setInt("Version",
                   expectedVersion);

        byte [] xmlFormattedData;
        DataBuffer data = new DataBuffer();

        try {
            xmlFormattedData = xml.toBytes();
            // The XML bytes are written with a length prefix ahead of them.
            data.writeInt(xmlFormattedData.length);
            data.write(xmlFormattedData);
            data.a();
        } catch (IOException e1) {
            Log2.error("Failed to serialize data to publish salt for end to " +
                       "end encryption.");
            notifyListener(1);
            return;
        }
        data.d();
        Vector packetContentsArray = new Vector();
        packetContentsArray.add(data);
        // Keys are injected only after the salt packet has been sent.
        if (!channel.sendPackets(packetContentsArray)) {
            Log2.error("Failed to write epoch to publish salt for end to end encryption.");
            notifyListener(1);
        } else {
            injectKeys();
        }
    }

    public synchronized void subscribeToSalt(SessionManager session,
                                             byte [] sharedSecret,
                                             int channelID, int stream) { 

        this.session = session;
        this.sharedSecret = sharedSecret;

        try {
            // A failed subscription is only logged here; the null check below then reports code 1.
            channel = this.session.subscribeChannel(stream, channelID, 1);
        } 
        catch (Exception e) {
            Log3.log("Unable to subscribe to channel", e);
        }

        if (channel != null) {
            channel.setListener(this);
            // Can not inject keys until salt is received
        } else {
            Log2.error("Failed to subscribe to salt channel");
            notifyListener(1);
        }
    }
}
