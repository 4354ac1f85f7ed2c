/*
 * Passes webinar poll events from the meeting session to registered poll listeners and sends the
 * local attendee's answers back. initChannels registers a session listener, creates the answer
 * chat channel and subscribes to the PollsOrTestsOperation shared setting; the channel is started
 * only once the session join succeeds. Each change to that setting carries an operation code that,
 * after adjustment for the meeting's build, selects which listener callback fires. Events that
 * open a poll or share its results first store the decoded poll in WebinarPollModel. dispose
 * removes the session listener, removes the setting subscription while a session still exists, and
 * clears the shared instance, so the next getInstance builds a fresh service with no listeners.
 */
package com.seltaren.universal.services;

import com.seltaren.foundation.utils.ECContainer;
import com.seltaren.sharedlib.chat.ChatChannel;
import com.seltaren.sharedlib.chat.IChatChannel;
import com.seltaren.sharedlib.sharedsettings.ISharedSettingsListener;
import com.seltaren.universal.helpers.MCSConnector;
import com.seltaren.universal.helpers.MSessionListener;
import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.miscellaneous.SharedSettingsMgrSingleton;
import com.seltaren.universal.models.MeetingModel;
import com.seltaren.universal.models.WebinarPollInfo;
import com.seltaren.universal.models.WebinarPollModel;
import com.seltaren.universal.util.ListenersManager;

import java.util.ArrayList;

public class WebinarPollService implements IWebinarPollService, ISharedSettingsListener, IChatChannel.Listener {

    /**
     * Cleared by dispose, so listeners registered on a disposed instance do not carry over to the
     * next instance.
     */
    private static IWebinarPollService _instance;
    /**
     * Null until initChannels runs and again after dispose; answerPoll needs it to be set.
     */
    private ChatChannel _answerChannel;
    private final ListenersManager<IWebinarPollService.IPollStateListener> _pollStateListeners = new ListenersManager<IWebinarPollService.IPollStateListener>();
    private SessionListener _sessionListener;

    private WebinarPollService() {
    }

    // Poll event codes differ between builds; convert the OperationEvent values according to the build
    private int convertEventCodeFromOldToNew(int operationEvent) {
        // Needs meeting info to be present. For builds up to 1009 the code is lowered by one, so 5
        // becomes 4; later builds pass the code through unchanged.
        int build = MeetingModel.getInstance().getMeetingInfo().getBuild();
        if (build <= 1009) {
            operationEvent--;
        }
        Log.debug("BUild No : " + build + "  OperationEvent Returned : " + operationEvent);
        return operationEvent;
    }

    private int convertEventCodeFromNewToOld(int operationEvent) {
        int build = MeetingModel.getInstance().getMeetingInfo().getBuild();
        if (build <= 1009) {
            // Reverses the conversion above. For builds up to 1009 the code is raised by one, so a
            // received 3 becomes 4; later builds keep 3.
            operationEvent++;
        }
        Log.debug("Build No : " + build + "  OperationEvent Returned : " + operationEvent);
        return operationEvent;
    }

    public static synchronized IWebinarPollService getInstance() {
        if (_instance == null) {
            _instance = new WebinarPollService();
        }
        return _instance;
    }

    // Builds up to 1009 send PollOrTestOperation values that differ by one, so they are
    //    converted when the PollOrTestOperation Events are received
    private synchronized void notifyListersOnPollEvent(final String settingName, final ECContainer ecContainer) {

        int operationEvent = ecContainer.getInt("PollsOrTestsOperation");
        Log.debug("WebinarPollService : pollOperationEvent received from ecContainer : " + operationEvent);

        // With build 1009, a received 1 becomes 2 and fires onPollClosed; with build 1010, the
        // same 1 fires onPollOpened. Codes that fall outside 1 to 4 after conversion are only
        // logged.
        switch (convertEventCodeFromNewToOld(operationEvent)) {
            case 1:
                // Set the poll info in the PollModel and then notify the listeners
                WebinarPollModel.getInstance().setPollInfo(fromContainer(ecContainer));
                // Listeners are notified inside this synchronized method, which shares its lock
                // with registerListener and unregisterListener, so those methods cannot change the
                // list during the loop. Null entries are skipped.
                for (IWebinarPollService.IPollStateListener listener : _pollStateListeners) {
                    if (listener != null) {
                        listener.onPollOpened();
                    }
                }
                break;

            case 2:
                for (IWebinarPollService.IPollStateListener listener : _pollStateListeners) {
                    if (listener != null) {
                        listener.onPollClosed();
                    }
                }
                break;

            case 3:
                // Set the poll info in the PollModel and then notify the listeners
                WebinarPollModel.getInstance().setPollInfo(fromContainer(ecContainer));
                for (IWebinarPollService.IPollStateListener listener : _pollStateListeners) {
                    if (listener != null) {
                        listener.onPollResultShared();
                    }
                }
                break;

            case 4:
                for (IWebinarPollService.IPollStateListener listener : _pollStateListeners) {
                    if (listener != null) {
                        listener.onPollResultHide();
                    }
                }
                break;

            default:
                Log.debug("notifyListersOnPollEvent:: reached default case : " + operationEvent);
                break;
        }
    }

    /**
     * Reads the keys Answer1 through AnswerN in order. A count of 0 gives an empty list, and a
     * negative count makes the ArrayList constructor throw, which fromContainer catches.
     */
    private ArrayList<String> retrieveAnswers(int numAnswers, ECContainer ecContainer) {
        ArrayList<String> answers = new ArrayList<String>(numAnswers);
        String answer;
        for (int i = 1; i <= numAnswers; ++i) {
            answer = ecContainer.getString("Answer" + i);
            answers.add(answer);
        }
        return answers;
    }

    private ArrayList<WebinarPollInfo.Answer> retrieveAnswersWithVotes(int numAnswers, ECContainer ecc) {
        ArrayList<WebinarPollInfo.Answer> answers = new ArrayList<WebinarPollInfo.Answer>(numAnswers);
        String answer;
        int votes;
        for (int i = 1; i <= numAnswers; ++i) {
            answer = ecc.getString("Answer" + i);
            votes = 0;
            // A missing vote count is taken as 0, so one absent count does not fail the whole
            // poll.
            if (ecc.isMember("NumVotesAnswer" + i)) {
                votes = ecc.getInt("NumVotesAnswer" + i);
            }
            answers.add(new WebinarPollInfo.Answer(answer, votes));
        }
        return answers;
    }

    private void startChannels() {
        _answerChannel.start();
    }

    @Override
    public void answerPoll(WebinarPollInfo pollInfo) {
        // The model is updated with the local answers before they are sent on the answer channel.
        WebinarPollModel.getInstance().setPollInfo(pollInfo);
        _answerChannel.send(toContainer(pollInfo));
    }

    @Override
    public void dispose() {
        // The setting listener is removed only while a session exists, and the channel is disposed
        // only if initChannels created it.
        MCSConnector.getInstance().unregisterListener(_sessionListener);
        if (MCSConnector.getInstance().sessionExists()) {
            SharedSettingsMgrSingleton.getInstance().removeListener("PollsOrTestsOperation");
        }

        if (_answerChannel != null) {
            _answerChannel.dispose();
        }
        _answerChannel = null;

        _sessionListener = null;
        // Once the singleton is cleared, getInstance creates a new service, and initChannels must
        // be called again on that new service.
        _instance = null;
    }

    @Override
    public WebinarPollInfo fromContainer(ECContainer ecc) {
        try {
            String pollID = ecc.getString("pollID");
            String question = ecc.getString("Question");
            int numAnswers = ecc.getInt("NumAnswers");
            boolean multipleChoice = ecc.getBool("IsMultipleChoice");
            // The code is read in this class's numbering, converted from the organizer's build.
            int operationEvent = convertEventCodeFromNewToOld(ecc.getInt("PollsOrTestsOperation"));

            // Code 3, results shared, reads the voter counts and the votes for each answer; code
            // 1, poll opened, reads only the answer texts. Any other code, or any failure while
            // reading, returns null.
            if (operationEvent == 3) {
                int possibleVoters = ecc.getInt("NumPossibleVoters");
                int actualVoters = ecc.getInt("NumActualVoters");
                ArrayList<WebinarPollInfo.Answer> answers = retrieveAnswersWithVotes(numAnswers, ecc);
                return new WebinarPollInfo(pollID, question, answers, multipleChoice, possibleVoters, actualVoters);
            }

            if (operationEvent == 1) {
                ArrayList<String> answers = retrieveAnswers(numAnswers, ecc);
                return new WebinarPollInfo(pollID, question, answers, multipleChoice);
            }

        } catch (Exception e) {
            Log.error("WebinarPollService:: fromContainer Exception: " + e);
        }
        return null;
    }

    @Override
    public void initChannels() {
        _sessionListener = new SessionListener();
        MCSConnector.getInstance().registerListener(_sessionListener);
        // The channel uses the current session from MCSConnector and has this object as its
        // listener. onReceive ignores incoming data, so the channel is used only for sending.
        _answerChannel = new ChatChannel(MCSConnector.getInstance().getSession(), 41, 2000/*timeout*/, this);
        // This subscription is what routes poll events into newGlobalSettingEvent.
        SharedSettingsMgrSingleton.getInstance().addListener("PollsOrTestsOperation", this);
    }

    @Override
    public void newGlobalSettingEvent(final String settingName, final ECContainer ecc) {
        Log.debug("newGlobalSettingEvent:: PollsOrTestsOperation:  " + ecc.serializeToString());
        notifyListersOnPollEvent(settingName, ecc);
    }

    @Override
    public void newSettingEvent(final String settingName, int itemId, final ECContainer ecc) {
        // Per-item setting events are handled exactly like global ones.
        newGlobalSettingEvent(settingName, ecc);
    }

    @Override
    public void onReceive(int from, int channel, ECContainer ecc) {
        // Not required
    }

    @Override
    public synchronized void registerListener(IWebinarPollService.IPollStateListener listener) {
        _pollStateListeners.registerListener(listener);
    }

    @Override
    public void sharedSettingsEnabled() {
        // Do nothing
    }

    @Override
    public ECContainer toContainer(WebinarPollInfo pollInfo) {
        ECContainer ecc = new ECContainer();
        try {
            // The answer is sent as code 5 in this class's numbering and converted for the build:
            // 4 for builds up to 1009, 5 otherwise. If an exception occurs, the partly filled
            // container is still returned.
            ecc.setInt("PollsOrTestsOperation", convertEventCodeFromOldToNew(5));
            ecc.setInt("Answers", pollInfo.getSelectedAnswers());
            ecc.setString("pollID", pollInfo.getPollID());

        } catch (Exception e) {
            Log.error("WebinarPollService:: toContainer Exception: " + e);
        }
        return ecc;
    }

    @Override
    public synchronized void unregisterListener(IWebinarPollService.IPollStateListener listener) {
        _pollStateListeners.unregisterListener(listener);
    }

    private class SessionListener extends MSessionListener {
        @Override
        public void joinSucceeded() throws Exception {
            // Channels start only once the session join succeeds, not when initChannels runs.
            startChannels();
        }
    }
}
