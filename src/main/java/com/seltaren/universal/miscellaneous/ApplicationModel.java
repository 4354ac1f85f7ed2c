/*
 * Process-wide singleton that holds the Android Context and a flag for ignoring new EP versions,
 * exposed through IApplicationModel. The context starts null, so setContext must be called before
 * getContext returns anything useful or isATablet can run.
 */
package com.seltaren.universal.miscellaneous;

import android.content.Context;

import com.seltaren.android.gotomeeting.R;

public class ApplicationModel implements IApplicationModel {
    private static ApplicationModel _instance;
    private Context _context;
    private boolean _ignoreNewEpVersions;

    private ApplicationModel() {

    }

    public static synchronized ApplicationModel getInstance() {
        if (_instance == null) {
            _instance = new ApplicationModel();
        }

        return _instance;
    }

    @Override
    public Context getContext() {
        return _context;
    }

    @Override
    public boolean getIgnoreNewEPVersions() {
        return _ignoreNewEpVersions;
    }

    @Override
    public boolean isATablet() {
        // Reads the device form factor from a boolean resource of the stored context.
        return _context.getResources().getBoolean(R.bool.isTablet);
    }

    @Override
    public void setContext(Context context) {
        _context = context;
    }

    @Override
    public void setIgnoreNewEPVersions(boolean ignore) {
        _ignoreNewEpVersions = ignore;
    }

}
