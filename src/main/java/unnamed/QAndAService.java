/*
 * Sends the local user's questions to the meeting session and feeds both locally asked questions
 * and incoming answers into CanAskQuestionsModel. One instance is created through getInstance.
 * connect must run before connectTo, since it builds the two chat channels and the shared-object
 * router that later calls reach. The resume listener registered in connect reopens those channels
 * and restarts the router. disconnect disposes them and clears the singleton, so the next
 * getInstance starts over.
 */
package unnamed;

import unnamed.ContainerChannel.ContainerListener;
import unnamed.SharedObjectStream.StreamListener;

public class QAndAService implements ConnectionHandler, ContainerListener, StreamListener
{
    private ChatChannel questionChannel;
    private ChatChannel answerChannel;
    private ChannelManager channel;
    private SharedObjectStream messageRouter;
    private ResumeListener sessionListener;
    /**
     * Static, so numbering continues across instances created after disconnect; connectTo reads
     * and increments it while holding the instance lock.
     */
    private static int questionCounter = 1;
    private static ConnectionHandler instance;

    private QAndAService(){}

    /**
     * Prefixes the local attendee id, so ids from different askers differ even when their counts
     * match; for example an attendee id of u7 and a count of 3 give u7-3.
     */
    private String buildQuestionId(int id) {

        return AttendeeListModel.getInstance().getMyId() + "-" + id;
    }

    /**
     * When the container has no Question member, the question text is looked up in the model by
     * the container's ID, so an answer message only has to name a question already known locally.
     */
    private SessionInfo parseQuestion(XmlStruct container) {

        String question = container.hasMember("Question") ?
            container.getString("Question") :
            CanAskQuestionsModel.getInstance().getAnswer(container.getString("ID"));

        return new SessionInfo(
            question,
            container.getString("AnswerText"),
            container.getInt("AskerQID"),
            container.getString("ID"),
            container.getBoolean("ToAll")
        );
    }

    public static synchronized ConnectionHandler getInstance() {

        if (instance == null) {
            instance = new QAndAService();
            // Runs only when a new instance is created, so after disconnect clears the singleton
            // the model is registered again on the next call.
            CanAskQuestionsModel.getInstance().register();
        }

        return instance;
    }

    public XmlStruct toContainer(SessionInfo info){

        XmlStruct container = new XmlStruct(new DefaultXmlBuilderFactory());

        // ID and AskerQID both come from the same question count, so the two stay consistent for
        // one question.
        container.setString("ID", buildQuestionId(info.getCount()));
        container.setString("Question", info.getName());
        container.setString("TimeAsked", channel.getServerTime());
        container.setString("AskerUserID", AttendeeListModel.getInstance().getMyId());
        container.setInt("AskerQID", info.getCount());

        return container;
    }

    @Override
    public void connect(){

        final DefaultXmlBuilderFactory xmlBuilderFactory = new DefaultXmlBuilderFactory();

        channel = MeetingConnector.getInstance().getSession();
        sessionListener = new ResumeListener();

        MeetingConnector.getInstance().addListener(sessionListener);

        messageRouter = new PeerManager(channel, xmlBuilderFactory);
        messageRouter.addListener("QandA", this);

        questionChannel = new ChatChannel(channel, 30, 1000, this, xmlBuilderFactory);
        answerChannel = new ChatChannel(channel, 31, 1000, this, xmlBuilderFactory);
    }

    @Override
    public void onContainer(int channelId, int longId, XmlStruct container) {

        // Containers arriving on either chat channel are logged as public answers; onObject
        // handles those routed through the QandA listener as private ones, and both end in the
        // same model update.
        Log2.debug("QAndAService: received public answer  = " + container.getString("AnswerText"));
        CanAskQuestionsModel.getInstance().addQuestion(parseQuestion(container));
    }

    @Override
    public void onObject(int channelId, String id, XmlStruct container) {

        Log2.debug("QAndAService: received private answer = " + container.getString("AnswerText"));
        SessionInfo info = parseQuestion(container);

        CanAskQuestionsModel.getInstance().addQuestion(info);
    }

    @Override
    public synchronized void connectTo(String question) {

        Log2.debug("QAndAService: sending question  = " + question);

        SessionInfo info = new SessionInfo(
            question,
            null, // answer
            questionCounter, // count (question number)
            buildQuestionId(questionCounter), // id
            false // to all
        );

        // Incremented before the send is tried, so a failed send still uses up the number.
        questionCounter++;

        // The question enters the model before sending, so it shows locally even if the send below
        // fails.
        CanAskQuestionsModel.getInstance().addQuestion(info);

        try {
            // A null channel before connect, or any send failure, lands in the catch; it is only
            // logged and never reported to the caller.
            questionChannel.send(toContainer(info));

        } catch (Exception exception) {
            Log2.error(
                "QAndAservice: Question cannot be sent. Channels not available.\n" +
                " Exception caught: " + exception
            );
        }
    }

    @Override
    public void disconnect(){

        MeetingConnector.getInstance().removeListener(sessionListener);

        if (questionChannel != null) questionChannel.dispose();
        if (answerChannel != null) answerChannel.dispose();
        if (messageRouter != null) messageRouter.stop();

        // Clearing the singleton makes the next getInstance build a fresh service, which must be
        // connected again.
        instance = null;
    }

    class ResumeListener extends ResumableTask {

        private ResumeListener() {}

        @Override
        public void onResume() throws Exception {
            resume();
        }
    }

    /**
     * The null checks let a resume before connect pass with no effect; both channels are opened
     * before the router is started.
     */
    public void resume() {

        if (questionChannel != null) questionChannel.open();
        if (answerChannel != null) answerChannel.open();
        if (messageRouter != null) messageRouter.start();
    }
}
