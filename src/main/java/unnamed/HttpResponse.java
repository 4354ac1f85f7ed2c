package unnamed;

/**
 * simple class to encapsulate an HttpURLConnection response
 */
public class HttpResponse
{

  public int statusCode;
  public String body;

  public HttpResponse()
  {
    statusCode = 0;
    body = "";
  }

  public HttpResponse(int status, String body)
  {
    this.statusCode = status;
    this.body = body;
  }


}
