/*
 * Lazily created, process-wide holder of an Android Context and a registered flag. getInstance is
 * synchronized so that only one instance is ever built. isTablet reads a boolean resource through
 * the context, so setContext must be called first. isRegistered returns whatever setEnabled last
 * stored.
 */
package unnamed;

import android.content.Context;

import com.seltaren.android.gotomeeting.R;

public class AppEnvironment implements ServiceContextHolder {
	private static ServiceContextHolder instance;
	private Context context;
	private boolean enabled;

	private AppEnvironment() {
	}

	public static synchronized ServiceContextHolder getInstance() {
		if (instance == null) {
			instance = new AppEnvironment();
		}
		return instance;
	}

	@Override
	public void setContext(Context context) {
		this.context = context;
	}

	@Override
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public Context getContext() {
		return context;
	}

	@Override
	public boolean isTablet() {
		return context.getResources().getBoolean(R.bool.isTablet);
	}

	@Override
	public boolean isRegistered() {
		return enabled;
	}
}
