/*
 * Plain TCP device that opens a socket to the configured host and port, starts the base class
 * threads, and then reads and writes through the socket streams. createSocket is the hook that
 * TlsSocketDevice overrides, so both share the open, read, write and reset logic.
 */
package unnamed;

import com.seltaren.foundation.utils.DataBuffer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class RawSocketDevice extends AbstractDevice {
    private OutputStream output = null;

    private InputStream input = null;

    private Socket socket = null;

    protected String host;

    protected int port = 0;

    public RawSocketDevice(int bufferSize) {
        super(bufferSize);
    }

    protected void resetDevice() {
        try {
            if (input != null) {
                input.close();
            }
            if (output != null) {
                output.close();
            }
            if (socket != null) {
                socket.close();
            }
        }
        catch (Exception e) {
            Log2.debug("RawSocket: close failed: " + e);
        }
        // The fields are cleared even if a close failed, so isOpen reports false afterwards and
        // open can be called again.
        input = null;
        output = null;
        socket = null;
    }

    public void setEndpoint(String host, int port) {
        // The endpoint may only change while the device is closed; otherwise event 4 is reported
        // and the old endpoint is kept.
        if (isOpen()) {
            // bad call: the device is already open
            reportEvent(4);
        } else {
            this.host = host;
            this.port = port;
        }
    }

    public boolean isOpen() {
        return socket != null;
    }

    protected Socket createSocket() throws Exception {
        return new Socket(host, port);
    }

    public void open() {
        try {
            socket = createSocket();

            output = socket.getOutputStream();
            input = socket.getInputStream();
        }
        catch (Exception e) {
            Log2.debug("RawSocket: open failed");
            // On failure the threads are not started and the open event is not reported.
            handleException(e);
            return;
        }
        startThreads();
        reportEvent(1);
    }

    protected int readDevice(byte[] bytes) {
        int n = 0;
        try {
            n = input.read(bytes);
        }
        catch (Exception e) {
            Log2.debug("RawSocket: read failed: " + e);
            // Exceptions are reported as -1, the same value InputStream.read returns at end of
            // stream.
            n = -1;
        }
        return n;
    }

    protected int writeDevice(DataBuffer buffer) {
        int n = buffer.remaining();
        try {
            int limit = buffer.getLength();
            byte[] bytes = buffer.getBytes();
            for (int i = buffer.getPosition(); i < limit; i++) {
                output.write(bytes[i]);
            }
            output.flush();
        }
        catch (Exception e) {
            Log2.debug("RawSocket: write failed: " + e);
            n = -1;
        }
        return n;
    }
}
