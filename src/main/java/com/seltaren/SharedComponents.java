/*
 * Groups references to seven shared components as public fields that callers assign and read;
 * nothing here creates or connects them, so each must be set before use or checked for null.
 */
package com.seltaren;

import com.seltaren.screensharing.host.capture.PresenterMSessionHelper;
import com.seltaren.screensharing.view.screen.EpochHandler;
import com.seltaren.sharedlib.businesscard.BusinessCardMgr;
import com.seltaren.sharedlib.chat.G2MChat;
import com.seltaren.sharedlib.sharedsettings.SharedSettingsMgr;
import com.seltaren.sharedlib.sharedspaces.SharedSpace;
import com.seltaren.sharedlib.uMessaging.UMessaging;

public class SharedComponents
{
    /**
     * Fixed build description string, the same for every instance; no code here reads it.
     */
    public final String version = "V1.2.105 Built from unknown branch on 09/22/2014 at 12:41 PM using JDK 1.6.0_23";
    public UMessaging uMessaging;
    public SharedSpace sharedSpace;
    public SharedSettingsMgr sharedSettingsMgr;
    public BusinessCardMgr businessCardMgr;
    public G2MChat chat;
    public EpochHandler epochHandler;
    public PresenterMSessionHelper presenterHelper;

    /**
     * Every component starts out null, the same as Java's default for reference fields, until a
     * caller assigns it.
     */
    public SharedComponents() {
        uMessaging = null;
        sharedSpace = null;
        sharedSettingsMgr = null;
        businessCardMgr = null;
        chat = null;
        epochHandler = null;
        presenterHelper = null;
    }
}
