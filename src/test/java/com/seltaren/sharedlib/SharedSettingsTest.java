/*
 * Sends participant and global settings from one SharedSettingsMgr to another through two linked
 * Wire spaces, and records what the receiver's "audio" listener gets. In the default mode,
 * repeating a setting at the same clock time gives no second event, and a change at a later time
 * does. With the last constructor argument set to true, two changes made at the same time both
 * arrive, and they also reach the sender's own listener, because Wire.Space tells its own
 * listeners too. The listener strings are compared in order.
 */
package com.seltaren.sharedlib;

import static org.junit.Assert.assertEquals;

import com.seltaren.foundation.utils.ECContainer;
import com.seltaren.sharedlib.sharedsettings.ISharedSettingsListener;
import com.seltaren.sharedlib.sharedsettings.SharedSettingsMgr;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;

/** A participant's and the global settings reach the others once each, newest only. */
public class SharedSettingsTest {
    /**
     * Read as the time by both sessions; tests set it forward to make a later update newer.
     */
    private final long[] clock = {1000};
    private final List<String> received = new ArrayList<>();
    private SharedSettingsMgr sender;

    @Before
    public void connect() {
        Wire.Space senderSpace = new Wire.Space(7);
        Wire.Space receiverSpace = new Wire.Space(8, senderSpace);
        sender = new SharedSettingsMgr(Wire.session(7, clock), senderSpace, false);
        // The sender's listener writes to a list that is thrown away; only the receiver's events
        // are checked here.
        sender.addListener("audio", listener(new ArrayList<String>()));
        // The receiver is only a local variable, but its listener stays in receiverSpace, which
        // the sender's space reaches through its remote link.
        SharedSettingsMgr receiver = new SharedSettingsMgr(Wire.session(8, clock), receiverSpace, false);
        receiver.addListener("audio", listener(received));
    }

    @Test
    public void participantSettingsArriveOnceAndInOrder() throws Exception {
        // The repeat at clock 1000 does not appear in the expected list; the change made at 2000
        // does.
        sender.updateSetting("audio", 7, mode("muted"));
        sender.updateSetting("audio", 7, mode("muted"));
        clock[0] = 2000;
        sender.updateSetting("audio", 7, mode("talking"));

        assertEquals(List.of("7 muted", "7 talking"), received);
    }

    @Test
    public void aGlobalSettingArrivesOncePerNewerTime() throws Exception {
        // The same rule holds for the global setting: the repeat at 1000 is dropped and the update
        // at 1500 arrives.
        sender.updateGlobalSetting("audio", mode("lecture"));
        sender.updateGlobalSetting("audio", mode("lecture"));
        clock[0] = 1500;
        sender.updateGlobalSetting("audio", mode("open"));

        assertEquals(List.of("global lecture", "global open"), received);
    }

    @Test
    public void aG2aSettingChangedTwiceInOneTickArrivesBothTimes() throws Exception {
        Wire.Space senderSpace = new Wire.Space(7);
        Wire.Space receiverSpace = new Wire.Space(8, senderSpace);
        // The true flag selects the mode in which two changes made at the same clock time are both
        // passed on.
        SharedSettingsMgr g2aSender = new SharedSettingsMgr(Wire.session(7, clock), senderSpace, true);
        g2aSender.addListener("audio", listener(new ArrayList<String>()));
        new SharedSettingsMgr(Wire.session(8, clock), receiverSpace, true).addListener("audio", listener(received));

        g2aSender.updateSetting("audio", 7, mode("muted"));
        g2aSender.updateSetting("audio", 7, mode("talking"));

        assertEquals(List.of("7 muted", "7 talking"), received);
    }

    @Test
    public void aG2aSettingChangedAgainReachesTheSendersOwnListener() throws Exception {
        List<String> own = new ArrayList<>();
        Wire.Space senderSpace = new Wire.Space(7);
        // Created only to set senderSpace.remote. Without it, setSharedObject would reach a null
        // remote when it looks up that space's listeners.
        new Wire.Space(8, senderSpace);
        SharedSettingsMgr g2aSender = new SharedSettingsMgr(Wire.session(7, clock), senderSpace, true);
        g2aSender.addListener("audio", listener(own));

        g2aSender.updateSetting("audio", 7, mode("muted"));
        g2aSender.updateSetting("audio", 7, mode("talking"));

        // Both updates were made at clock 1000, and the sender's own listener is expected to get
        // both.
        assertEquals(List.of("7 muted", "7 talking"), own);
    }

    /**
     * Formats global settings as "global mode" and participant settings as "id mode"; the enabled
     * callback records nothing.
     */
    private static ISharedSettingsListener listener(final List<String> events) {
        return new ISharedSettingsListener() {
            public void sharedSettingsEnabled() {
            }

            public void newGlobalSettingEvent(String name, ECContainer value) {
                events.add("global " + value.getString("mode"));
            }

            public void newSettingEvent(String name, int participantId, ECContainer value) {
                events.add(participantId + " " + value.getString("mode"));
            }
        };
    }

    private static ECContainer mode(String mode) {
        ECContainer value = new ECContainer();
        value.setString("mode", mode);
        return value;
    }
}
