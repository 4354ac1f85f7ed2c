/*
 * Tests chat between the attendee app and an organizer that uses the shared chat classes. openChat
 * joins, has the organizer open its channels and publish its name, starts a G2MChat that collects
 * what the organizer receives in organizerGot, and then opens the chat tab. The attendee sends
 * through the chat input and send button, and each check waits until the organizer has the message
 * and the on-screen list shows it. The screen's text is compared with texts() output, which
 * separates each piece with '|', as in "Me to Everyone|hello all|".
 */
package com.seltaren.universal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import com.seltaren.android.gotomeeting.R;
import com.seltaren.foundation.utils.ECContainer;
import com.seltaren.sharedlib.chat.ChatMessageEvent;
import com.seltaren.sharedlib.chat.G2MChat;
import com.seltaren.sharedlib.sharedsettings.SharedSettingsMgr;
import com.seltaren.sharedlib.uMessaging.UMessaging;
import com.seltaren.universal.models.AttendeeListModel;
import com.seltaren.universal.models.ChatModel;
import com.seltaren.universal.models.ParticipantModel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Chat in session, from the program's start: the attendee writes to everyone and to the
 * organizer, and reads what the organizer writes. The organizer chats through the shared chat
 * classes on its own endpoint.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ChatJobTest extends InSessionScreens {
    /**
     * Written by the organizer chat's callback and read by the test's waits, hence a concurrent
     * list.
     */
    private final List<ChatMessageEvent> organizerGot = new CopyOnWriteArrayList<>();
    /**
     * Created in openChat, and used by the tests where the organizer sends messages.
     */
    private G2MChat organizerChat;

    /** Joins with the organizer in the meeting, its chat started, and opens the chat tab. */
    private void openChat() throws Exception {
        joinIntoSession();
        // Channels and the card come before the chat starts; the card supplies the name Olga
        // Organizer that the attendee's lists show.
        organizer.openChannels();
        organizer.publishCard("Olga Organizer");
        // organizerGot::add receives every chat message event that the organizer's chat is handed.
        organizerChat = new G2MChat(organizer.session, new UMessaging(organizer.session), 0, 20, 21, 23, 22, organizerGot::add);
        organizerChat.start();
        // Waits until the attendee's participant model knows the organizer, so it can be chosen as
        // a recipient.
        runUntil(() -> ParticipantModel.getInstance().getParticipant(organizer.session.getParticipantId()) != null, 10000);
        top().findViewById(R.id.insession_footer_chat).performClick();
        runUntil(() -> top().findViewById(R.id.ChatInput) != null && top().findViewById(R.id.ChatInput).isShown(), 5000);
    }

    private void send(String text) throws InterruptedException {
        ((EditText) top().findViewById(R.id.ChatInput)).setText(text);
        top().findViewById(R.id.SendChat).performClick();
        // Waits until the organizer has received something and the list shows the text; the tests
        // then assert exactly one received entry.
        runUntil(() -> !organizerGot.isEmpty() && messages().contains(text), 10000);
    }

    /** Picks the organizer in the recipient dialog. */
    private void chooseOrganizer() throws InterruptedException {
        String choose = top().getString(R.string.SelectRecipientPrompt);
        top().findViewById(R.id.SelectedRecipient).performClick();
        runUntil(() -> dialog(choose) != null, 5000);
        ListView recipients = dialog(choose).findViewById(R.id.recipientsList);
        // The list fills asynchronously, so the test waits until the name appears.
        runUntil(() -> texts(recipients).contains("Olga Organizer"), 5000);
        int olga = 0;
        // Walks the visible rows from index 0 until one whose text starts with the name; the wait
        // above makes sure such a row exists.
        while (!texts(recipients.getChildAt(olga)).startsWith("Olga Organizer")) {
            olga++;
        }
        // Clicks the row as the list would, with both the position and the id set to the row
        // index.
        recipients.performItemClick(recipients.getChildAt(olga), olga, olga);
    }

    private String messages() {
        return texts(top().findViewById(R.id.ChatMessagesList));
    }

    @Test
    public void sendToEveryone() throws Exception {
        openChat();
        send("hello all");
        assertEquals(1, organizerGot.size());
        assertEquals("hello all", organizerGot.get(0).getMessage());
        // GRP_ALL marks a message to everyone; a private message, as in the next test, carries
        // GRP_NONE.
        assertEquals(G2MChat.GRP_ALL, organizerGot.get(0).getGroup());
        assertEquals(AttendeeListModel.getInstance().getMyId(), organizerGot.get(0).getSenderId());
        assertEquals("Me to Everyone|hello all|", messages());
    }

    @Test
    public void sendToTheOrganizer() throws Exception {
        openChat();
        chooseOrganizer();
        send("just you");
        assertEquals(1, organizerGot.size());
        assertEquals("just you", organizerGot.get(0).getMessage());
        // A private message has no group; it goes to the chosen recipient only.
        assertEquals(G2MChat.GRP_NONE, organizerGot.get(0).getGroup());
        assertEquals(AttendeeListModel.getInstance().getMyId(), organizerGot.get(0).getSenderId());
        assertEquals("Me to Olga Organizer (private)|just you|", messages());
    }

    @Test
    public void receiveFromTheOrganizer() throws Exception {
        openChat();
        // The organizer sends through its own G2MChat, and the attendee's list labels the message
        // as to Everyone.
        organizerChat.sendToAll("welcome");
        runUntil(() -> messages().contains("welcome"), 10000);
        assertEquals("Olga Organizer to Everyone|welcome|", messages());
    }

    @Test
    public void receiveFromTheOrganizerPrivately() throws Exception {
        openChat();
        // Addressing the attendee's own ID makes the message private, shown with "(private)" and
        // no "to Everyone".
        organizerChat.send("only for you", AttendeeListModel.getInstance().getMyId());
        runUntil(() -> messages().contains("only for you"), 10000);
        assertEquals("Olga Organizer (private)|only for you|", messages());
    }

    @Test
    public void theOrganizerTurnsChatOffAndOn() throws Exception {
        openChat();
        // The organizer changes the global CanChat setting through its own shared-settings
        // manager.
        SharedSettingsMgr settings = new SharedSettingsMgr(organizer.session, organizer.space(), false);
        settings.updateGlobalSetting("CanChat", canChat(false));
        runUntil(() -> !top().findViewById(R.id.insession_footer_chat).isShown(), 10000);
        // While chat is off, the attendee's tab is gone and what is written to everyone is not shown.
        assertFalse(top().findViewById(R.id.insession_footer_chat).isShown());
        // Sent while chat is off for the attendee.
        organizerChat.sendToAll("unheard");
        // The message and the setting travel on different channels: the message is given time to arrive first.
        runFor(2000);
        settings.updateGlobalSetting("CanChat", canChat(true));
        runUntil(() -> top().findViewById(R.id.insession_footer_chat).isShown(), 10000);
        organizerChat.sendToAll("heard");
        // The model is checked, not the screen: only "heard" is there, because "unheard" arrived
        // while chat was off.
        runUntil(() -> ChatModel.getInstance().getChatMessages().size() > 0, 10000);
        assertEquals(1, ChatModel.getInstance().getChatMessages().size());
        assertEquals("heard", ChatModel.getInstance().getChatMessages().get(0).getText());
    }

    /**
     * Wraps the flag in a container under the key Value, the form passed to updateGlobalSetting
     * here.
     */
    private static ECContainer canChat(boolean value) {
        ECContainer c = new ECContainer();
        c.setBool("Value", value);
        return c;
    }

    @Test
    public void aRecipientWhoLeavesCanNoLongerBeWritten() throws Exception {
        openChat();
        chooseOrganizer();
        ((EditText) top().findViewById(R.id.ChatInput)).setText("are you there");
        assertTrue(top().findViewById(R.id.SendChat).isEnabled());
        // After the organizer leaves, the field is cleared so nothing further uses that endpoint.
        organizer.leave();
        organizer = null;
        runUntil(() -> !top().findViewById(R.id.SendChat).isEnabled(), 10000);
        // The choice is cleared, and the prompt shows in its place.
        assertFalse(top().findViewById(R.id.SendChat).isEnabled());
        // The selected recipient's text is emptied once its recipient is gone.
        assertEquals("", ((android.widget.TextView) top().findViewById(R.id.SelectedRecipient)).getText().toString());
    }
}
