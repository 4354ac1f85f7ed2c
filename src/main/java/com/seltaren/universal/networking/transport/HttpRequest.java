/*
 * Builds one HTTP request on HttpURLConnection and returns its status code and body as an
 * HttpResponse. Callers set the URI, method, headers, body, encoding, timeout and an optional SSL
 * configurer, then call execute. execute opens and sends the request through getURLConnection,
 * reads the code and body, and logs both with token and secret values masked. A 302 whose Location
 * host is on the allowed list rewrites the stored URI and runs execute again recursively.
 * Exceptions from the connection end up in the response code instead of being thrown.
 */
package com.seltaren.universal.networking.transport;

import com.seltaren.sharedlib.shared.ExceptionLogger;
import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.networking.rest.ISSLConfigurer;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

public class HttpRequest implements IHttpRequest
{
	public static enum HttpMethod
	{
		PUT,
		DELETE,
		POST,
		GET,
		HEAD
	}
	
    /**
     * Gives names to internal codes that lie outside the HTTP status range, so that execute can
     * log UNKNOWN_HOST instead of 1000.
     */
    private enum Errors
    {
        UNKNOWN_HOST(1000);
        
        private int _errorCode = -1;
        private static Map<Integer,Errors> _errors = new HashMap<Integer,Errors>();
        
        /**
         * The map is filled in a static block because enum constants are built before the static
         * map field is initialised, so registering from the constructor would find a null map.
         */
        static
        {
            _errors.put(UNKNOWN_HOST.getErrorCode(), UNKNOWN_HOST);
        }
        
        Errors(int errorCode)
        {
            _errorCode = errorCode;
        }
        
        public int getErrorCode()
        {
            return _errorCode;
        }
        
        public static Errors getFromErrorCode(int errorCode)
        {
            return _errors.get(errorCode);
        }
    }
    
    /**
     * Only redirect targets whose host equals one of these domains, or is a subdomain of one, are
     * followed.
     */
    private final static List<String> G2M_HOSTS = Arrays.asList("seltaren.com", "gotowebinar.com", "gotomeeting.com", "expertcity.com", "brlaunch");
    private final static String CENSORED = '\"' + "CENSORED" + '\"';
    private final static int MAXIMUM_REDIRECTS = 10;
    private static String HTTP_METHOD_PUT = HttpMethod.PUT.name();
    private static String HTTP_METHOD_POST = HttpMethod.POST.name();

    private Map<String, String> _headers = new HashMap<String, String>();
    private String _uri = "";
    private String _requestMethod = "";
    /**
     * Applied separately as the connect timeout and as the read timeout, in milliseconds.
     */
    private int _timeout = 20000; /* 20 seconds */
    private ISSLConfigurer _configurer = null;
    private String _body = "";
    /**
     * Lives on the instance and is never reset, so the limit of 10 redirects covers every execute
     * call made on the same object.
     */
    private int _redirectCount = 0;
    /**
     * Used both to encode the request body and to decode the response body.
     */
    private String _encoding = "UTF-8";

    public HttpRequest(String uri)
    {
        _uri = uri;
    }

    /**
     * Adds the property when the connection has no value for the key yet, and replaces the
     * existing value otherwise.
     */
    private void addHeader(HttpURLConnection connection, String key, String value)
    {
        if (connection.getRequestProperty(key) == null)
        {
            connection.addRequestProperty(key, value);
        }
        else
        {
            connection.setRequestProperty(key, value);
        }
    }

    /**
     * Masks quoted values of keys that end in token or secret, for example {"accessToken":"abc"}
     * becomes {"accessToken":"CENSORED"}. There must be no whitespace around the colon for a key
     * to match.
     */
    private String censor(String text)
    {
    	String censoredText = "";
    	
    	// replace the values of all token and secret fields
    	String pattern = "(\"\\w*([tT]oken|[sS]ecret)\":)\"([^\"])*\"";
        Pattern r = Pattern.compile(pattern);
        StringBuffer text2 = new StringBuffer();

        Matcher m = r.matcher(text);
        while (m.find())
        {
        	m.appendReplacement(text2, "$1" + "\"CENSORED\"");
        }
        m.appendTail(text2);
        
        censoredText = text2.toString();
    	
        return censoredText;
    }
    
    /**
     * Lines are joined again with "\n" after each one, so "a\r\nb" comes back as "a\nb\n".
     */
    private String convertStreamToString(InputStream stream) throws IOException
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(
        		stream, _encoding));
        StringBuffer builder = new StringBuffer();
        String line = null;
        while ((line = reader.readLine()) != null)
        {
            builder.append(line + "\n");
        }
        return builder.toString();
    }

    /**
     * Writing the body here sends the request, so execute only needs to read the response code
     * afterwards.
     */
    private HttpURLConnection getURLConnection(String urlText)
            throws IOException
    {
        URL url = new URL(urlText);
        HttpURLConnection connection = null;
        try
        {
            // This sets a process-wide system property, so it affects every HttpURLConnection in
            // the process, not only this one.
            System.setProperty("http.keepAlive", "false");
            connection = (HttpURLConnection) url
                    .openConnection(Proxy.NO_PROXY);
            if (connection instanceof HttpsURLConnection)
            {
                if (_configurer != null)
                {
                    _configurer.configureSSL((HttpsURLConnection) connection);
                }
            }
            connection.setConnectTimeout(_timeout);
            connection.setReadTimeout(_timeout);
            connection.setRequestMethod(_requestMethod);
            // Automatic redirects are turned off so that execute can check each redirect target
            // against the host list.
            connection.setInstanceFollowRedirects(false);
            Set<String> keys = _headers.keySet();
            for (String key : keys)
            {
                addHeader(connection, key, _headers.get(key));
            }

            if (_requestMethod.equals(HTTP_METHOD_PUT)
                    || _requestMethod.equals(HTTP_METHOD_POST))
            {
                byte[] bytes = _body.getBytes(_encoding);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                // With an empty body the output stream is never opened, and the PUT or POST goes
                // out with no content.
                if (bytes.length > 0)
                {
                    // Fixed-length mode has to be set before getOutputStream is called.
                    connection.setFixedLengthStreamingMode(bytes.length);
                    OutputStream outStream = connection.getOutputStream();
                    outStream.write(bytes);
                    outStream.flush();
                    outStream.close();
                }
            }
        }
        catch (Exception e)
        {
            ExceptionLogger.log("HttpRequest.getURLConnection failed.", e);
            // IOExceptions are rethrown as they are, and any other exception is wrapped, so
            // callers only need to handle IOException.
            if (e instanceof IOException)
            {
                throw (IOException) e;
            }
            throw new IOException(e);
        }
        return connection;
    }

    private void setBodyInResponse(HttpURLConnection connection,
            HttpResponse response) throws IOException
    {
        String body = "";
        InputStream inputStream = null;
        try
        {
            // For status 400 and above the body is read from the error stream, because
            // getInputStream throws for error statuses.
            if (response.responseCode >= HttpURLConnection.HTTP_BAD_REQUEST)
            {
                inputStream = connection.getErrorStream();
            }
            else
            {
                inputStream = connection.getInputStream();
            }
            body = inputStream != null ? convertStreamToString(inputStream) : "";
        }
        catch (FileNotFoundException e)
        {
        	Log.debug("HttpRequest could not read response body");
        }
        finally
        {
            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                }
                catch (IOException e) 
                {
                	ExceptionLogger.log("Unable to close inputStream", e);
                }
            }
        }

        response.body = body;
    }
    
    private boolean validateG2MHost(String host)
    {
        // only redirects to known G2M hosts are followed
        boolean hostIsValid = false;

        for (String g2mHost : G2M_HOSTS)
        {
            // For example, "api.gotomeeting.com" passes because of the "." prefix check, but
            // "xgotomeeting.com" does not.
            if (host.toLowerCase().equals(g2mHost) || host.toLowerCase().endsWith("." + g2mHost))
            {
                hostIsValid = true;
                break;
            }
        }

        return hostIsValid;
    }

    public void addHeader(String key, String value)
    {
        _headers.put(key, value);
    }

    public HttpResponse execute()
    {
        HttpResponse response = null;
        Log.debug("HttpRequest to: " + _uri);
        {
            HttpURLConnection connection = null;
        	// Starts as 500 with an empty body, so a failure before getResponseCode returns
        	// reports 500.
        	response = new HttpResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, "");
            boolean redirect = false;
            try
            {
                connection = getURLConnection(_uri);
                response.responseCode = connection.getResponseCode();
                setBodyInResponse(connection, response);
                // Only 302 is followed; 301, 303 and 307 responses are returned as they are.
                if (response.responseCode == HttpURLConnection.HTTP_MOVED_TEMP
            			&& _redirectCount < MAXIMUM_REDIRECTS)
            	{
                	try 
                	{
                    	if (validateG2MHost(new URI(connection.getHeaderField("Location")).getHost()))
                		{
                            _uri = connection.getHeaderField("Location");
                            redirect = true;
                		}
            		}
                	catch (URISyntaxException e) 
                	{
            	    	Log.error("Could not follow 302", e);
            		}
            	}
            }
            catch (UnknownHostException e)
            {
                // An unresolvable host is reported as 1000, a value no HTTP server sends, so
                // callers can tell it apart from real statuses.
                response.responseCode = Errors.UNKNOWN_HOST.getErrorCode();
            }
            catch (Exception e)
            {
                String message = e.getMessage();
                // a missing authentication challenge is reported as 401
                if (message != null
                        && (message.equalsIgnoreCase("Received authentication challenge is null") || message
                                .equalsIgnoreCase("No authentication challenges found")))
                {
                    Log.debug("Http Response header fields : "
                            + connection.getHeaderFields());
                    response.responseCode = HttpURLConnection.HTTP_UNAUTHORIZED;
                }
                else
                {
                    ExceptionLogger
                            .log("HttpRequest failed to execute properly.", e);
                }
            } 
            finally
            {
            	if (connection != null)
            	{
            		connection.disconnect();
            	}
            }
            
            String responseMessage = "";
            // Real HTTP codes have no Errors entry and are logged as numbers; 1000 is logged by
            // its name.
            if (Errors.getFromErrorCode(response.responseCode )== null)
            {
                responseMessage = Integer.toString(response.responseCode);
            }
            else
            {
                responseMessage = Errors.getFromErrorCode(response.responseCode).name();
            }

            Log.debug("HttpRequest response from: " + _requestMethod + " "
                    + _uri + " -> " + responseMessage);
            
            Log.debug("HttpRequest response body: " + _requestMethod + " "
                    + _uri + " -> " + censor(response.body));

            // The recursive call sends the same method, headers and body to the rewritten _uri.
            // Its response replaces the 302 response, whose body has already been logged.
            if (redirect)
            {
                _redirectCount++;
                response = execute();
            }
        }
        
        return response;
    }

    public void setBody(String body)
    {
        _body = body;
    }

    public void setEncoding(String encoding)
    {
        _encoding = encoding;
    }

    public void setRequestMethod(HttpMethod method)
    {
        _requestMethod = method.name();
    }

    public void setRequestMethod(String requestMethod)
    {
        // Must match "PUT" or "POST" exactly, including case, for the body to be sent.
        _requestMethod = requestMethod;
    }

    public void setSSLConfigurer(ISSLConfigurer configurer)
    {
        _configurer = configurer;
    }

    public void setTimeout(int timeout)
    {
        _timeout = timeout;
    }

    public void setURI(String uri)
    {
        _uri = uri;
    }
}
