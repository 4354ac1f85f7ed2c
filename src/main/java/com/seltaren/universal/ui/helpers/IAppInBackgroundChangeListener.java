/*
 * Callback pair for the app moving into or out of the background.
 */
package com.seltaren.universal.ui.helpers;

public interface IAppInBackgroundChangeListener {
	public void appInBackground();
	public void appInForeground();
}
