package com.pelvaro.auth.client.android;

/**
 * Representative of an error raised by the {@code WebView} profile of the
 * grant source.
 */
@SuppressWarnings("serial")
public class WebViewCodeGrantSourceException extends Exception 
{
	/**
	 * Carries the WebView error code, description and failing URL from onReceivedError. The
	 * description also becomes the exception message.
	 */
	protected WebViewCodeGrantSourceException(int errorCode, String description, String failingUrl)
	{
		super(description);		
		
		_errorCode   = errorCode;
		_description = description;
		_failingUrl  = failingUrl;
	}
	
	public int getErrorCode() 
	{
		return _errorCode;
	}
	
	public String getDescription() 
	{
		return _description;
	}
	
	public String getFailingUrl() 
	{
		return _failingUrl;
	}
	
	private int      _errorCode;
	private String   _description;
	private String   _failingUrl;
}
