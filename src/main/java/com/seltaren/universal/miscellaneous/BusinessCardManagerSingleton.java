/*
 * Lazily builds one shared business card manager from the current MCS session and the shared
 * space, under the group name BusinessCardGroup.
 */
package com.seltaren.universal.miscellaneous;

import com.seltaren.sharedlib.businesscard.BusinessCardMgr;
import com.seltaren.sharedlib.businesscard.IBusinessCardMgr;
import com.seltaren.universal.helpers.G2MBusinessCard;
import com.seltaren.universal.helpers.MCSConnector;

public class BusinessCardManagerSingleton {
    private static IBusinessCardMgr _instance;

    public static synchronized IBusinessCardMgr getInstance() {
        if (_instance == null) {
            _instance = new BusinessCardMgr(MCSConnector.getInstance().getSession(),
                SharedSpaceSingleton.getInstance(), "BusinessCardGroup",
                new G2MBusinessCard());
        }

        return _instance;
    }

    /**
     * Drops the manager, so the next getInstance call rebuilds it from whatever session is current
     * then.
     */
    public static void invalidate() {
        _instance = null;
    }
}
