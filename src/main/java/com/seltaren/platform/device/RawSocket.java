package com.seltaren.platform.device;

import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.foundation.utils.DataBuffer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * RawSocket access.
 */
public class RawSocket extends AbstractDevice {

    /**
     * Prefix to identify logging statements related to this class.
     */
    public static final String logLabel = "RawSocket: ";
    /** Where the <code>Service</code> will be located. */
    protected String _domain;
    protected int _port = 0;
    private Socket _socket = null;
    private OutputStream _outputStream = null;
    private InputStream _inputStream = null;

    /**
     * Create a new <code>RawSocket</code>.
     *
     * @param inBuffSize    Max amount of data accepted from the network.
     */
    public RawSocket(int inBuffSize) {
        // inBuffSize is the pause threshold for the reader.
        super(inBuffSize);
    }

    protected void _closeDevice() {
        try {
            // If one close throws, the remaining closes are skipped, but all three fields are
            // still cleared below.
            if (_inputStream != null) {
                _inputStream.close();
            }
            if (_outputStream != null) {
                _outputStream.close();
            }
            if (_socket != null) {
                _socket.close();
            }
        } catch (Exception e) {
            Log.debug(logLabel + "close failed: " + e);
        }

        _inputStream = null;
        _outputStream = null;
        _socket = null;
    }

    /**
     * Target as IP and address: domain name is resolved on system socket.
     *
     * @param   domain
     *          Domain or WAN IP to use for server socket.
     * @param   port
     *          Associated port number for server socket.
     */
    public void setTarget(String domain, int port) {
        // The target cannot change while open. The attempt is ignored and reported as event 512.
        if (isOpen()) {
            _reportEvent(512);
        } else {
            _domain = domain;
            _port = port;
        }
    }

    public boolean isOpen() {
        return _socket != null;
    }

    /**
     * This is the hook TLSSocket overrides. It resolves and connects on the thread that calls
     * open().
     */
    protected Socket _createSocket() throws Exception {
        return new Socket(_domain, _port);
    }

    public void open() {
        try {
            Socket sock = _createSocket();
            _socket = sock;

            _outputStream = sock.getOutputStream();
            _inputStream = sock.getInputStream();
        } catch (Exception e) {
            Log.debug(logLabel + "open failed");
            _handleException(e);
            return;
        }

        // The threads are running before event 2, so the listener can send and receive as soon as
        // it hears of success.
        _beginThreads();
        _reportEvent(2);
    }

    protected int _recv(byte[] data) {
        int nr;
        try {
            // This read blocks. End of stream returns -1, which ends the reader.
            nr = _inputStream.read(data);
        } catch (Exception e) {
            Log.debug(logLabel + "read failed: " + e);
            nr = -1;
        }
        return nr;
    }

    protected int _send(DataBuffer sndBuf) {
        // The whole remainder is written in one call, so this returns either all available bytes
        // or -1, never 0.
        int amount = sndBuf.available();
        try {
            // avoid additional copies in buffer data
            _outputStream.write(sndBuf.getBuffer(), sndBuf.getPosition(), amount);
            _outputStream.flush();
        } catch (Exception e) {
            Log.debug(logLabel + "write failed: " + e);
            amount = -1;
        }
        return amount;
    }
}
