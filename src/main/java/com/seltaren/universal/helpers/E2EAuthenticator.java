package com.seltaren.universal.helpers;

import android.util.Base64;

import com.seltaren.foundation.utils.DataBuffer;
import com.seltaren.foundation.utils.ECContainer;
import com.seltaren.foundation.utils.IntegerSet;
import com.seltaren.platform.MCAPI.E2ESec.SecurityPolicy;
import com.seltaren.platform.MCAPI.IChannelListener;
import com.seltaren.platform.MCAPI.IMChannel;
import com.seltaren.platform.MCAPI.ISecureSession;
import com.seltaren.platform.MCAPI.ISecureSessionListener;
import com.seltaren.platform.MCAPI.MChannelParams;
import com.seltaren.platform.MCAPI.MEpoch;
import com.seltaren.platform.MCAPI.MPacket;
import com.seltaren.sharedlib.shared.ExceptionLogger;
import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.models.MeetingModel;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Vector;

/**
 * Sets up end-to-end session security over a salt channel. The presenter calls
 * publishAuthentication, which publishes salt, signature and version and then injects key sets. An
 * attendee calls beginAuthentication, receives the salt in handleEpoch and injects keys only after
 * verifyPassword reproduces the signature. The listener receives failure code 1 for channel, data
 * or version errors, 2 when a password is needed, 3 for a wrong password and 4 when attempts run
 * out.
 */
public class E2EAuthenticator implements ISecureSessionListener, IChannelListener
{

    // ---------------------------------------------------------------
    // Class constants.
    // ---------------------------------------------------------------

    /** Maximum number of times we can try to enter a password */
    private final static int MAX_PASSWORD_ATTEMPTS = 3;

    /** Length of the Salt */
    private final static int SALT_LENGTH = 16;

    // ---------------------------------------------------------------
    // Data members.
    // ---------------------------------------------------------------
    /** Key Generator for the key sets */
    private KeyGenerator _keyGen = null;

    /** Session object */
    private ISecureSession _session;

    /** Channel object for salt channel */
    private IMChannel _channel = null;

    /** Initial shared session secret */
    private byte[] _sessionSecret = null;

    // ---------------------------------------------------------------
    // Events.
    // ---------------------------------------------------------------
    /** listener for authentication events */
    private IE2EAuthenticatorListener _listener;

    // ---------------------------------------------------------------
    // Private members.
    // ---------------------------------------------------------------

    /** The version of the salt information we are expecting to receive */
    private int _saltVersion = 2;

    /** The version of the salt information we received */
    private int _e2eVersion = 0;

    /** Salt we publish to and receive from the presenter */
    private byte[] _salt = null;

    /** Signature used for salt integrity verification */
    private byte[] _validSignature = null;

    /** Number of times a password has been tried */
    private int _passwordAttemptCount = 0;

    // ---------------------------------------------------------------
    // Public methods.
    // ---------------------------------------------------------------

    /** Attempts to set up a new password. It may have been the first
     * attempt or a new attempt after failure.
     * 
     */
    public void attemptNewPassword(String password)
    {
        // Requires handleEpoch to have stored version, salt and signature first. Before that,
        // _e2eVersion is 0 and the call fails with code 1. Each call counts toward
        // MAX_PASSWORD_ATTEMPTS.
        verifyPassword(password);
    }

    // ---------------------------------------------------------------
    /** Begin the authentication process
     * 
     * @param e2eSession
     * @param sessionSecret
     * @param loginCode
     * @param anchor
     */
    public synchronized void beginAuthentication(ISecureSession e2eSession, byte[] sessionSecret, int loginCode,
            int anchor)
    {
        _session = e2eSession;
        _sessionSecret = sessionSecret;

        try
        {
            // An exception here leaves _channel unchanged; if it is still null, the branch below
            // reports code 1.
            _channel = _session.subscribe(anchor, loginCode, MChannelParams.eMulticast);
        }
        catch (Exception e)
        {
            ExceptionLogger.log("Unable to subscribe to channel", e);
        }
        if (_channel != null)
        {
            // Registers this object so the salt arrives through handleEpoch.
            _channel.subscribe(this);
        }
        else
        {
            Log.error("Failed to subscribe to salt channel");
            sendSecurityFailedEvent(IE2EAuthenticatorListener.E2E_AUTHENTICATOR_SOME_ERROR);
        }
    }

    // ---------------------------------------------------------------
    /** Dispose of all resources */
    public synchronized void dispose()
    {
        Log.debug("E2EAuthenticator.dispose()");
        // _listener stays registered; the salt channel is released and the secret, salt and
        // signature references are dropped.
        if (_channel != null)
        {
            _channel.unsubscribe();
            _channel = null;
        }
        _session = null;
        _sessionSecret = null;
        _salt = null;
        _validSignature = null;
    }

    // ---------------------------------------------------------------
    // Private methods
    // ---------------------------------------------------------------
    /** Inject the specified keyset into the security association table.
     * Key sets 1 and 2 are injected by injectKeySets(); this injects
     * any other requested key set.
     */
    private void _injectKeySet(ISecureSession session, int keySetNumber)
    {
        Log.info("Injecting E2Esec key " + keySetNumber + " for participant " + session.getParticipantId());
        // Extra key sets use the same policy as key set 2. _keyGen must be non-null, which holds
        // only after a matching signature or a publish.
        session.createSA(keySetNumber, SecurityPolicy.eCryptoAES128_CTR, _keyGen.getEncryptionKey(keySetNumber),
                SecurityPolicy.eIntegrityHMAC_SHA1, _keyGen.getIntegrityKey(keySetNumber));
    }

    // ---------------------------------------------------------------
    /** Set up the security environment */
    private void injectKeySets()
    {
        // _session is declared ISecureSession, so this check fails only when _session is null, for
        // example after dispose.
        if (!(_session instanceof ISecureSession))
        {
            Log.error("Unable to inject keys since session is not of type ISecureSession");
            return;
        }

        ISecureSession sess = _session;

        // key set 1 is integrity only, key set 2 is encrypted
        sess.createSA(1, SecurityPolicy.eCryptoNone, null, SecurityPolicy.eIntegrityHMAC_SHA1,
                _keyGen.getIntegrityKey(1));
        sess.createSA(2, SecurityPolicy.eCryptoAES128_CTR, _keyGen.getEncryptionKey(2), SecurityPolicy.eIntegrityHMAC_SHA1,
                _keyGen.getIntegrityKey(2));
        sess.setDefaultSAs(1, 2);

        // we want to be advised of any additional Security Associations
        // that may be required
        sess.setSecurityListener(this);
    }

    // ---------------------------------------------------------------
    private void sendSecurityFailedEvent(int ecErrorCode)
    {
        // Failures are dropped, not queued, when no listener is registered.
        if (_listener != null)
        {
            _listener.e2eSecurityFailed(ecErrorCode);
        }
    }

    // ---------------------------------------------------------------
    /** Verify that the current password can be used to recreate the
     * signature of the salt provided.
     */
    private synchronized void verifyPassword(String password)
    {
        // Version 1 is accepted only with an empty or null password. The version equal to
        // _saltVersion (2) is accepted with or without one. Any other value, including 0 when no
        // epoch has arrived, fails with code 1.
        if ((_e2eVersion == 1 && (password == null || password.length() == 0)) || (_e2eVersion == _saltVersion))
        {
            // The counter is raised before the check and is not reset on success. With a limit of
            // 3, failed attempts 1 and 2 report code 3 (or 1 without a password), and failed
            // attempt 3 reports code 4.
            ++_passwordAttemptCount;
            _keyGen = new KeyGenerator(_sessionSecret, password, _salt);

            if (Arrays.equals(_keyGen.getSaltSignature(), _validSignature) == false)
            {
                // Discarding _keyGen keeps _injectKeySet from ever using keys derived from a wrong
                // password.
                _keyGen = null;

                // Checked before the password branches, so running out of attempts always reports
                // code 4.
                if (_passwordAttemptCount >= MAX_PASSWORD_ATTEMPTS)
                {
                    Log.info("Maximum number of password attempts expired.");
                    sendSecurityFailedEvent(IE2EAuthenticatorListener.E2E_AUTHENTICATOR_PASSWORD_MAXIMUM_ATTEMPTS_REACHED);
                }
                else if (password == null || password.length() == 0)
                {
                    // A mismatch without a password is reported as a security error
                    // rather than as an invalid password.
                    Log.error("There was a problem with the salt channel data");
                    sendSecurityFailedEvent(IE2EAuthenticatorListener.E2E_AUTHENTICATOR_SOME_ERROR);
                }
                else
                {
                    Log.info("An invalid meeting password was used");
                    sendSecurityFailedEvent(IE2EAuthenticatorListener.E2E_AUTHENTICATOR_PASSWORD_INVALID);
                }
            }
            else
            {
                // Keys are installed before the listener is told. If the listener throws, code 1
                // is sent although the keys stay installed.
                injectKeySets();
                Log.info("E2ESec is initialized.");

                if (_listener != null)
                {
                    try
                    {
                        _listener.e2eSecurityAuthenticated();
                    }
                    catch (Exception e)
                    {
                        ExceptionLogger.log("SaltChannelHandler.verifyPassword: Error notifying listeners", e);
                        sendSecurityFailedEvent(IE2EAuthenticatorListener.E2E_AUTHENTICATOR_SOME_ERROR);
                    }
                }
            }
        }
        else
        {
            Log.error("Incompatible E2ESec version received: " + _e2eVersion + " expected: " + _saltVersion);
            sendSecurityFailedEvent(IE2EAuthenticatorListener.E2E_AUTHENTICATOR_SOME_ERROR);
        }
    }

    // ---------------------------------------------------------------
    // Interface implementation - ISecureSessionListener
    // ---------------------------------------------------------------

    /**
     * Callback for a key set that is missing from the session.
     */
    @Override
    public void handleMissingKeySet(ISecureSession session, int keySetNumber)
    {
        Log.info("Handle missing key set " + keySetNumber + " for participant " + session.getParticipantId());
        _injectKeySet(session, keySetNumber);
    }

    // ---------------------------------------------------------------
    // Interface implementation - IChannelListener
    // ---------------------------------------------------------------

    /**
     * Callback from channel when it is enabled.
     * @param channel -- the channel which has been enabled
     */
    @Override
    public void handleChannelEnable(IMChannel channel)
    {
        // nothing to do
    }

    /**
     * Callback for epoch messages.
     */
    @Override
    public synchronized void handleEpoch(IMChannel channel, MEpoch epoch)
    {
        try
        {
            Log.info(".handleEpoch()");

            // The handler returns without a failure event and stays subscribed, waiting for a
            // later epoch.
            if (epoch.working == null || epoch.working.isEmpty())
            {
                Log.error("SaltChannelHandler.handelEpoch: epoch working set is empty.");
                return;
            }

            // grab the epoch contents from the platform
            int poster = epoch.working.any();
            MPacket packet = channel.getPacket(epoch.getStream(), poster);
            // The payload is an int length followed by the serialized container, as
            // publishAuthentication writes it.
            byte[] serialized = new byte[packet.data.readInt()];
            packet.data.readFully(serialized);
            ECContainer container = new ECContainer();
            container.unserializeFromByteArray(serialized);

            Log.info("Initializing E2Esec.");
            // Malformed Base64 makes Base64.decode throw IllegalArgumentException, which the catch
            // below reports as code 1.
            _e2eVersion = container.getInt("Version");
            _salt = Base64.decode(container.getBase64("Salt"), Base64.DEFAULT);
            _validSignature = Base64.decode(container.getBase64("Signature"), Base64.DEFAULT);

            // unsubscribe form the salt channel since we got what we needed
            channel.unsubscribe();
            _channel = null;

            // if no password is needed then verify without one
            if (!MeetingModel.getInstance().getMeetingInfo().isPasswordRequired())
            {
                // Passes only when the received version is 1 or 2.
                verifyPassword(null);
            }
            else
            {
                // A password is required, but we have yet to ask for one.
                sendSecurityFailedEvent(IE2EAuthenticatorListener.E2E_AUTHENTICATOR_PASSWORD_REQUIRED);
            }
        }
        catch (Exception e)
        {
            // Any failure while reading the epoch ends as code 1.
            ExceptionLogger
                    .log("SaltChannelHandler.handelEpoch: channel " + channel.getAnchor() + ":" + channel.getNumber()
                            + " epoch stream " + epoch.getStream(), e);
            sendSecurityFailedEvent(IE2EAuthenticatorListener.E2E_AUTHENTICATOR_SOME_ERROR);
        }
    }

    // ---------------------------------------------------------------
    /** Publish to the salt channel as the presenter.
     */
    public synchronized void publishAuthentication(ISecureSession e2eSession, byte[] sessionSecret, int anchorId)
    {
        _session = e2eSession;
        _sessionSecret = sessionSecret;
        e2eSession.setSpecialSAs(anchorId, 0, 0);

        IntegerSet fastTrackedMembers = new IntegerSet();
        fastTrackedMembers.add(2);
        _channel = _session.activate(anchorId, MChannelParams.eMulticast);

        // generate a random salt and make the key generator using the session
        // secret that was passed
        byte[] bytes = new byte[SALT_LENGTH];
        // Every call generates a fresh 16-byte salt, so each publish sends a new salt and
        // signature.
        SecureRandom rand = new SecureRandom();
        rand.nextBytes(bytes);
        _salt = bytes;

        // The presenter derives keys with a null password. Attendees must reproduce
        // getSaltSignature from the same secret and salt.
        _keyGen = new KeyGenerator(_sessionSecret, null, _salt);
        _validSignature = _keyGen.getSaltSignature();

        ECContainer container = new ECContainer();
        container.setBase64("Salt", Base64.encodeToString(_salt, Base64.NO_WRAP));
        container.setBase64("Signature",
                Base64.encodeToString(_validSignature, Base64.NO_WRAP));
        // Writes _saltVersion (2), the version receivers accept with or without a password.
        container.setInt("Version", _saltVersion);

        DataBuffer eoBuffer = new DataBuffer();
        try
        {
            byte[] bytesContainer = container.serializeToByteArray();
            // The epoch payload is an int length followed by the serialized container.
            eoBuffer.writeInt(bytesContainer.length);
            eoBuffer.write(bytesContainer);
            eoBuffer.rewind();
        }
        catch (Exception e)
        {
            Log.error("Failed to serialize data to publish salt for end to end encryption.");
            sendSecurityFailedEvent(IE2EAuthenticatorListener.E2E_AUTHENTICATOR_SOME_ERROR);
            return;
        }
        Vector<DataBuffer> buffers = new Vector<DataBuffer>();
        buffers.add(eoBuffer);
        // Key sets are injected only after the epoch is sent; a failed send reports code 1 and
        // installs no key sets.
        if (!_channel.sendEpochAtomic(buffers))
        {
            Log.error("Failed to write epoch to publish salt for end to end encryption.");
            sendSecurityFailedEvent(IE2EAuthenticatorListener.E2E_AUTHENTICATOR_SOME_ERROR);
        }
        else
        {
            // the salt is published, so inject the key sets now
            injectKeySets();
        }
    }

    // ---------------------------------------------------------------
    /** Allows other classes to register for event notifications
     * 
     * @param listener
     */
    public synchronized void registerListener(IE2EAuthenticatorListener listener)
    {
        // Holds a single listener; registering a new one replaces the previous one.
        _listener = listener;
    }

    // ---------------------------------------------------------------
    /** Allows other classes to remove event notifications
     * 
     */
    public synchronized void unregisterListener()
    {
        // Clears whatever listener is set, so later failures are no longer reported.
        _listener = null;
    }
}
