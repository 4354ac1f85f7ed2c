/*
 * Tests a webinar attendee's side from a cold start, with the test itself playing the organizer
 * over the collaboration session. startJoiningWebinar creates and starts a webinar on the test
 * services and registers the attendee over HTTP. It also sets up the organizer endpoint and joins
 * through the inherited InSessionScreens helpers. joinWebinar then waits for the waiting room.
 * Most tests call organizerWebinarChannels next, then speak for the organizer through chat
 * channels, UMessaging or the shared settings space. Each test then waits for the attendee's
 * screens to react. Poll operations are built by poll and published as the "PollsOrTestsOperation"
 * global setting. Results come back on channel 41 through a Received queue.
 */
package com.seltaren.universal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.android.gotomeeting.R;
import com.seltaren.foundation.utils.ECContainer;
import com.seltaren.sharedlib.chat.ChatChannel;
import com.seltaren.sharedlib.chat.IChatChannel;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.meetings.MeetingServices;

/** A webinar's Q&A and polls, from the program's start, with the organizer's endpoint on the other side. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class WebinarJobTest extends InSessionScreens {

    /** What the organizer's endpoint receives on one chat channel. */
    static class Received implements IChatChannel.Listener {
        /**
         * Filled on whatever thread delivers chat messages and drained on the test thread; the
         * blocking queue makes that handover thread-safe.
         */
        final BlockingQueue<ECContainer> messages = new LinkedBlockingQueue<>();

        @Override
        public void onReceive(int sender, int channel, ECContainer message) {
            // Keeps every message in arrival order; sender and channel are dropped, so each
            // Received should listen to one channel only.
            messages.add(message);
        }
    }

    /** A registered attendee joins a running webinar by its ID from the start, with the organizer in it. */
    private MeetingServices.Webinar joinWebinar() throws Exception {
        // Waits up to 30 seconds for both the in-session activity on top and the application state
        // WaitingRoom; either alone is not enough.
        MeetingServices.Webinar webinar = startJoiningWebinar(false);
        runUntil(() -> top().getClass().getSimpleName().startsWith("InSessionActivity")
                && G2MApplication.getApplicationState() == G2MApplication.EnumApplicationState.WaitingRoom, 30000);
        return webinar;
    }

    /** As joinWebinar, up to the join; joinedElsewhere: the attendee is in from another device already. */
    private MeetingServices.Webinar startJoiningWebinar(boolean joinedElsewhere) throws Exception {
        // The webinar window runs from ten minutes ago (600000 ms) to an hour from now (3600000
        // ms), so it is already running at join time.
        long now = System.currentTimeMillis();
        MeetingServices.Webinar webinar = services.addWebinar("Product launch", new Date(now - 600000), new Date(now + 3600000), false);
        services.startWebinar(webinar);
        // Registers the attendee through the services' REST registrants endpoint, as an external
        // registration page would.
        HttpURLConnection c = (HttpURLConnection) new URL(services.url() + "/api/webinars/" + webinar.webinarKey + "/registrants").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(new JSONObject().put("firstName", "Ann").put("lastName", "Attendee").put("email", "ann@example.test")
                    .toString().getBytes(StandardCharsets.UTF_8));
        }
        // 201 means the registrant was created; anything else fails the test before any join
        // starts.
        assertEquals(201, c.getResponseCode());
        if (joinedElsewhere) {
            // Records the new attendee ID under the machine name "tablet", so the services report
            // this attendee as already joined on another device.
            webinar.machines.put(new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getString("attendeeId"), "tablet");
        }
        meetings.add(Long.parseLong(webinar.webinarId));
        // The organizer endpoint shares the webinar's session, and every organizer-side call in
        // the tests goes through it.
        organizer = new OrganizerEndpoint(collab, webinar.session);
        // Uses the same e-mail as the registration above, so the join is made as that registrant.
        com.seltaren.universal.models.MeetingModel.getInstance().setUserEmail("ann@example.test");
        joinFromStart(webinar.webinarId);
        return webinar;
    }

    @Test
    public void anAttendeeInFromAnotherDeviceIsOfferedTheRegistrationPage() throws Exception {
        MeetingServices.Webinar webinar = startJoiningWebinar(true);
        // The title is read before waiting, so the check compares against the localized text the
        // dialog uses.
        String title = top().getString(R.string.Unable_To_Join_Webinar_Title);
        runUntil(() -> dialog(title) != null, 30000);
        press(dialog(title).getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        android.content.Intent page;
        // Skips started activities until one with ACTION_VIEW, which is the registration page the
        // browser would open.
        do {
            page = org.robolectric.Shadows.shadowOf(top().getApplication()).getNextStartedActivity();
        } while (!android.content.Intent.ACTION_VIEW.equals(page.getAction()));
        // The page address must carry the webinar ID so the attendee lands on this webinar's
        // registration.
        assertTrue(page.getDataString(), page.getDataString().contains(webinar.webinarId));
    }

    /** The channels the webinar's organizer activates: its shared space, questions, answers and poll answers. */
    private void organizerWebinarChannels() {
        // Channels 10 and 11 form the shared space that organizerSettings reads and writes.
        organizer.session.activate(10, 3);
        organizer.session.activate(11, 3);
        // 30 carries questions, 31 answers and 41 poll answers, matching the ChatChannel numbers
        // the tests open.
        for (int n : new int[] {30, 31, 41}) {
            organizer.session.activateShared(n, null, null);
        }
    }

    /**
     * Polls rather than takes, so the test thread never blocks beyond runUntil's 15-second wait.
     */
    private static ECContainer next(Received received, InSessionScreens screens) throws InterruptedException {
        screens.runUntil(() -> !received.messages.isEmpty(), 15000);
        return received.messages.poll();
    }

    @Test
    public void internetAudioFromTheAudioPanelWithTheAttendeesOwnPin() throws Exception {
        onAPhone();
        // With VoIP not the default, internet audio can only come from the in-session audio panel.
        com.seltaren.universal.helpers.preferences.G2MSharedPreferences.setUseVoIP(false);
        MeetingServices.Webinar webinar = joinWebinar();
        connectInternetAudioFromThePanel();
        assertEquals(com.seltaren.universal.models.IVoiceModel.ConnectionType.VOIP,
                com.seltaren.universal.models.VoiceModel.getInstance().getConnectionType());
        // The attendee must use the session's most recently issued audio PIN, the last entry of
        // audioPins.
        assertEquals(webinar.session.audioPins.get(webinar.session.audioPins.size() - 1),
                com.seltaren.universal.models.MeetingModel.getInstance().getAudioInfo().getAudioPin());
    }

    @Test
    public void questionAskedAndAnswered() throws Exception {
        joinWebinar();
        organizerWebinarChannels();
        Received questions = new Received();
        ChatChannel questionChannel = new ChatChannel(organizer.session, 30, 0, questions);
        // No listener on the answer channel: the organizer only sends on it.
        ChatChannel answerChannel = new ChatChannel(organizer.session, 31, 0, null);
        questionChannel.start();
        answerChannel.start();
        top().findViewById(R.id.insession_footer_qanda).performClick();
        runUntil(() -> top().findViewById(R.id.InputQuestion) != null, 5000);
        ((android.widget.EditText) top().findViewById(R.id.InputQuestion)).setText("When does it ship?");
        top().findViewById(R.id.SendQuestion).performClick();
        ECContainer question = next(questions, this);
        // The question arrives as a container whose "Question" field holds the typed text exactly.
        assertEquals("When does it ship?", question.getString("Question"));
        ECContainer answer = new ECContainer();
        // The answer echoes the question's ID, text and AskerQID so the app can attach it to the
        // right question.
        answer.setString("ID", question.getString("ID"));
        answer.setString("Question", question.getString("Question"));
        answer.setInt("AskerQID", question.getInt("AskerQID"));
        answer.setString("AnswerText", "In May.");
        // ToAll true sends the answer to every attendee rather than the asker alone.
        answer.setBool("ToAll", true);
        answerChannel.send(answer);
        // The app shows answers asynchronously, so the test waits for the answer text before
        // checking both lines.
        runUntil(() -> texts(top().findViewById(R.id.QAndAMessagesList)).contains("In May."), 15000);
        String shown = texts(top().findViewById(R.id.QAndAMessagesList));
        assertTrue(shown, shown.contains("When does it ship?") && shown.contains("In May."));
    }

    @Test
    public void anAnswerSentToTheAskerAloneShowsAsPrivate() throws Exception {
        joinWebinar();
        organizerWebinarChannels();
        Received questions = new Received();
        new ChatChannel(organizer.session, 30, 0, questions).start();
        com.seltaren.sharedlib.uMessaging.UMessaging messaging = new com.seltaren.sharedlib.uMessaging.UMessaging(organizer.session);
        messaging.start();
        top().findViewById(R.id.insession_footer_qanda).performClick();
        runUntil(() -> top().findViewById(R.id.InputQuestion) != null, 5000);
        ((android.widget.EditText) top().findViewById(R.id.InputQuestion)).setText("Is there a trial?");
        top().findViewById(R.id.SendQuestion).performClick();
        ECContainer question = next(questions, this);
        // The answer names the question by its ID alone: the app finds the question's text.
        ECContainer answer = new ECContainer();
        answer.setString("ID", question.getString("ID"));
        answer.setInt("AskerQID", question.getInt("AskerQID"));
        answer.setString("AnswerText", "Yes, 30 days.");
        answer.setBool("ToAll", false);
        // Sent as a direct UMessaging message to AskerUserID under the "QandA" type, not on the
        // broadcast answer channel, with ToAll false.
        messaging.send(question.getInt("AskerUserID"), "QandA", answer);
        runUntil(() -> texts(top().findViewById(R.id.QAndAMessagesList)).contains("30 days"), 15000);
        String shown = texts(top().findViewById(R.id.QAndAMessagesList));
        assertTrue(shown, shown.contains("Is there a trial?") && shown.contains("Yes, 30 days."));
        // The private label must be visible for an answer meant for the asker only.
        assertTrue(top().findViewById(R.id.privateAnswer).isShown());
        // Releases the messaging object created for this test only.
        messaging.dispose();
    }

    /** The organizer's shared settings, on its shared space (the organizer's channel). */
    private com.seltaren.sharedlib.sharedsettings.SharedSettingsMgr organizerSettings() {
        // A new settings manager over the shared space on channels 10 and 11, so each call writes
        // the organizer's global settings afresh.
        return new com.seltaren.sharedlib.sharedsettings.SharedSettingsMgr(organizer.session,
                new com.seltaren.sharedlib.sharedspaces.SharedSpace(organizer.session, 10, 11, false), false);
    }

    /** A poll operation as the organizer publishes it, with the answers (and their votes, when given). */
    private static ECContainer poll(int operation, String[] answers, int[] votes) {
        // Answers are stored as Answer1 to AnswerN, one-based; vote counts go in NumVotesAnswerN
        // only when votes is not null.
        ECContainer poll = new ECContainer();
        poll.setInt("PollsOrTestsOperation", operation);
        // Every poll built here has ID "poll-1" unless the caller overwrites it, as the follow-up
        // poll test does.
        poll.setString("pollID", "poll-1");
        poll.setString("Question", "Which colour?");
        poll.setInt("NumAnswers", answers.length);
        for (int i = 0; i < answers.length; i++) {
            poll.setString("Answer" + (i + 1), answers[i]);
            if (votes != null) {
                poll.setInt("NumVotesAnswer" + (i + 1), votes[i]);
            }
        }
        poll.setBool("IsMultipleChoice", false);
        return poll;
    }

    /** Publishes an open poll and answers it with its second answer on the poll screen; the organizer's side gets the answer. */
    private ECContainer answerPoll(int openOperation) throws Exception {
        organizerWebinarChannels();
        Received answers = new Received();
        new ChatChannel(organizer.session, 41, 0, answers).start();
        // Publishing the operation as a global setting is what makes the attendee's poll screen
        // appear.
        organizerSettings().updateGlobalSetting("PollsOrTestsOperation", poll(openOperation, new String[] {"Red", "Green", "Blue"}, null));
        runUntil(() -> top().findViewById(R.id.pollList) != null && top().findViewById(R.id.pollList).isShown(), 15000);
        assertEquals("Which colour?", ((android.widget.TextView) top().findViewById(R.id.poll_question)).getText().toString());
        android.widget.ListView list = top().findViewById(R.id.pollList);
        // Rows are created asynchronously; waiting for all three keeps the click below from
        // hitting a missing row.
        runUntil(() -> list.getChildCount() == 3, 5000);
        // texts joins row text with a trailing bar each, giving "Red|Green|Blue|" for three
        // answers.
        assertEquals("Red|Green|Blue|", texts(list));
        // Position 1 is "Green", the second answer.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        top().findViewById(R.id.poll_submit_button).performClick();
        ECContainer answer = next(answers, this);
        assertEquals("poll-1", answer.getString("pollID"));
        // Answers are a bitmask with bit i for answer i counted from zero, so "Green" alone gives
        // 1 << 1 = 2.
        assertEquals(1 << 1, answer.getInt("Answers"));
        assertTrue(top().findViewById(R.id.poll_answered).isShown());
        return answer;
    }

    @Test
    public void pollShownAndAnswered() throws Exception {
        services.organizer.nativeEPVersion = 1010;
        joinWebinar();
        // With endpoint version 1010, opening operation 1 must be answered with operation 5.
        assertEquals(5, answerPoll(1).getInt("PollsOrTestsOperation"));
    }

    /** Shared results of a poll with six answers show every answer. */
    @Test
    public void sharedResultsOfASixAnswerPollShowEveryAnswer() throws Exception {
        services.organizer.nativeEPVersion = 1010;
        joinWebinar();
        organizerWebinarChannels();
        // Operation 3 shares results; votes 1 and 1 of 2 actual voters make "Red" and "Gold" 50%
        // each.
        ECContainer results = poll(3, new String[] {"Red", "Green", "Blue", "Cyan", "Pink", "Gold"}, new int[] {1, 0, 0, 0, 0, 1});
        results.setInt("NumPossibleVoters", 2);
        results.setInt("NumActualVoters", 2);
        organizerSettings().updateGlobalSetting("PollsOrTestsOperation", results);
        runUntil(() -> top().findViewById(R.id.pollList) != null && texts(top().findViewById(R.id.pollList)).contains("%"), 15000);
        android.widget.ListView list = top().findViewById(R.id.pollList);
        // ListView only builds rows that fit, so scrolling to position 5 is needed before the last
        // row, "Gold", exists.
        list.setSelection(5);
        runUntil(() -> texts(list).contains("Gold"), 15000);
        assertTrue(texts(list), texts(list).endsWith("Gold|50%|"));
    }

    @Test
    public void anOlderOrganizerBuildNumbersPollOperationsOneLower() throws Exception {
        services.organizer.nativeEPVersion = 1009;
        joinWebinar();
        // With version 1009 the opening operation is 0 and the answer 4, each one lower than at
        // version 1010.
        assertEquals(4, answerPoll(0).getInt("PollsOrTestsOperation"));
    }

    @Test
    public void sharedResultsShowEachAnswersShareOfTheVoters() throws Exception {
        showSharedResults();
        // Shares are taken over the 3 actual voters, not the 4 possible: 1/3 gives 33%, 2/3 gives
        // 67%, 0/3 gives 0%; over 4 they would read 25%, 50%, 0%.
        assertEquals("Red|33%|Green|67%|Blue|0%|", texts(top().findViewById(R.id.pollList)));
        // While results are shown the footer with the submit button stays hidden.
        assertTrue(!top().findViewById(R.id.poll_footer).isShown());
    }

    /** The organizer shares the results of a three-answer poll that 3 of 4 voters answered; they show. */
    private void showSharedResults() throws Exception {
        services.organizer.nativeEPVersion = 1010;
        joinWebinar();
        organizerWebinarChannels();
        ECContainer results = poll(3, new String[] {"Red", "Green", "Blue"}, new int[] {1, 2, 0});
        results.setInt("NumPossibleVoters", 4);
        results.setInt("NumActualVoters", 3);
        organizerSettings().updateGlobalSetting("PollsOrTestsOperation", results);
        runUntil(() -> top().findViewById(R.id.pollList) != null && texts(top().findViewById(R.id.pollList)).contains("%"), 15000);
    }

    /** A poll opened after another poll's shared results can be answered: its submit button shows again. */
    @Test
    public void aPollOpenedAfterSharedResultsCanBeAnswered() throws Exception {
        showSharedResults();
        // A new ID is needed so the app treats this as a different poll from the shared results of
        // "poll-1".
        ECContainer next = poll(1, new String[] {"Cats", "Dogs"}, null);
        next.setString("pollID", "poll-2");
        organizerSettings().updateGlobalSetting("PollsOrTestsOperation", next);
        // Exact equality proves the old rows with percentages are gone, not just that the new
        // answers were added.
        runUntil(() -> texts(top().findViewById(R.id.pollList)).equals("Cats|Dogs|"), 15000);
        assertTrue(top().findViewById(R.id.poll_submit_button).isShown());
    }

    /** A poll closed while the organizer still shares its screen gives the body back to the shared screen. */
    @Test
    public void aPollClosedWhileTheScreenIsSharedShowsTheScreenAgain() throws Exception {
        services.organizer.nativeEPVersion = 1010;
        joinWebinar();
        organizerWebinarChannels();
        // Activates the screen-sharing channel with the constant from ScreenViewingJobTest, so
        // this test shares frames the same way that test does.
        com.seltaren.platform.MCAPI.IMChannel screen = organizer.session.activate(ScreenViewingJobTest.SCREEN_CHANNEL, 1);
        ScreenViewingJobTest.share(screen, 0xff8000, 0x2060c0);
        runUntil(() -> body() instanceof com.seltaren.universal.ui.fragments.ScreenSharingFragment, 20000);
        // Opening a poll replaces the shared screen in the body with the poll fragment.
        organizerSettings().updateGlobalSetting("PollsOrTestsOperation", poll(1, new String[] {"Red", "Green"}, null));
        runUntil(() -> body() instanceof com.seltaren.universal.ui.fragments.WebinarPollFragment, 15000);
        // Operation 2 closes the poll.
        organizerSettings().updateGlobalSetting("PollsOrTestsOperation", poll(2, new String[] {"Red", "Green"}, null));
        // The body must again hold the screen-sharing fragment and its view must actually be on
        // screen, not only attached.
        runUntil(() -> body() instanceof com.seltaren.universal.ui.fragments.ScreenSharingFragment && body().getView().isShown(), 15000);
    }

    @Test
    public void theOrganizerTurnsQuestionsOffAndOn() throws Exception {
        joinWebinar();
        organizerWebinarChannels();
        com.seltaren.sharedlib.sharedsettings.SharedSettingsMgr settings = organizerSettings();
        android.view.View tab = top().findViewById(R.id.insession_footer_qanda);
        assertTrue(tab.isShown());
        // The "AllCanAskQuestions" setting carries its flag in a "Value" field.
        ECContainer off = new ECContainer();
        off.setBool("Value", false);
        settings.updateGlobalSetting("AllCanAskQuestions", off);
        // The Q&A tab must hide, and later reappear, without any action by the attendee.
        runUntil(() -> !tab.isShown(), 15000);
        assertTrue(!tab.isShown());
        ECContainer on = new ECContainer();
        on.setBool("Value", true);
        settings.updateGlobalSetting("AllCanAskQuestions", on);
        runUntil(() -> tab.isShown(), 15000);
        assertTrue(tab.isShown());
    }
}
