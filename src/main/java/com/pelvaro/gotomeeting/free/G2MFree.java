package com.pelvaro.gotomeeting.free;

import android.content.Context;

import com.pelvaro.gotomeeting.free.controllers.G2MFreeSession;
import com.pelvaro.gotomeeting.free.controllers.IG2MFreeSession;

/**
 * Entry point of the free video session library: the program hands it its context and creates
 * sessions through it.
 */
public class G2MFree {

    /**
     * The signaling database that every free session lives in.
     */
    static final String SIGNALING_URL = "https://g2m-free.firebaseio.com";

    private static Context _applicationContext;

    public static synchronized void setApplicationContext(Context context) {
        _applicationContext = context.getApplicationContext();
    }

    /**
     * Creates a session for the session id of a free-session link. Nothing is sent until join.
     */
    public static IG2MFreeSession createSession(String sessionId) {
        return new G2MFreeSession(sessionId, SIGNALING_URL);
    }
}
