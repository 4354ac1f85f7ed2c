/*
 * Keeps one shared list of questions and a flag saying whether questions may be asked, and
 * notifies listeners on each change. register subscribes to the "AllCanAskQuestions" setting,
 * whose global value drives the flag; unregister drops that subscription and clears the list.
 */
package unnamed;

import java.util.ArrayList;

public class CanAskQuestionsModel implements ChatSource, SharedSettingListener {

	private static ChatSource instance;

	private ListenerList<ChatMessageListener> questionListeners = new ListenerList<ChatMessageListener>();

	private ListenerList<ChatListener> permissionListeners = new ListenerList<ChatListener>();

	private boolean canAsk = true;

	private ArrayList<SessionInfo> questions = new ArrayList<SessionInfo>();

	private CanAskQuestionsModel() {
	}

	/**
	 * Stores the flag before notifying, so a listener that reads isCanAsk during the callback sees
	 * the new value; null listener entries are skipped.
	 */
	private void updateCanAsk(boolean canAsk) {
		this.canAsk = canAsk;
		for (ChatListener l : permissionListeners) {
			if (l != null) {
				l.onCanAskChanged(canAsk);
			}
		}
	}

	/**
	 * Removes only the first entry with the same organizer and a null id; breaking right after the
	 * removal ends the loop before it walks the changed list.
	 */
	private void removeSuperseded(SessionInfo question) {
		for (SessionInfo entry : questions) {
			if (entry.getOrganizer().equals(question.getOrganizer()) && entry.getId() == null) {
				questions.remove(entry);
				break;
			}
		}
	}

	/**
	 * Get chat manager singleton
	 * @return manager
	 */
	public synchronized static ChatSource getInstance() {
		if (instance == null) {
			instance = new CanAskQuestionsModel();
		}
		return instance;
	}

	@Override
	public String getAnswer(String question) {
		String answer = null;
		for (SessionInfo c : questions) {
			if (c.getOrganizer().equals(question)) {
				answer = c.getName();
				break;
			}
		}
		return answer;
	}

	@Override
	public ArrayList<SessionInfo> getQuestions() {
		// Returns the live list, not a copy.
		return questions;
	}

	@Override
	public void addPermissionListener(ChatListener listener) {
		permissionListeners.add(listener);
	}

	@Override
	public void addQuestionListener(ChatMessageListener listener) {
		questionListeners.add(listener);
	}

	@Override
	public void onParticipantValue(String name, int participantId, XmlStruct data) {
		// no participant-specific settings we care about :)
	}

	@Override
	public void onGlobalValue(String name, XmlStruct data) {
		updateCanAsk(data.getBoolean("Value"));
	}

	@Override
	public void addQuestion(SessionInfo question) {
		// A question with an id replaces a pending id-less one from the same organizer: an id-less
		// entry from "A" followed by one from "A" with id 7 leaves only the second.
		if (question.getId() != null) {
			removeSuperseded(question);
		}
		questions.add(question);
		for (ChatMessageListener l : questionListeners) {
			if (l != null) {
				l.onQuestionAdded(question);
			}
		}
	}

	@Override
	public void register() {
		SharedSettingsManager messageHub = SettingsHolder.getInstance();
		messageHub.register("AllCanAskQuestions", this);
	}

	@Override
	public void removePermissionListener(ChatListener listener) {
		permissionListeners.removeListener(listener);
	}

	@Override
	public void removeQuestionListener(ChatMessageListener listener) {
		questionListeners.removeListener(listener);
	}

	@Override
	public boolean isCanAsk() {
		return canAsk;
	}

	@Override
	public void unregister() {
		SharedSettingsManager messageHub = SettingsHolder.getInstance();
		messageHub.unregister("AllCanAskQuestions");
		questions.clear();
	}

	@Override
	public void onReset() {
		//nothing
	}
	
}
