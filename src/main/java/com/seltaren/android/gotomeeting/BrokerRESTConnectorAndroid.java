package com.seltaren.android.gotomeeting;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class BrokerRESTConnectorAndroid
{

    public BrokerRESTConnectorAndroid()
    {
    }

    /**
     * Fetches the broker REST document over TLS and parses the whole body as one JSON object. An
     * empty meetingID fetches the install document instead. Any connection, status or parse
     * failure is thrown to the caller.
     */
    public JSONObject getREST(String brokerUrl, String meetingID)
        throws Exception
    {
        SSLContext sslContext;
        try
        {    	
        	sslContext = SSLContext.getInstance("TLS");  
        	// Before KeyStoreLoader.init has run, getTrustManagers() returns null, and
        	// SSLContext.init then uses the platform's default trust managers.
        	sslContext.init(null, KeyStoreLoader.getTrustManagers(), new SecureRandom());
        }
        catch(Exception e)
        {
            System.out.println("Error: Unable to create SSLContext");
            throw e;
        }
        
        HttpsURLConnection urlConnection = getHttpsConnection(brokerUrl, meetingID);
        
        // This must stay before getInputStream, which opens the connection; a factory set after
        // the socket exists is not used for this request.
        urlConnection.setSSLSocketFactory(new G2MSSLSocketFactory(sslContext.getSocketFactory()));
        
        InputStream is = urlConnection.getInputStream();
        try
        {
        
        if (urlConnection.getResponseCode() != 200) 
            throw new IOException ("Error: Return code(" + urlConnection.getResponseCode() +") not 200.");

        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader rd = new BufferedReader(isr);
        String restResponse = "";
        String inputLine;
        // Line breaks are dropped while joining. JSON treats them as whitespace, so the parsed
        // object is the same.
        while ((inputLine = rd.readLine()) != null)
        {
            restResponse += inputLine;
        }
        rd.close();
        try
        {
            JSONObject json = new JSONObject(restResponse);
            return json;
        } 
        catch (JSONException e)
        {
            // The message carries the full response body.
            throw new IOException("Invalid JSON response from " + urlConnection.getURL().toString() + " get REST:" + restResponse);
        }
        }
        finally
        {
            is.close();
            urlConnection.disconnect();
        }
    }


    /**
     * Create an HttpsConnection to the broker for this meeting
     *
     * @param brokerUrl broker host
     * @param meetingID meeting ID, or empty for the APK install URL
     * @return the HttpsURLConnection pointing at the broker REST URL
     * @throws IOException
     */
    protected HttpsURLConnection getHttpsConnection(String brokerUrl, String meetingID) throws IOException
    {
        URL url = createRESTUrl(brokerUrl, meetingID);

        return (HttpsURLConnection) url.openConnection();
    }


    /**
     * Create the broker REST URL: the meeting info URL when a meeting ID is
     * given, otherwise the APK install URL.
     * @param brokerUrl broker host, a default host is used when empty.
     * @param meetingID meeting ID, may be empty.
     * @return the broker REST URL
     * @throws IOException
     */
    protected URL createRESTUrl(String brokerUrl, String meetingID) throws IOException
    {
        String brokerURL = "https://";
        if (brokerUrl == null || "".equals(brokerUrl))
        {
            brokerUrl="www.gotomeeting.com";
        }
        if (meetingID == null || "".equals(meetingID))
        {
            brokerURL += brokerUrl + "/android/install/apk";
        }       
        else
        {
            brokerURL += brokerUrl + "/meeting/getInfo/" + meetingID;
        }

        return new URL(brokerURL);
    }

}
