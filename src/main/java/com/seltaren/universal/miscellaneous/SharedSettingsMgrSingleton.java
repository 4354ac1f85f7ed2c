/*
 * Lazily builds one shared settings manager from the current MCS session and the shared space
 * singleton, and lets callers drop it so that the next getInstance call builds a fresh one.
 */
package com.seltaren.universal.miscellaneous;

import com.seltaren.sharedlib.sharedsettings.ISharedSettingsMgr;
import com.seltaren.sharedlib.sharedsettings.SharedSettingsMgr;
import com.seltaren.universal.helpers.MCSConnector;

public class SharedSettingsMgrSingleton {

    private static ISharedSettingsMgr _instance;

    public static synchronized ISharedSettingsMgr getInstance() {
        if (_instance == null) {
            _instance = new SharedSettingsMgr(MCSConnector.getInstance().getSession(), SharedSpaceSingleton.getInstance(),
                    false);
        }
        return _instance;
    }

    public static void invalidate() {
        _instance = null;
    }
}
