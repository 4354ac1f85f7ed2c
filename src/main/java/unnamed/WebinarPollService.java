/*
 * Receives poll operations published as the PollsOrTestsOperation setting, turns them into Poll
 * objects for PollController and notifies the registered StatusItem listeners. It also sends the
 * local user's votes back on a chat channel. onStart must run first: it creates the channel,
 * registers the resume listener that reopens it, and subscribes to the setting. onStop undoes all
 * three and clears the singleton. Operation numbers are shifted by one for servers at build 1009
 * or lower, in both directions, so local code always works with one numbering.
 */
package unnamed;

import java.util.ArrayList;

import unnamed.ContainerChannel.ContainerListener;

public class WebinarPollService implements WebinarCallbacks, ContainerListener, SharedSettingListener {

    /**
     * Created in onStart and set to null in onStop, so onError and suspend work only between those
     * two calls.
     */
    private ChatChannel pollChannel;
    private SuspendListener suspendListener;
    private static WebinarCallbacks instance = null;

    // StatusItem Listeners
    private final ListenerList<WebinarCallbacks.StatusItem> pollListeners =
        new ListenerList<WebinarCallbacks.StatusItem>();

    private WebinarPollService () {}

    // Servers with build number up to 1009 number poll operations one lower
    private int adjustOperation(int localOperation){

        int buildNo = MeetingInfoModelImpl.getInstance().getBuildInfo().getBuildNumber();
        // For example, on build 1009 a received 0 becomes 1 and is handled as open; on build 1010
        // a 0 stays 0 and falls to the default case.
        if (buildNo <= 1009)
        {
            localOperation = localOperation + 1;
        }

        Log2.debug("Build No : " + buildNo + "  OperationEvent Returned : " + localOperation);

        return localOperation;
    }

    /**
     * Reads Answer1 through Answer n in order, counting from one; an n of zero gives an empty
     * list.
     */
    private ArrayList<String> parseAnswers(int n, XmlStruct container) {
        ArrayList<String> a = new ArrayList<String>(n);
        for (int i = 1; i <= n; i++) {
            a.add(container.getString("Answer" + i));
        }

        return a;
    }

    /**
     * Inverse of adjustOperation for outgoing values: on build 1009 or lower a local 5 is sent as
     * 4, otherwise as 5.
     */
    private int unadjustOperation(int localOperation){

        int buildNo = MeetingInfoModelImpl.getInstance().getBuildInfo().getBuildNumber();
        if (buildNo <= 1009)
        {
            localOperation = localOperation - 1;
        }

        Log2.debug("BUild No : " + buildNo + "  OperationEvent Returned : " + localOperation);

        return localOperation;
    }

    private ArrayList<Poll.Answer> parseAnswerVotes(int n, XmlStruct container) {
        ArrayList<Poll.Answer> a = new ArrayList<Poll.Answer>(n);
        // A missing NumVotesAnswer member counts as zero votes rather than failing, so an answer
        // with no recorded votes still appears.
        for (int i = 1; i <= n; i++)
            a.add(new Poll.Answer(
                    container.getString("Answer" + i),
                    container.hasMember("NumVotesAnswer" + i) ? container.getInt("NumVotesAnswer" + i) : 0)
            );

        return a;
    }

    // Dispatch settings received from global and participant settings
    synchronized private void dispatchPollEvent(String settingName, XmlStruct pollEvent){

        // The instance lock held here is the same one onStatus and onRemove take, so registration
        // cannot change the list during these loops. The adjusted value picks the case: 1 open and
        // 3 results rebuild the poll from the container before notifying, while 2 close and 4
        // refresh only notify.
        int operation = pollEvent.getInt("PollsOrTestsOperation");
        Log2.debug("WebinarPollService : pollOperationEvent received from ecContainer : " + operation );

        switch(adjustOperation(operation)){
            case 1:{ // open

                // fromContainer adjusts the same raw value again, so it builds an open poll here
                // and a results poll in case 3.
                PollController.getInstance().setPoll(fromContainer(pollEvent));

                for (StatusItem pollListener: pollListeners){
                    // Null entries in the listener list are skipped rather than called.
                    if(pollListener != null){
                        pollListener.onOpen();
                    }
                }

                break;
            }
            case 2:{ // close

                for (StatusItem pollListener : pollListeners){
                    if(pollListener != null){
                        pollListener.onClose();
                    }
                }

                break;
            }
            case 3:{ // results

                PollController.getInstance().setPoll(fromContainer(pollEvent));

                for (StatusItem pollListener : pollListeners){
                    if(pollListener != null){
                        pollListener.onUpdate();
                    }
                }

                break;
            }
            case 4:{ // refresh

                for (StatusItem pollListener : pollListeners){
                    if(pollListener != null){
                        pollListener.onRefresh();
                    }
                }

                break;
            }
            default:{
                // The raw value is logged, so on old builds it reads one lower than the value the
                // switch tested.
                Log2.debug("notifyListersOnPollEvent:: reached default case : " + operation);
                break;
            }
        }
    }

    public static synchronized WebinarCallbacks getInstance() {

        if (instance == null) {
            instance = new WebinarPollService();
        }
        return instance;
    }

    /**
     * Runs when the meeting connection resumes and reopens the poll channel; it needs onStart to
     * have created that channel.
     */
    private void suspend() {

        pollChannel.open();
    }

    /**
     * This branches on the adjusted PollsOrTestsOperation value, as the dispatch does. 3 builds a
     * results poll with vote counts and 1 builds an open poll. Any other value, or any read
     * failure, returns null, so setPoll can receive null.
     */
    public Poll fromContainer(XmlStruct container) {

        try {
            String pollID = container.getString("pollID");
            String question = container.getString("Question");
            int nAnswer = container.getInt("NumAnswers");
            boolean isMultiSelection = container.getBoolean("IsMultipleChoice");
            int operation = adjustOperation(container.getInt("PollsOrTestsOperation"));

            if (operation == 3) {
                int nPossibleVoters = container.getInt("NumPossibleVoters");
                int nActualVoters = container.getInt("NumActualVoters");
                ArrayList<Poll.Answer> answerVotes = parseAnswerVotes(nAnswer, container);
                return new Poll(pollID, question, answerVotes, isMultiSelection, nPossibleVoters, nActualVoters);
            } else if (operation == 1) {
                ArrayList<String> answers = parseAnswers(nAnswer, container);
                return new Poll(pollID, question, answers, isMultiSelection);
            }
        } catch (Exception e) {
            Log2.error("WebinarPollService:: fromContainer Exception: " + e);
        }

        return null;
    }

    @Override
    public void onStart(){
        // Kept in a field so that onStop can remove the same listener object.
        suspendListener = new SuspendListener();
        MeetingConnector.getInstance().addListener(suspendListener);
        final DefaultXmlBuilderFactory xmlBuilderFactory = new DefaultXmlBuilderFactory();

        this.pollChannel = new ChatChannel(MeetingConnector.getInstance().getSession(),
                41, 2000, this, xmlBuilderFactory);

        // Listen for poll operations published as settings
        SettingsHolder.getInstance().subscribe("PollsOrTestsOperation", this);
    }

    @Override
    public void onContainer(int channelId, int longId, XmlStruct container) { }

    /**
     * Stores the poll locally, then sends its selection mask as a vote; pollChannel is null before
     * onStart and after onStop.
     */
    @Override
    public void onError(Poll p) {

        PollController.getInstance().setPoll(p);
        pollChannel.send(toContainer(p));
    }

    @Override
    public synchronized void onStatus(StatusItem pollItem) {

        pollListeners.add(pollItem);
    }

    @Override
    public void newParticipantSettingEvent(String settingName, int uid, XmlStruct pollEvent) {

        // Participant settings are handled exactly like global ones; the uid plays no part.
        newGlobalSettingEvent(settingName, pollEvent);
    }

    @Override
    public void newGlobalSettingEvent(String settingName, XmlStruct pollEvent) {

        Log2.debug("newGlobalSettingEvent:: PollsOrTestsOperation:  " + pollEvent.toXmlString() );

        dispatchPollEvent(settingName, pollEvent);
    }

    public XmlStruct toContainer(Poll p) {

         XmlStruct container = new XmlStruct(new DefaultXmlBuilderFactory());

         // Operation 5 goes through unadjustOperation so old servers receive their own numbering.
         // A failure while filling the container is logged, and the partly filled container is
         // still returned.
         try {
            // 5: answer votes
            container.setInt("PollsOrTestsOperation",unadjustOperation(5));

            container.setIntegerSet("Answers", p.getSelectionMask());
            container.setString("pollID", p.getQuestion());
         } catch (Exception e) {
             Log2.error("WebinarPollService:: toContainer Exception: " + e);

         }

        return container;
    }

    @Override
    public void onStop() {
        // After unsubscribing, disposing and clearing the singleton, the next getInstance builds a
        // new service that must be started again. Listeners added through onStatus belong to the
        // old instance and are not carried over.
        MeetingConnector.getInstance().removeListener(suspendListener);
        SettingsHolder.getInstance().unsubscribeAll("PollsOrTestsOperation");

        if(pollChannel != null)pollChannel.dispose();
        pollChannel = null;
        suspendListener = null;
        instance = null;
    }

    @Override
    public void onReset() { }

    @Override
    public synchronized void onRemove(StatusItem pollListener) {
        pollListeners.remove(pollListener);
    }

    class SuspendListener extends ResumableTask {

        private SuspendListener() {}

        @Override
        public void onResume() throws Exception {
            suspend();
        }
    }
}
