/*
 * Contract for a source of the current host fragment, with one listener told when it changes.
 */
package com.seltaren.universal.ui.helpers;

import android.support.v4.app.Fragment;

public interface IHostScreenSelector {
	public interface HostScreenListener {
		void hostScreenChanged();
	}
	public Fragment getFragment();
	public void registerListener(HostScreenListener listener);
	public void unregisterListener();
}
