/*
 * Declares an application model holding the app Context, an IgnoreNewEPVersions flag and a tablet
 * check.
 */
package com.seltaren.universal.miscellaneous;

import android.content.Context;

public interface IApplicationModel {

	void setContext(Context applicationContext);

	Context getContext();

	boolean getIgnoreNewEPVersions();

	void setIgnoreNewEPVersions(boolean ignoreNewEPVersions);

	boolean isATablet();

}
