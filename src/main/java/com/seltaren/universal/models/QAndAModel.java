/*
 * Singleton Q&A store holding an ordered list of chat messages and a flag for whether asking
 * questions is allowed. The flag follows the shared setting "AllCanAskQuestions", watched only
 * when init finds a session. Adding an answer first removes the still-unanswered question with the
 * same Q&A id, then appends the answer, so each answered question is represented by its answer
 * entry. Message listeners hear of every list change and toggle listeners hear of every flag
 * update.
 */
package com.seltaren.universal.models;

import com.seltaren.foundation.utils.ECContainer;
import com.seltaren.sharedlib.sharedsettings.ISharedSettingsListener;
import com.seltaren.universal.helpers.MCSConnector;
import com.seltaren.universal.miscellaneous.IG2MMessage;
import com.seltaren.universal.miscellaneous.QAndAMessage;
import com.seltaren.universal.miscellaneous.SharedSettingsMgrSingleton;
import com.seltaren.universal.util.ListenersManager;

import java.util.ArrayList;

public class QAndAModel implements IQAndAModel, ISharedSettingsListener
{
	private static IQAndAModel _instance;
	private static final String CAN_ASK_QUESTION = "AllCanAskQuestions";

	private ListenersManager<IQAndAMessageListener> _qAndAMessageListeners = new ListenersManager<IQAndAMessageListener>();
	private ListenersManager<IQAndACapabilityToggleListener> _qAndACapabilityToggleListeners = new ListenersManager<IQAndACapabilityToggleListener>();

	/**
	 * May hold any IG2MMessage; entries that are not QAndAMessage are kept but skipped by the id
	 * searches.
	 */
	private ArrayList<IG2MMessage> _qAndAMessages = new ArrayList<IG2MMessage>();
	/**
	 * True until the shared setting reports otherwise.
	 */
	private boolean _canQAndA = true;

	private QAndAModel()
	{
	}

	public synchronized static IQAndAModel getInstance()
	{
		if (_instance == null)
		{
			_instance = new QAndAModel();
		}
		return _instance;
	}

	/**
	 * Removes only the first unanswered entry with a matching id; the break is needed because
	 * removing inside the for-each would otherwise throw ConcurrentModificationException on the
	 * next step.
	 */
	private void removeAnsweredQuestion(QAndAMessage message)
	{
		for (IG2MMessage qAndAMsg : _qAndAMessages)
		{
			if (!(qAndAMsg instanceof QAndAMessage))
				continue;

			QAndAMessage curr = (QAndAMessage)qAndAMsg;
			if (curr.getQandAId().equals(message.getQandAId())
					&& (curr.getAnswerText() == null))
			{
				_qAndAMessages.remove(curr);
				break;
			}
		}
	}

	private void setOrganizerAllowsQnA(boolean canAsk)
	{
		_canQAndA = canAsk;
		// Every update notifies, even when the value has not changed.
		for (IQAndACapabilityToggleListener listener : _qAndACapabilityToggleListeners)
		{
			if (listener != null)
			{
				listener.onQAndACapabilityToggled(canAsk);
			}
		}
	}

	@Override
	public void addNewMessage(IG2MMessage message)
	{
		if (message instanceof QAndAMessage)
		{
			QAndAMessage qAndAMessage = (QAndAMessage) message;

			// if it's an answer message remove the matching question text from the list.
			if (qAndAMessage.getAnswerText() != null)
				removeAnsweredQuestion(qAndAMessage);
		}

		_qAndAMessages.add(message);
		for (IQAndAMessageListener listener : _qAndAMessageListeners)
		{
			if (listener != null)
			{
				listener.onMessageListUpdated();
			}
		}
	}

	@Override
	public boolean canQAndA()
	{
		return _canQAndA;
	}

	@Override
	public void dispose()
	{
		// The settings listener is removed only while a session exists; registered listeners stay
		// registered.
		if (MCSConnector.getInstance().sessionExists())
			SharedSettingsMgrSingleton.getInstance().removeListener(CAN_ASK_QUESTION);
		
		_qAndAMessages.clear();
	}

	@Override
	public String getQuestionText(String questionId)
	{
		String questionTxt = null;
		for (IG2MMessage qAndAMsg : _qAndAMessages)
		{
			if (!(qAndAMsg instanceof QAndAMessage))
				continue;

			QAndAMessage curr = (QAndAMessage)qAndAMsg;
			// Returns the question text of the first entry with that id, which after an answer is
			// the answer entry; null if no entry has that id.
			if (curr.getQandAId().equals(questionId))
			{
				questionTxt = curr.getQuestionText();
				break;
			}
		}
		return questionTxt;
	}

	@Override
	public ArrayList<IG2MMessage> getQuestionsAndAnswers()
	{
		// Returns the live list, so callers see later additions and removals.
		return _qAndAMessages;
	}

	@Override
	public void init()
	{
		if (MCSConnector.getInstance().sessionExists())
		{
			SharedSettingsMgrSingleton.getInstance().addListener(CAN_ASK_QUESTION, this);
		}
	}

	@Override
	public void newGlobalSettingEvent(String name, ECContainer value)
	{
		// Ignores the setting name and reads the boolean under "Value".
		setOrganizerAllowsQnA(value.getBool("Value"));
	}

	@Override
	public void newSettingEvent(String name, int affected, ECContainer value)
	{
	}

	@Override
	public void registerListener(IQAndACapabilityToggleListener listener)
	{
		_qAndACapabilityToggleListeners.registerListener(listener);
	}

	@Override
	public void registerListener(IQAndAMessageListener listener)
	{
		_qAndAMessageListeners.registerListener(listener);
	}

	@Override
	public void sharedSettingsEnabled()
	{
	}

	@Override
	public void unregisterListener(IQAndACapabilityToggleListener listener)
	{
		_qAndACapabilityToggleListeners.unregisterListener(listener);
	}

	@Override
	public void unregisterListener(IQAndAMessageListener listener)
	{
		_qAndAMessageListeners.unregisterListener(listener);
	}
}
