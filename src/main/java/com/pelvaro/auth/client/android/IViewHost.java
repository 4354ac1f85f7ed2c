package com.pelvaro.auth.client.android;

import android.app.Activity;
import android.view.View;

/**
 * A place in the caller's UI where the grant source shows its web view.
 */
public interface IViewHost 
{
	Activity getActivity();

	/** Show the view in the host. */
	void setView(View view);

	/** The source is done with the host. */
	void release();
}
