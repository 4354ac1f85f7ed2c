/*
 * Lazily builds one SharedSpace over the current MCS session on channels 10 and 11 and hands it to
 * every caller. After invalidate clears it, the next getInstance builds a fresh one from whatever
 * session is current at that point.
 */
package com.seltaren.universal.miscellaneous;

import com.seltaren.sharedlib.sharedspaces.ISharedSpace;
import com.seltaren.sharedlib.sharedspaces.SharedSpace;
import com.seltaren.universal.helpers.MCSConnector;

public class SharedSpaceSingleton {
    private static ISharedSpace _instance;
    public static final int ORGANIZER_CHANNEL_NUM = 10;
    public static final int ATTENDEES_CHANNEL_NUM = 11;

    public synchronized static ISharedSpace getInstance() {
        if (_instance == null) {
            _instance = new SharedSpace(MCSConnector.getInstance().getSession(), ORGANIZER_CHANNEL_NUM, ATTENDEES_CHANNEL_NUM, true);
        }
        return _instance;
    }

    public synchronized static void invalidate() {
        _instance = null;
    }
}
