/*
 * Checks that VoipSession reports an association for connection 7 as a phone leg, ignores a drop
 * list that lacks 7, and reports the leg gone exactly once even when 7 appears twice in the drop
 * list.
 */
package com.seltaren.gotomeeting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * How VoipSession relays the dispatch handler's connection events to the voice model.
 */
@RunWith(RobolectricTestRunner.class)
public class VoipSessionTest {
    @Test
    public void aPhoneLegIsReportedAndIsGoneOnlyWhenItsOwnConnectionDrops() throws Exception {
        VoipSession session = new VoipSession(RuntimeEnvironment.getApplication());
        MeetingAudio.Relay model = new MeetingAudio.Relay();
        session.registerListener(model);

        session.handleAssociation(0, 7, 2);
        model.await("pstn 7");

        // A drop of a different connection id produces no event at all, and assertQuiet confirms
        // it.
        session.handleDrop(Arrays.asList(5));
        model.assertQuiet();
        // The duplicate 7 still yields a single "pstn gone", which the second assertQuiet
        // confirms.
        session.handleDrop(Arrays.asList(7, 7));
        model.await("pstn gone");
        model.assertQuiet();
    }
}
