/*
 * Contract for a configurable HTTP request: set the URI, method, headers, body, encoding, timeout
 * and SSL configurer, then call execute to get an HttpResponse.
 */
package com.seltaren.universal.networking.transport;

import com.seltaren.universal.networking.rest.ISSLConfigurer;

public interface IHttpRequest
{
    public void addHeader(String key, String value);

    public HttpResponse execute();

    public void setBody(String body);

    public void setEncoding(String encoding);

    public void setRequestMethod(String requestMethod);

    public void setSSLConfigurer(ISSLConfigurer configurer);

    public void setTimeout(int timeout);

    public void setURI(String uri);
}
