/*
 * Reports whether the current user may not modify accounts, which is taken as the sign of a
 * restricted profile.
 */
package com.seltaren.universal.util;

import android.content.Context;
import android.os.Build;
import android.os.UserManager;

public class RestrictedProfile {

	public static boolean isRestrictedProfile(final Context context) {
		// Per-user restrictions need this API level, so older platforms always report false.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			UserManager manager = (UserManager) context.getSystemService(Context.USER_SERVICE);
			return manager.getUserRestrictions().getBoolean(UserManager.DISALLOW_MODIFY_ACCOUNTS, false);
		}
		return false;
	}

}
