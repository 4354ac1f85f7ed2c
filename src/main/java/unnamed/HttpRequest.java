/*
 * Builds one HTTP request through setters and sends it, reporting failures as status codes in an
 * HttpResponse instead of throwing. send calls openConnection, which applies the optional SSL
 * configurer, the timeouts, the method and the headers, and writes the body for PUT or POST. send
 * then reads the status and the body. A 302 to a known host updates url and makes send call itself
 * again, up to 10 times. Errors map to 500 by default, 1000 for an unknown host, and 401 for two
 * authentication messages.
 */
package unnamed;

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
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class HttpRequest
{

  public enum HttpMethod
  {
    PUT, DELETE, POST, GET, HEAD
  }

  enum HttpErrorCode
  {
    /**
     * 1000 lies outside the HTTP status range, so it can share HttpResponse.statusCode with real
     * statuses without clashing.
     */
    UNKNOWN_HOST        (1000);
    
    
    private static Map<Integer, HttpErrorCode> codes = new HashMap<Integer, HttpErrorCode>();
    
    private int code = -1;
    
    static {
      codes.put(UNKNOWN_HOST.getCode(), UNKNOWN_HOST);
    }
    
    HttpErrorCode(int code)
    {
      this.code = code;
    }
    
    public static HttpErrorCode fromCode(int aCode)
    {
      // Returns null for any code without a constant, such as ordinary HTTP statuses; send then
      // logs the plain number instead.
      return codes.get(aCode);
    }
    
    public int getCode()
    {
      return code;
    }
  }
  
  private static String putMethod = "PUT";
  private static String postMethod = "POST";

  private Map<String, String> headers = new HashMap<String, String>();
  private String url = "";
  /**
   * Empty until setMethod is called, and an empty string is not a method that setRequestMethod
   * accepts, so setMethod must come before send.
   */
  private String method = "";
  /**
   * Milliseconds, applied to both the connect timeout and the read timeout.
   */
  private int timeout = 20000;
  private SslConfigurer sslConfigurer = null;
  private String body = "";
  /**
   * url is overwritten on each redirect, so calling send again on the same object starts from the
   * last followed location, with this count carried over.
   */
  private int redirectCount = 0;
  private String charset = "UTF-8";

  public HttpRequest(String rawUrl)
  {
    url = rawUrl;
  }

  private String readStream(InputStream is) throws IOException
  {
    BufferedReader rd = new BufferedReader(new InputStreamReader(is, charset));
    String line;
    StringBuffer response = new StringBuffer();
    while ((line = rd.readLine()) != null)
    {
      // Every line gets a single newline appended, so CRLF endings become a newline and any
      // non-empty body ends with one.
      response.append(line + "\n");
    }
    return response.toString();
  }

  private void readResponseBody(HttpURLConnection connection, HttpResponse response) throws IOException
  {
    InputStream inputStream = null;

    String responseBody = "";
    try
    {
      // For 400, 404 and 500 the body is read from the error stream; other statuses use the input
      // stream. If that throws FileNotFoundException, the body stays empty.
      if (response.statusCode == HttpURLConnection.HTTP_BAD_REQUEST ||
          response.statusCode == HttpURLConnection.HTTP_NOT_FOUND ||
          response.statusCode == HttpURLConnection.HTTP_INTERNAL_ERROR)
      {
        inputStream = connection.getErrorStream();
      }
      else
      {
        inputStream = connection.getInputStream();
      }
      responseBody = readStream(inputStream);
    }
    catch (FileNotFoundException ex)
    {
      G2MLog.debug("HttpRequest could not read response body");
    }
    finally
    {
      if (inputStream != null)
      {
        try
        {
          inputStream.close();
        }
        catch (IOException ex)
        {
          ExceptionLogger.log("Unable to close inputStream", ex);
        }
      }
    }

    response.body = responseBody;
  }

  private void setHeader(HttpURLConnection connection, String field, String value)
  {
    // Adds the field when it is absent and replaces it otherwise, so each header ends up with
    // exactly one value.
    if (connection.getRequestProperty(field) == null)
    {
      connection.addRequestProperty(field, value);
    }
    else
    {
      connection.setRequestProperty(field, value);
    }
  }

  @SuppressWarnings("deprecation")
  private HttpURLConnection openConnection(String url) throws IOException
  {
    URL u = new URL(url);
    HttpURLConnection connection = null;
    try
    {
      // Disable HTTP connection reuse
      System.setProperty("http.keepAlive", "false");
      connection = (HttpURLConnection) u.openConnection(Proxy.NO_PROXY); // bypass proxies directly
      if (connection instanceof HttpsURLConnection && sslConfigurer != null)
      {
        HttpsURLConnection sslConnection = (HttpsURLConnection) connection;
        sslConfigurer.configure(sslConnection);
      }
      connection.setConnectTimeout(timeout);
      connection.setReadTimeout(timeout);
      connection.setRequestMethod(method);
      // Automatic redirects are turned off so that send can check each 302 Location against the
      // known hosts before following it.
      connection.setInstanceFollowRedirects(false);

      for (String key : headers.keySet())
      {
        setHeader(connection, key, headers.get(key));
      }

      // Only PUT and POST carry a body. An empty body still enables output and disables caches,
      // but nothing is written.
      if (method.equals(putMethod) || method.equals(postMethod))
      {
        byte[] bodyBytes = body.getBytes(charset);
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        if (bodyBytes.length > 0)
        {
          // The length is the count of encoded bytes, not characters: a UTF-8 body "é" is 1
          // character but 2 bytes.
          connection.setFixedLengthStreamingMode(bodyBytes.length);
          OutputStream out = connection.getOutputStream();
          out.write(bodyBytes);
          out.flush();
          out.close();
        }
      }

    }
    catch (Exception e)
    {
      ExceptionLogger.log("HttpRequest.getURLConnection failed.", e);
      if (connection != null)
      {
        connection.disconnect();
      }
      // The connection is disconnected first. An IOException is rethrown unchanged, and any other
      // exception is wrapped, so callers only handle IOException.
      if (e instanceof IOException)
      {
        throw (IOException) e;
      }
      throw new IOException("HttpRequest.getURLConnection failed.", e);
    }

    return connection;
  }

  public HttpResponse send()
  {

    G2MLog.debug("HttpRequest to: " + url);

    HttpURLConnection connection = null;

    // Starts as 500 with an empty body, so any exception not mapped below leaves exactly this
    // response.
    HttpResponse response = new HttpResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, "");

    boolean redirect = false;
    try
    {
      connection = openConnection(url);
   
      response.statusCode = connection.getResponseCode();
      readResponseBody(connection, response);
      // redirectCount starts at 0, so at most 10 redirects are followed and an 11th 302 is
      // returned as it is. A 302 to a host that UrlParser does not know is also returned
      // unchanged.
      if (response.statusCode == HttpURLConnection.HTTP_MOVED_TEMP && redirectCount < 10)
      {
        // A malformed Location ends in the URISyntaxException handler below, and the 302 response
        // is returned.
        URI redirectUrl = new URI(connection.getHeaderField("Location"));
        if (UrlParser.isKnownHost(redirectUrl.getHost()))
        {
          redirect = true;
          url = connection.getHeaderField("Location");
          redirectCount++;
        }
      }
    }
    catch(UnknownHostException ue)
    {
    	response.statusCode = HttpErrorCode.UNKNOWN_HOST.getCode();
    }
    catch (URISyntaxException ex2)
    {
      G2MLog.error("Could not follow 302", ex2);
    }
    catch (Exception e)
    {
      String message = e.getMessage();
      // These exceptions are reported as 401 Unauthorized
      if(message != null 
          && (message.equalsIgnoreCase("Received authentication challenge is null") 
              || message.equalsIgnoreCase("No authentication challenges found")))  {
        G2MLog.debug("Http Response header fields : " + connection.getHeaderFields());
        response.statusCode = HttpURLConnection.HTTP_UNAUTHORIZED;
      } else {
        ExceptionLogger.log("HttpRequest failed to execute properly.", e);
      }
    }
    finally
    {
    	if (connection != null)
      {
        connection.disconnect();
      }
    }

    // Internal codes are logged by name, for example 1000 as UNKNOWN_HOST; HTTP statuses are
    // logged as numbers.
    String statusName = HttpErrorCode.fromCode(response.statusCode) == null ? Integer.toString(response.statusCode) : HttpErrorCode.fromCode(response.statusCode).name();
    G2MLog.debug("HttpRequest response from: " + method + " " + url + " -> " + statusName);
    G2MLog.debug("HttpRequest response body: " + method + " " + url + " -> " + response.body);

    // The recursive call runs after this connection has been disconnected. It uses the updated url
    // and reuses the same method, headers and body.
    if (redirect)
    {
      // Keep going till we get the right response
      response = send();
    }

    return response;
  }

  public void setMethod(HttpMethod method)
  {
    this.method = method.name();
  }

  public void setSslConfigurer(SslConfigurer sslConfigurer)
  {
    this.sslConfigurer = sslConfigurer;
  }

  public void setBody(String body)
  {
    this.body = body;
  }

  public void addHeader(String key, String value)
  {
    headers.put(key, value);
  }

  /**
   * Override the default charset of UTF-8
   */
  public void setCharset(String charset)
  {
    this.charset = charset;
  }

}
