package unnamed;

import com.seltaren.foundation.utils.DataBuffer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * This is an extension of {@link AbstractDevice} that implements the HTTP
 * transport. The first write posts to the Join URL and that connection is kept
 * as the down-link; later writes are posted to the Uplink URL.
 */
public class HttpDevice extends AbstractDevice {
    /**
     * Join and Uplink paths are added to this. It cannot be changed while open.
     */
    private String baseUrl = null;

    /**
     * Non-null only after the join post succeeded, so isOpen() is false until the first write.
     */
    private URLConnection connection = null;

    private InputStream inputStream = null;

    private String uplinkUrl = null;

    private boolean joinPending = true;

    public HttpDevice(int bufferSize) {
        super(bufferSize);
    }

    /**
     * The fields are cleared even if the close throws, so the next write must not count on the old
     * down-link.
     */
    protected void resetDevice() {
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        }
        catch (Exception e) {
            Log2.debug("HttpDevice: close failed: " + e);
        }
        inputStream = null;
        connection = null;
        joinPending = true;
    }

    public void setBaseUrl(String url) {
        if (isOpen()) {
            // bad call: the device is already open
            reportEvent(4);
        } else {
            baseUrl = url;
        }
    }

    public boolean isOpen() {
        return connection != null;
    }

    /**
     * Nothing is connected here. The join happens on the first non-empty write.
     */
    public void open() {
        // The open event is reported right away; the connection itself is
        // made on the first write.
        reportEvent(1);
    }

    /**
     * Empty buffers are ignored, so they neither send data nor use up the join.
     */
    public void write(DataBuffer buffer) {
        if (buffer.remaining() != 0) {
            // Synchronized so that only one thread can see joinPending set and post the join.
            synchronized (this) {
                if (joinPending) {
                    // The first write starts the device up. The data in
                    // 'buffer' is the message used to join with the server.
                    joinPending = false;
                    openJoin(buffer);
                } else {
                    super.write(buffer);
                }
            }
        }
    }

    /**
     * Until this is called uplinkUrl is null, and writeDevice sends nothing and returns 0.
     */
    public void setSessionId(Object s) {
        uplinkUrl = baseUrl + "/Uplink?" + s;
    }

    /**
     * Polls without blocking. It returns 0 when nothing is available, and -1 when there is no
     * connection or an error occurs.
     */
    protected int readDevice(byte[] bytes) {
        int n = -1;
        if (connection != null) {
            try {
                // The down-link response stream is opened lazily, after the join body has been
                // posted.
                if (inputStream == null) {
                    Log2.debug("HttpDevice: initializing down-link.");
                    inputStream = connection.getInputStream();
                }
                if (inputStream.available() > 0) {
                    n = inputStream.read(bytes);
                } else {
                    n = 0;
                }
            }
            catch (Exception e) {
                Log2.error("HttpDevice: error receiving data: " + e);
            }
        }
        return n;
    }

    /**
     * Each call opens a new connection to the Uplink URL.
     */
    protected int writeDevice(DataBuffer buffer) {
        OutputStream output = null;
        int n = 0;
        if (uplinkUrl != null) {
            n = buffer.remaining();
            // At most 61440 bytes (60 * 1024) go per post, and the return value counts only that
            // part.
            if (n >= 60 * 1024) {
                n = 60 * 1024;
            }
            InputStream temp = null;
            try {
                URLConnection conn = new URL(uplinkUrl).openConnection();
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                output = conn.getOutputStream();
                output.write(buffer.getBytes(), buffer.getPosition(), n);
                temp = conn.getInputStream();

                // More than 4 bytes available in the reply is treated as a failed write.
                if (temp.available() > 4) {
                    Log2.error("HttpDevice: uplink received response body.");
                    n = -1;
                }
            }
            catch (Exception e) {
                Log2.error("HttpDevice: uplink exception: " + e);
                n = -1;
            }
            // Both streams are closed whether or not the post succeeded.
            if (output != null) {
                try {
                    output.close();
                }
                catch (Exception e) {
                    Log2.warn("HttpDevice: error closing output stream: " + e);
                }
            }
            if (temp != null) {
                try {
                    temp.close();
                }
                catch (Exception e) {
                    Log2.warn("HttpDevice: error closing input stream: " + e);
                }
            }
        }
        return n;
    }

    // Private
    // Called on the first write to post the join message and keep the
    // connection as the down-link.

    private void openJoin(DataBuffer m) {
        Log2.debug("HttpDevice: opening Join URL.");
        OutputStream output = null;
        try {
            // The join connection is kept as the down-link that readDevice reads from.
            URL url = new URL(baseUrl + "/Join");
            connection = url.openConnection();
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            output = connection.getOutputStream();
            output.write(m.getBytes(), m.getPosition(), m.remaining());
            // Threads start only after the join body is written, so readDevice has a connection
            // when they run.
            startThreads();
        }
        catch (Exception e) {
            // Cleared so that isOpen() stays false after a failed join.
            connection = null;
            handleException(e);
        }
        if (output != null) {
            try {
                output.close();
            }
            catch (Exception e) {
                Log2.warn("HttpDevice: error closing output stream for downlink: "
                        + e);
            }
        }
    }
}
