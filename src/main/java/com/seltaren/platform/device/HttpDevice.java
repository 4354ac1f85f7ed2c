package com.seltaren.platform.device;

import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.foundation.utils.DataBuffer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Implement data exchange over HTTP.
 */
public class HttpDevice extends AbstractDevice {

    /**
     * Prefix to identify logging statements related to this class.
     */
    public static final String logLabel = "HttpDevice: ";
    /** Maximum bytes posted per uplink request. */
    private static final int maxPktLen = 60 * 1024;
    /** Address of target HTTP server. */
    private String _baseUrl = null;
    /** Established <code>connection</code> for downstream. */
    private URLConnection _downLink = null;
    private InputStream _stream = null;
    /** URL for uplink posts. */
    private String _upUrl = null;
    /** <code>true</code> until 1st <code>send</code>. */
    private boolean _needJoin = true;

    public HttpDevice(int inBuffSize) {
        super(inBuffSize);
    }

    protected void _closeDevice() {
        // Only the downlink stream is held open. Uplink connections are opened and closed per
        // request in _send.
        try {
            if (_stream != null) {
                _stream.close();
            }
        } catch (Exception e) {
            Log.debug(logLabel + "close failed: " + e);
        }

        _stream = null;
        _downLink = null;
        _needJoin = true;
    }

    /**
     * Internal parameter that must be configured before <code>open()</code>.
     *
     * @param   target
     *          Address/URL for the HTTP server/responder.
     */
    public void setTarget(String target) {
        // The target cannot change while open. The attempt is ignored and reported as event 512.
        if (isOpen()) {
            _reportEvent(512);
        } else {
            _baseUrl = target;
        }
    }

    public boolean isOpen() {
        // The device counts as open only after _join has created the downlink.
        return _downLink != null;
    }

    /**
     * Does not connect; the connection is made on the first
     * <code>send</code>.
     */
    public void open() {
        // Success is reported without connecting. Connection failures surface on the first
        // non-empty send.
        _reportEvent(2);
    }

    /**
     * Automatically invoke <code>/Join</code> on first <code>send</code>.
     * All subsequent <code>send</code> data buffers are queued and
     * posted to the <code>/Uplink</code>.
     */
    public void send(DataBuffer dat) {
        // Empty buffers return early so they cannot consume the join.
        if (0 == dat.available()) {
            return; // degenerate
        }

        // Locking on this lets exactly one caller perform the join. The flag is cleared before the
        // join, so a failed join is not retried and later buffers go to the queue.
        synchronized (this) {
            if (_needJoin) {
                _needJoin = false; // 1st time init
                _join(dat);
            } else {
                super.send(dat);
            }
        }
    }

    /**
     * Builds the uplink URL from the base URL and the connection identifier.
     */
    public void setConnectionId(Object connectionId) {
        // Uplink posts need this URL. Until it is set, _send returns 0 and the writer retries
        // every 500 ms. setTarget must come first, because _baseUrl is read here.
        _upUrl = _baseUrl + "/Uplink?" + connectionId;
    }

    protected int _recv(byte[] data) {
        int nr = -1;

        if (_downLink != null) {
            try {
                // The input stream is obtained lazily on the reader thread. With HTTP,
                // getInputStream completes the Join request.
                if (_stream == null) {
                    Log.debug(logLabel + "initializing down-link.");
                    _stream = _downLink.getInputStream();
                }

                // The stream is read only when bytes are available, so this call never blocks.
                // Otherwise it returns 0 and the reader loops straight away.
                nr = _stream.available() > 0
                        ? _stream.read(data)
                        : 0;
            } catch (Exception e) {
                // Any failure leaves nr at -1, which ends the reader.
                Log.error(logLabel + "error receiving data: " + e);
            }
        }

        return nr;
    }

    protected int _send(DataBuffer sndBuf) {
        OutputStream ostr = null;
        int amount = 0;

        if (_upUrl != null) {
            amount = sndBuf.available();
            // Each post is capped at 60 KB (61440 bytes). A 100 KB buffer goes out as one 60 KB
            // post followed by one 40 KB post as the writer skips sent bytes.
            if (amount >= maxPktLen) {
                amount = maxPktLen;
            }

            InputStream istr = null;
            try {
                URLConnection links = new URL(_upUrl).openConnection();
                links.setDoOutput(true);
                links.setUseCaches(false);
                ostr = links.getOutputStream();

                ostr.write(sndBuf.getBuffer(), sndBuf.getPosition(), amount);
                istr = links.getInputStream();
                // More than 4 available bytes of response body counts as a failed post.
                if (istr.available() > 4) {
                    Log.error(logLabel + "uplink received response body.");
                    amount = -1;
                }
            } catch (Exception e) {
                Log.error(logLabel + "uplink exception: " + e);
                amount = -1;
            }

            // Both streams are closed on the success and failure paths alike.
            if (ostr != null) {
                try {
                    ostr.close();
                } catch (Exception exception) {
                    Log.warn(logLabel + "error closing output stream: " + exception);
                }
            }

            if (istr != null) {
                try {
                    istr.close();
                } catch (Exception exception) {
                    Log.warn(logLabel + "error closing input stream: " + exception);
                }
            }
        }

        return amount;
    }

    /**
     * Establish the down-link connection with server via <code>/Join</code>.
     *
     * @param sndBuf    <code>send</code> data buffer that triggered the
     *                  connection.
     */
    private void _join(DataBuffer sndBuf) {
        Log.debug(logLabel + "opening Join URL.");

        OutputStream ostr = null;
        try {
            // The first non-empty send buffer becomes the body posted to base URL plus "/Join".
            _downLink = new URL(_baseUrl + "/Join").openConnection();
            _downLink.setDoOutput(true);
            _downLink.setUseCaches(false);

            ostr = _downLink.getOutputStream();
            ostr.write(sndBuf.getBuffer(), sndBuf.getPosition(), sndBuf.available());

            // The threads start only after the Join body is written. The reader then completes the
            // request.
            _beginThreads();
        } catch (Exception e) { // protect open operation
            // Clearing the downlink keeps isOpen() false after a failed join.
            _downLink = null;
            _handleException(e);
        }

        if (ostr != null) {
            try {
                ostr.close();
            } catch (Exception exception) {
                Log.warn(logLabel + "error closing output stream for downlink: " + exception);
            }
        }
    }
}
