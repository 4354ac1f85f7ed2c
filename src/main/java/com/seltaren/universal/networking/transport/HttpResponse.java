/*
 * Mutable pair of a status code and a body string; the no-argument form starts at 0 with an empty
 * body.
 */
package com.seltaren.universal.networking.transport;

public class HttpResponse
{
	public HttpResponse()
	{
		responseCode = 0;
		body = "";
	}
	
	public HttpResponse(int responseCode, String body)
	{
		this.responseCode = responseCode;
		this.body = body;
	}
    public int responseCode;
    public String body;
}
