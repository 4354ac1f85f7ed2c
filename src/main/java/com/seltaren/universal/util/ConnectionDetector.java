/*
 * Background thread that probes the meeting server until a TLS socket connection succeeds, then
 * notifies a callback. Each attempt reads the current server host and port from the meeting model
 * singleton, opens a socket from the shared SSL factory with a 5-second connect timeout, and
 * closes it straight away, since it only tests reachability. After a failed attempt it sleeps 5
 * seconds and retries, until endConnectionDetection clears the flag or a probe succeeds.
 */
package com.seltaren.universal.util;

import com.seltaren.sharedlib.shared.ExceptionLogger;
import com.seltaren.universal.miscellaneous.G2MSSLSocketFactory;
import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.models.IMeetingModel;
import com.seltaren.universal.models.MeetingModel;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLSocketFactory;

public class ConnectionDetector extends Thread 
{
     /**
      * Delay between attempts in milliseconds; it is also reused as the connect timeout.
      */
     private final int RECONNECT_INTERVAL = 5000;
     private int SOCKET_CONNECT_TIMEOUT = RECONNECT_INTERVAL;
     private IConnectionDetectorCallback _listener = null;
     /**
      * Volatile because endConnectionDetection is called from another thread while run loops on
      * this flag. The flag is only checked at the top of each loop, so an attempt or sleep already
      * in progress finishes first.
      */
     private volatile boolean _keepTrying = true;

     public ConnectionDetector(IConnectionDetectorCallback listener)
     {
         _listener = listener;
     }

     public void endConnectionDetection() 
     {
         _keepTrying = false;
     }

     public void run() 
     {
         boolean connectionSuccess = false;
         try
         {
             Socket socket = null;    
             
             SSLSocketFactory g2mFactory = null;
             String host = null;
             int port = -1;
             
             while (_keepTrying && !connectionSuccess)
             {
                 connectionSuccess = false;
                 try 
                 {
                     g2mFactory = G2MSSLSocketFactory.getFactory();
                     IMeetingModel model = MeetingModel.getInstance();
                     // Host and port are read again on every pass, so a change to the session info
                     // is picked up by the next attempt.
                     host = model.getSessionInfo().getServerIP();
                     port = model.getSessionInfo().getServerPort();
                     
                     Log.info("ConnectionDetector.run(): Trying to connect to " + host + ":" + port);
                     socket = g2mFactory.createSocket();
                     socket.connect(new InetSocketAddress(host, port), SOCKET_CONNECT_TIMEOUT);
                     connectionSuccess = true;
                 } 
                 catch (SocketTimeoutException e) 
                 {
                     ExceptionLogger.log("SocketTimeoutException occured ", e);
                     connectionSuccess = false;
                 }
                 catch (IOException e)
                 {
                     connectionSuccess = false;
                 }
                 finally
                 {
                     // The probe socket is closed whether or not connect succeeded; a success only
                     // shows the server is reachable, and the socket is never handed to the
                     // caller.
                     if (socket != null && !socket.isClosed())
                     {
                         try 
                         {
                             socket.close();
                         }
                         catch (IOException e) 
                         {
                             Log.error("ConnectionDetector.run(): Error closing socket used to test connection.");
                         }
                     }
                 }
                 
                 if (connectionSuccess)
                 {
                     Log.info("ConnectionDetector.run(): Connection successful to " + host + ":" + port);
                     // The callback runs on this detector thread, and the loop ends right after it
                     // because connectionSuccess is true.
                     if (_listener != null)
                     {
                         _listener.connectionEstablished();
                     }
                 }
                 else
                 {
                     Log.info("ConnectionDetector.run(): Unable to connect to " + host + ":" + port);
                     Log.debug("ConnectionDetector.run(): Will try again in "+RECONNECT_INTERVAL);
                     Thread.sleep(RECONNECT_INTERVAL);
                 }
             }
         }
         catch (Exception e)
         {
             // Any other exception, including an InterruptedException from the sleep or a runtime
             // failure while reading the model, ends detection without notifying the listener.
             ExceptionLogger.log("ConnectionDetector.run(): Error while trying to detect connection ", e);
             _keepTrying = false;
         }
     }
}
