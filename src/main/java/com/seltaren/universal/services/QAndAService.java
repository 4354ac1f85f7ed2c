/*
 * Connects a session's question, answer, everyone-chat and private-messaging channels to
 * QAndAModel. initChannels must run once MCSConnector has a session: it binds the channels to that
 * session, registers for private Q&A and chat types, and subscribes to the welcome-message
 * setting. The channels start when the session's join succeeds, or when startChannels is called
 * directly. Outgoing questions are numbered, recorded locally and sent on the question channel,
 * while incoming questions, answers, chat and the welcome text are converted and appended to the
 * model. dispose tears this down and clears the singleton.
 */
package com.seltaren.universal.services;

import com.seltaren.foundation.utils.ECContainer;
import com.seltaren.platform.MCAPI.IMSession;
import com.seltaren.sharedlib.chat.ChatChannel;
import com.seltaren.sharedlib.chat.IChatChannel;
import com.seltaren.sharedlib.sharedsettings.ISharedSettingsListener;
import com.seltaren.sharedlib.uMessaging.IUMessaging;
import com.seltaren.sharedlib.uMessaging.UMessaging;
import com.seltaren.universal.helpers.MCSConnector;
import com.seltaren.universal.helpers.MSessionListener;
import com.seltaren.universal.miscellaneous.ChatMessage;
import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.miscellaneous.QAndAMessage;
import com.seltaren.universal.miscellaneous.SharedSettingsMgrSingleton;
import com.seltaren.universal.models.AttendeeListModel;
import com.seltaren.universal.models.QAndAModel;

/*******************************************************************************
 * This class implements IQAndAService to manage
 * the question (30) and answer (31) chat channels, the everyone channel
 * and a private messaging channel.
 ******************************************************************************/

public class QAndAService implements IQAndAService, IChatChannel.Listener, IUMessaging.Listener, ISharedSettingsListener {
	/**
	 * These message-type names are matched case-insensitively in _handlePrivateChat, and WELCOME
	 * is the shared setting name.
	 */
	private final static String CHAT = "Chat";
	private final static String G2M_QAndA = "QandA";
	private final static String WELCOME = "WelcomeMsg";

	private static IQAndAService _qAndAService;
	/**
	 * A static counter that starts at 1 and rises by one per question sent. It survives dispose,
	 * so question numbers keep increasing across service instances.
	 */
	private static int _questionID = 1; //Counter to keep track of questions
	
	private IMSession _session;
	
	private ChatChannel _everyoneChannel;
	private ChatChannel _questionChannel;
	private ChatChannel _answerChannel;
	private IUMessaging _privateAnswerChannel;
	private SessionListener _sessionListener;

	/**
	 * Joins the local attendee id and a question number; for example, id 42 and number 3 give
	 * "42-3".
	 */
	private String createQnAId(int id) {
		return new StringBuilder().append(AttendeeListModel.getInstance().getMyId()).append("-").append(id).toString();
	}

	private QAndAService() {
	}

	/**
	 * The model's init runs only when a new instance is created, which includes the first call
	 * after dispose.
	 */
	public static synchronized IQAndAService getInstance() {
		if(_qAndAService == null) {
			_qAndAService = new QAndAService();
			QAndAModel.getInstance().init();
		}
		return _qAndAService;
	}

	/**
	 * Answers carry their question text. Otherwise the text is looked up in the model by the
	 * container's ID, which has the same form as createQnAId.
	 */
	private QAndAMessage fromECContainer(ECContainer container) {
		String question;
		
		if (container.isMember("Question")) {
			question = container.getString("Question"); //Answers contain the question in them.
		} else { //If they don't contain the questions
			question = QAndAModel.getInstance().getQuestionText(container.getString("ID")); //get it from the map
		}
		
		return new QAndAMessage(
				question,
				container.getString("AnswerText"),
				container.getInt("AskerQID"),
				container.getString("ID"),
				container.getBool("ToAll")
				);
	}

	/**
	 * Question is sent on the _questionChannel. 
	 */
	@Override
	public synchronized void sendQuestion(String question){
		QAndAMessage message;
		
		// Uses the counter value before the increment, with no answer text and not addressed to
		// all.
		message = new QAndAMessage(question, null, _questionID, createQnAId(_questionID), false);
		_questionID++;
		// The question is added to the model before sending, so it appears locally even if the
		// send throws and is only logged.
		QAndAModel.getInstance().addNewMessage(message);
		
		try {
			_questionChannel.send(toContainer(message));
		} catch (Exception e) {
			Log.error("QAndAservice: Question cannot be sent. Channels not available.\n Exception caught: " + e);
		}
	}


	/**
	 * Writes only the question fields; answer text and ToAll are not sent. It needs _session from
	 * initChannels for TimeAsked, and the ID is rebuilt from the current attendee id and the
	 * message's question number.
	 */
	public ECContainer toContainer(QAndAMessage message) {
		ECContainer container = new ECContainer();
		container.setString("ID", createQnAId(message.getQuestionID()));
		container.setString("Question", message.getQuestionText());
		container.setInt64("TimeAsked", _session.getTime());
		container.setInt("AskerUserID", AttendeeListModel.getInstance().getMyId());
		container.setInt("AskerQID", message.getQuestionID());
		return container;
	}

	/***********************************************************************************************************
	 *  Instantiates a session listener which lets the service know when the session is live.
	 *  Instantiates a uMessaging channel and registers this service as its listener for CHAT and G2M_QAndA.
	 *  Instantiates the question, answer and everyone chat channels respectively.
	 *  @see com.seltaren.universal.services.IQAndAService#initChannels()
	***********************************************************************************************************/
	@Override
	public void initChannels(){
		
		// The session is read once here, and every channel created below is bound to it.
		_session = MCSConnector.getInstance().getSession();
		
		_sessionListener = new SessionListener();
		// The listener is registered before the channels exist; if the join succeeds early,
		// startChannels skips any channel that is still null.
		MCSConnector.getInstance().registerListener(_sessionListener);

		_privateAnswerChannel = new UMessaging(_session);
		_privateAnswerChannel.addListener(G2M_QAndA, this);
		_privateAnswerChannel.addListener(CHAT, this);
		_questionChannel = new ChatChannel(_session, 30, 1000, this);
		_answerChannel = new ChatChannel(_session, 31, 1000, this);
		// The everyone channel's number comes from the chat service's recipient map rather than a
		// literal.
		_everyoneChannel = new ChatChannel(_session, IChatService.ChannelRecipientMap.getChannelNumber(ChatMessage.RECIPIENT.Everyone), 1000, this);
		// The welcome text arrives later through newGlobalSettingEvent.
		SharedSettingsMgrSingleton.getInstance().addListener(WELCOME, this);
	}

	/*********************************************************************************************
	 *  Starts all channels.
	 *  @see com.seltaren.universal.services.IQAndAService#startChannels()
	 *********************************************************************************************/
	@Override
	public void startChannels(){

		// The null checks let this run before initChannels, or run again, without throwing.
		if (_questionChannel != null) {
			_questionChannel.start();
		}
		
		if (_answerChannel != null) {
			_answerChannel.start();
		}
		
		if (_privateAnswerChannel != null) {
			_privateAnswerChannel.start();
		}
		
		if (_everyoneChannel != null) {
			_everyoneChannel.start();
		}
	}
	
	/*********************************************************************************************
	 *  Disposes of all the channels and sets the QAndAService to null.
	 *********************************************************************************************/
	@Override
	public void dispose() {
		MCSConnector.getInstance().unregisterListener(_sessionListener);
		
		if (_questionChannel != null) {
			_questionChannel.dispose();
		}
		
		if (_answerChannel != null) {
			_answerChannel.dispose();
		}
		
		if (_privateAnswerChannel != null) {
			_privateAnswerChannel.dispose();
		}
		
		if (_everyoneChannel != null) {
			_everyoneChannel.dispose();
		}
		
		// The welcome listener is removed only while a session still exists.
		if(MCSConnector.getInstance().sessionExists()){
			SharedSettingsMgrSingleton.getInstance().removeListener(WELCOME);
		}
		// Clearing the singleton makes the next getInstance build a new service and reinitialize
		// the model. The question counter is not reset.
		_qAndAService = null;		
	}
	
	/*********************************************************************************************
	 *  Starts the channels when the session is live.
	 *********************************************************************************************/
	private class SessionListener extends MSessionListener {
		@Override
		public void joinSucceeded() throws Exception {
			startChannels();
		}
	}

	
	/*************************************************************************************************************
	 * {@inheritDoc}
	 * Handles messages received on the private channel: Q&A messages and private chat messages
	 * are added to the qAndAModel.
	 *************************************************************************************************************/
	@Override
	public void _handlePrivateChat(int senderId, String messageType, ECContainer container) {
		// Any other message type is ignored.
		if(G2M_QAndA.equalsIgnoreCase(messageType)) {
			QAndAMessage m = fromECContainer(container);
			QAndAModel.getInstance().addNewMessage(m);
		} else if (CHAT.equalsIgnoreCase(messageType)) {
			ChatMessage message = new ChatMessage(container);
			message.setSenderId(senderId);
			// Private chat is tagged with the Private recipient group so the model can tell it
			// apart from channel chat.
			message.setRecipientGroup(ChatMessage.RECIPIENT.Private);
			QAndAModel.getInstance().addNewMessage(message);
		}	
	}

	/*********************************************************************************************
	 *  Adds messages received on the chat channels to the qAndAModel.
	 *********************************************************************************************/
	@Override
	public void onReceive(int idSender, int idChannel, ECContainer container) {
		QAndAMessage m;
		ChatMessage message;

		// Channel 20 is treated as chat, and 30 and 31 as question and answer traffic. Any other
		// channel id is ignored.
		switch (idChannel) {
		
		// Chat message
		case 20:
			message = new ChatMessage(container);
			message.setSenderId(idSender);
			// The recipient group is derived from the channel id through the same map used to pick
			// the everyone channel.
			message.setRecipientGroup(IChatService.ChannelRecipientMap.getRecipient(idChannel));
			QAndAModel.getInstance().addNewMessage(message);
			break;
			
		// Question and answer channels
		case 30:
		case 31:
			m = fromECContainer(container);
			QAndAModel.getInstance().addNewMessage(m);
			break;
		default:
			break;
		}
	}

	@Override
	public void newSettingEvent(String ccsid, int settingID, ECContainer container) {

	}

	/******************************************************************************************************************
	 * {@inheritDoc}
	 * Adds the welcome message to the qAndAModel when it is valid and enabled.
	 ******************************************************************************************************************/
	@Override
	public void newGlobalSettingEvent(String settingName, ECContainer container) {
		
		if(WELCOME.equalsIgnoreCase(settingName)){
			// The listener is removed on the first welcome event whether or not that event is
			// valid, so only one welcome message is ever handled.
			SharedSettingsMgrSingleton.getInstance().removeListener(WELCOME);
			if(container.getBool("IsValid") && container.getBool("WelcomeMsgEnabled")){
				// The welcome message gets text only; no sender or recipient is set.
				ChatMessage message = new ChatMessage();
				message.setText(container.getString("WelcomeMsgText"));
				QAndAModel.getInstance().addNewMessage(message);
			}
		}
		
	}

	@Override
	public void sharedSettingsEnabled() {
		
	}
}
