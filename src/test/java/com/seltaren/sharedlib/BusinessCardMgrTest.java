/*
 * Checks that a business card set on one manager reaches another manager through two linked Wire
 * spaces, and that the receiver applies participant status events from its own session to that
 * card. The card is sent only once it holds a name, id and join time, and it is sent once. Each
 * status event changes the card's state and role. A status that arrives before the card is kept
 * and given to the card when it arrives. The receiver's change events are recorded as "participant
 * name state" strings and compared in order.
 */
package com.seltaren.sharedlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.seltaren.foundation.event.Event;
import com.seltaren.foundation.event.EventListener;
import com.seltaren.foundation.utils.IntKeyedHashtable;
import com.seltaren.platform.MCAPI.IMSession;
import com.seltaren.platform.MCAPI.ParticipantState;
import com.seltaren.platform.MCAPI.ParticipantStatusEvent;
import com.seltaren.sharedlib.businesscard.BusinessCardEvent;
import com.seltaren.sharedlib.businesscard.BusinessCardMgr;
import com.seltaren.sharedlib.businesscard.BusinessCardRole;
import com.seltaren.sharedlib.businesscard.BusinessCardState;
import com.seltaren.universal.helpers.G2MBusinessCard;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;

/** Cards travel through the shared space and take the state and role that the session reports. */
public class BusinessCardMgrTest {
    /**
     * One-element array read by both Wire sessions as the current time, so a test could move time
     * by changing clock[0].
     */
    private final long[] clock = {1000};
    /**
     * Filled by the receiver's BUSINESS_CARD_CHANGE listener in arrival order, so the assertions
     * also check that no event is repeated.
     */
    private final List<String> events = new ArrayList<>();
    private BusinessCardMgr sender;
    private BusinessCardMgr receiver;
    /**
     * Kept so reportStatus can dispatch status events into the session that the receiver manager
     * listens to.
     */
    private IMSession receiverSession;

    @Before
    public void connect() {
        Wire.Space senderSpace = new Wire.Space(7);
        // The two-argument constructor links both spaces to each other, so what either side sets
        // reaches the listeners of both.
        Wire.Space receiverSpace = new Wire.Space(8, senderSpace);
        sender = new BusinessCardMgr(Wire.session(7, clock), senderSpace, "BusinessCardGroup", new G2MBusinessCard());
        receiverSession = Wire.session(8, clock);
        receiver = new BusinessCardMgr(receiverSession, receiverSpace, "BusinessCardGroup", new G2MBusinessCard());
        receiver.addEventListener(BusinessCardEvent.BUSINESS_CARD_CHANGE, new EventListener() {
            public void handleEvent(Event event) {
                BusinessCardEvent change = (BusinessCardEvent) event;
                events.add(change.participant + " " + change.businessCard.getName() + " " + change.businessCard.getState());
            }
        });
    }

    @Test
    public void aCardIsPublishedOnceReadyAndTakesTheReportedStatus() throws Exception {
        // The sender's own card is changed in place; the managers read its fields when they are
        // called next.
        G2MBusinessCard card = (G2MBusinessCard) sender.getBusinessCard();
        card.setName("Ann");
        // Only the name is set at this point, and the expected list below shows that this call
        // sends nothing.
        sender.sharedSpaceEnabled();
        card.setId(7);
        card.setJoinTime(500);
        // With id and join time now set, this call sends the card; the extra call after it adds no
        // second event, so the list holds exactly one entry.
        sender.sharedSpaceEnabled();
        sender.sharedSpaceEnabled();
        // The state text, such as "UNINITIALIZED (4)", is whatever getState's string form gives;
        // the card has had no status yet.
        assertEquals(List.of("7 Ann UNINITIALIZED (4)"), events);
        assertEquals("Ann", receiver.getName(7));

        // The second report repeats the first and adds no event; only the change of live to false
        // gives a new one, which moves the card from ACTIVE to IDLE.
        reportStatus(7, true, true, ParticipantState.eRoleSuperuser);
        reportStatus(7, true, true, ParticipantState.eRoleSuperuser);
        reportStatus(7, true, false, ParticipantState.eRoleSuperuser);
        assertEquals(List.of("7 Ann UNINITIALIZED (4)", "7 Ann ACTIVE (1)", "7 Ann IDLE (2)"), events);
        // A status with the superuser role gives the card the ORGANIZER role.
        assertSame(BusinessCardRole.ORGANIZER, ((G2MBusinessCard) receiver.getBusinessCard(7)).getRole());
    }

    @Test
    public void aStatusThatCameFirstIsGivenToTheCardWhenItArrives() throws Exception {
        // The status arrives for participant 7 before any card from 7 exists, and no change event
        // is raised yet.
        reportStatus(7, true, true, ParticipantState.eRoleParticipant);
        assertEquals(List.of(), events);

        G2MBusinessCard card = (G2MBusinessCard) sender.getBusinessCard();
        card.setName("Bob");
        card.setId(7);
        card.setJoinTime(500);
        // Sends the card directly; the single event shows it arrived already ACTIVE from the
        // stored status, with no UNINITIALIZED step before it.
        sender.publishIfComplete();

        assertEquals(List.of("7 Bob ACTIVE (1)"), events);
        assertSame(BusinessCardState.ACTIVE, receiver.getBusinessCard(7).getState());
        // The participant role gives the card the ATTENDEE role.
        assertSame(BusinessCardRole.ATTENDEE, ((G2MBusinessCard) receiver.getBusinessCard(7)).getRole());
    }

    /**
     * Builds a one-entry table keyed by participant id and sends it as a ParticipantStatusEvent;
     * the Wire session passes dispatch on to its EventDispatcher, which reaches the listeners that
     * the receiver registered.
     */
    private void reportStatus(int participant, boolean active, boolean live, int role) {
        ParticipantState state = new ParticipantState();
        state.isActive = active;
        state.isLive = live;
        state.role = role;
        IntKeyedHashtable participants = new IntKeyedHashtable();
        participants.put(participant, state);
        receiverSession.dispatch(new ParticipantStatusEvent(receiverSession, participants));
    }
}
