package com.pelvaro.auth.client.android;

/**
 * Receives the view host asked for from a {@link WebViewCodeGrantSource.IViewHostSource}.
 */
public interface IViewHostConsumer 
{
	void acceptViewHost(IViewHost viewHost);

	/** The user closed the host. */
	void viewHostCanceled();

	void viewHostSourceFailure(Exception e);
}
