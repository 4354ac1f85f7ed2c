package unnamed;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLSocketFactory;

/**
 * 
 * This is a thread that detects whether it's possible to open a socket to the
 * meeting server endpoint. It notifies its ConnectionListener on success
 */
public class ConnectionDetector extends Thread
{

    /**
     * Milliseconds between attempts. connectionTimeout below is the per-attempt connect limit,
     * also in milliseconds.
     */
    private final int SLEEP_WHILE_NOT_CONNECTED = 5000;

    private int connectionTimeout = 5000;

    private ConnectionListener connectionListener = null;

    private volatile boolean running = true;

    /**
     * 
     * @param connectionListener
     *            The ConnectionListener
     */
    public ConnectionDetector(ConnectionListener connectionListener)
    {
        this.connectionListener = connectionListener;

    }

    /**
     * Stop the ConnectionDetector from making further connection attempts
     * 
     */
    public void halt()
    {
        // Takes effect at the next loop check; a connect or sleep already in progress finishes
        // first.
        running = false;
    }

    /**
     * Tries to open a socket to the server host/port. If it fails, it sleeps
     * for a short period and then tries again. On success, it notifies its
     * ConnectionListener.
     * 
     * @see ConnectionListener
     */
    @Override
    public void run()
    {

        boolean connected = false;

        Socket socket = null;

        while (running == true && connected == false)
        {
            try
            {
                // Host and port are re-read on every attempt, so a change in meeting info is
                // picked up on the next try.
                SSLSocketFactory sslsocketfactory = G2MSslSocketFactory.getInstance();

                // get current meeting info
                MeetingInfoModel meetingInfoModel = MeetingInfoModelImpl.getInstance();

                String conductorHost = meetingInfoModel.getServer().getHost();
                int conductorPort = meetingInfoModel.getServer().getPort();

                Log2.info("ConnectionDetector.run(): " + "Trying to connect to " + conductorHost + ":" + conductorPort);

                try
                {
                    // An unconnected socket is created so connect can be bounded by
                    // connectionTimeout.
                    socket = sslsocketfactory.createSocket();
                    socket.connect(new InetSocketAddress(conductorHost, conductorPort), connectionTimeout);
                    connected = true; // If we managed to open the socket
                                      // then we are connected.
                } catch (SocketTimeoutException ste)
                {
                    Log3.log("SocketTimeoutException occured ", ste);
                    connected = false;
                } catch (IOException ioe)
                {

                    // Other I/O failures are treated as a failed attempt without logging and
                    // retried after the sleep.
                    connected = false;
                } finally
                {
                    // Always Close the socket
                    if (socket != null && socket.isClosed() == false)
                    {
                        try
                        {
                            socket.close();
                        } catch (IOException e)
                        {
                            Log2.error("ConnectionDetector.run(): " + "Error closing socket used to test connection.");
                        }
                    }
                }

                if (connected)
                {
                    Log2.info("ConnectionDetector.run(): " + "Connection successful to " + conductorHost + ":"
                            + conductorPort);
                    // On successful connection, notify the listener
                    if (connectionListener != null)
                        connectionListener.onConnected();
                }
                else
                    Log2.info("ConnectionDetector.run(): " + "Unable to connect to " + conductorHost + ":"
                            + conductorPort);

                if (connected == false)
                {
                    // Sleep a wee bit before trying again.
                    Log2.debug("ConnectionDetector.run(): " + "Will try again in " + SLEEP_WHILE_NOT_CONNECTED);
                    Thread.sleep(SLEEP_WHILE_NOT_CONNECTED);
                }

            } catch (Exception e)
            {
                // Any other exception, including an interrupt during the sleep, ends detection for
                // good without notifying the listener.
                Log3.log("ConnectionDetector.run(): " + "Error while trying to detect connection ", e);
                running = false;
            }
        }

    }

}
