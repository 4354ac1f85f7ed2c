/*
 * Process-wide singleton that holds meeting metadata and passes changes on to MeetingInfoListener
 * instances. User name, email name and meeting id are stored through SecurePrefs, while subject,
 * override, meeting number, timestamps and the related session objects live in fields. init
 * registers three listeners: one with SessionManager for presenter changes, one with
 * SettingsHolder for the shared "MeetingSubjectOverride" setting, and one with BusinessCardManager
 * for card changes. dispose undoes them, removing the last two only while connected, and nulls the
 * session objects. Presenter changes and matching card updates both recompute displaySubject from
 * a business card and notify listeners.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;

public class MeetingInfoModelImpl implements MeetingInfoModel, SharedSettingListener {
    private static MeetingInfoModel instance = null;

    private String subject = "";
    private String subjectOverride = "";
    private OrganizerEventListener organizerListener = new OrganizerEventListener();
    /**
     * Organizer cards tracked by OrganizerEventListener; because OrganizerEntry equality looks
     * only at cardId, each card id appears at most once.
     */
    private ArrayList<OrganizerEntry> waitingOrganizers = new ArrayList<>();
    private PresenterChangeListener presenterListener = new PresenterChangeListener();
    /**
     * Each notification loop below locks this list while it iterates.
     */
    private final ListenerList<MeetingInfoListener> listeners = new ListenerList<>();
    private ProfileInfo presenterInfo = null;
    private AudioSettings info = null;
    private ConferenceInfo presenterSession = null;
    private SessionRecord organizerInfo = null;
    /**
     * Backs getMeetingNumber and setMeetingNumber only; getMeetingId and setMeetingId read and
     * write SecurePrefs instead.
     */
    private String meetingId;
    /**
     * Null until notifyListenersWithName first runs; after that it is never null, because a
     * missing or GONE card yields "".
     */
    private String displaySubject;
    /**
     * Epoch milliseconds set by markStart and markEnd; resetTimes puts both back to 0.
     */
    private long startTime;
    private long endTime;

    private MeetingInfoModelImpl() {
    }

    /**
     * Sets displaySubject from the card and sends it to every non-null listener. A null card, or
     * one whose state is GONE, gives an empty string; any other card gives its name.
     */
    private void notifyListenersWithName(BusinessCard businessCard) {

        if (businessCard == null) {
            this.displaySubject = "";
        } else {
            this.displaySubject = businessCard.getState() == CardState.GONE ? "" : businessCard.getName();
        }
        synchronized (listeners) {
            Iterator it = MeetingInfoModelImpl.this.listeners.iterator();
            while (it.hasNext()) {
                MeetingInfoModel.MeetingInfoListener meetingInfoListener = (MeetingInfoModel.MeetingInfoListener) it.next();
                if (meetingInfoListener != null) {
                    meetingInfoListener.onDisplaySubjectChanged(this.displaySubject);
                }
            }
        }
    }

    /**
     * Strips dashes, keeps at most the first nine characters, and adds a dash after the third and
     * sixth kept characters (i is 2 or 5; at i = 8 the test i < 8 fails). Example: "12-3456789012"
     * becomes "123456789012" and then "123-456-789"; "12345" becomes "123-45"; "123" becomes
     * "123-". A null argument throws NullPointerException.
     */
    public static String formatMeetingId(String str) {
        String replaceAll = str.replaceAll("-", "");
        String str2 = "";
        for (int i = 0; i < replaceAll.length() && i < 9; i++) {
            str2 = str2 + replaceAll.charAt(i);
            if (i % 3 == 2 && i < 8) {
                str2 = str2 + "-";
            }
        }
        return str2;
    }

    /**
     * The static synchronized method and the inner block both lock MeetingInfoModelImpl.class, so
     * at most one instance is ever created.
     */
    public static synchronized MeetingInfoModel getInstance() {
        MeetingInfoModel meetingInfoModel;
        synchronized (MeetingInfoModelImpl.class) {
            if (instance == null) {
                instance = new MeetingInfoModelImpl();
            }
            meetingInfoModel = instance;
        }
        return meetingInfoModel;
    }

    @Override
    public String getSubjectOverride() {
        return this.subjectOverride;
    }

    @Override
    public void setInfo(AudioSettings audioSettings) {
        this.info = audioSettings;
    }

    @Override
    public void setOrganizerInfo(SessionRecord sessionRecord) {
        this.organizerInfo = sessionRecord;
    }

    @Override
    public void setPresenterSession(ConferenceInfo conferenceInfo) {
        this.presenterSession = conferenceInfo;
    }

    @Override
    public void setPresenterInfo(ProfileInfo profileInfo) {
        this.presenterInfo = profileInfo;
    }

    @Override
    public void addListener(MeetingInfoListener meetingInfoListener) {
        this.listeners.add(meetingInfoListener);
    }

    @Override
    public void setSubjectOverride(String subjectOverride) {
        this.subjectOverride = subjectOverride;
    }

    /**
     * The subject is registered as a global setting, so a per-participant value is only logged as
     * an error and otherwise ignored.
     */
    @Override
    public void onParticipantValue(String name, int id, XmlStruct value) {
        AppLog.error("Meeting subject is only a global setting");
    }

    /**
     * Takes "Subject" from the struct, writes it into organizerInfo with setUrl and reports it
     * through onSubjectChanged; the subject field itself is not changed. organizerInfo must be
     * non-null here. It is null before setOrganizerInfo and after dispose, and the setUrl call
     * would then throw NullPointerException.
     */
    @Override
    public void onGlobalValue(String name, XmlStruct value) {
        String newSubject = value.getString("Subject");
        this.organizerInfo.setUrl(newSubject);
        synchronized (listeners) {
            Iterator it = this.listeners.iterator();
            while (it.hasNext()) {
                MeetingInfoModel.MeetingInfoListener listener = (MeetingInfoModel.MeetingInfoListener) it.next();
                if (listener != null) {
                    listener.onSubjectChanged(newSubject);
                }
            }
        }
    }

    /**
     * Reads SecurePrefs rather than a field, so clearNames and dispose leave this value in place.
     */
    @Override
    public String getUserName() {
        return SecurePrefs.getUserName();
    }

    @Override

    public void removeListener(MeetingInfoModel.MeetingInfoListener meetingInfoListener) {
        this.listeners.removeListener(meetingInfoListener);
    }

    /**
     * Stores the name first, then passes the same argument to every non-null listener's
     * onUserNameChanged.
     */
    @Override
    public void setUserName(String str) {
        SecurePrefs.setUserName(str);
        synchronized (listeners) {
            Iterator it = MeetingInfoModelImpl.this.listeners.iterator();
            while (it.hasNext()) {
                MeetingInfoModel.MeetingInfoListener listener = (MeetingInfoModel.MeetingInfoListener) it.next();
                if (listener != null) {
                    listener.onUserNameChanged(str);
                }
            }
        }
    }

    @Override
    public String getEmailName() {
        return SecurePrefs.getEmailName();
    }

    @Override
    public void setEmailName(String emailName) {
        SecurePrefs.setEmailName(emailName);
        synchronized (listeners) {
            Iterator it = MeetingInfoModelImpl.this.listeners.iterator();
            while (it.hasNext()) {
                MeetingInfoModel.MeetingInfoListener listener = (MeetingInfoModel.MeetingInfoListener) it.next();
                if (listener != null) {
                    listener.onEmailNameChanged(emailName);
                }
            }
        }
    }

    @Override
    public String getMeetingId() {
        return SecurePrefs.getMeetingId();
    }

    /**
     * Unlike setMeetingNumber, this writes SecurePrefs and notifies listeners through
     * onMeetingIdChanged.
     */
    @Override
    public void setMeetingId(String meetingId) {
        SecurePrefs.setMeetingId(meetingId);
        synchronized (listeners) {
            Iterator it = MeetingInfoModelImpl.this.listeners.iterator();
            while (it.hasNext()) {
                MeetingInfoModel.MeetingInfoListener listener = (MeetingInfoModel.MeetingInfoListener) it.next();
                if (listener != null) {
                    listener.onMeetingIdChanged(meetingId);
                }
            }
        }
    }

    @Override
    public String getMeetingNumber() {
        return this.meetingId;
    }

    /**
     * Only stores the field; no listener is told.
     */
    @Override
    public void setMeetingNumber(String str) {
        this.meetingId = str;
    }

    /**
     * Empty, so a settings reset leaves organizerInfo and the listeners as they are.
     */
    @Override
    public void onReset() {
    }

    /**
     * Stores the subject without notifying; onSubjectChanged fires only from onGlobalValue.
     */
    @Override
    public void setSubject(String subject) {
        this.subject = subject;
    }

    @Override
    public String getSubject() {
        return this.subject;
    }

    /**
     * The three listener objects are fields, so dispose can remove these same instances later.
     */
    @Override
    public void init() {
        SessionManager.getInstance().addListener(this.presenterListener);
        SettingsHolder.getInstance().register("MeetingSubjectOverride", this);
        BusinessCardManager.getInstance().addListener(BusinessCardChangeEvent.TYPE, this.organizerListener);
    }

    @Override
    public String getDisplaySubject() {
        return this.displaySubject;
    }

    /**
     * The presenter listener is always removed, but the subject setting and card listeners are
     * removed only while SessionManager reports a connection. Names, subject, timestamps and
     * registered MeetingInfoListeners are kept.
     */
    @Override
    public void dispose() {
        AppLog.debug("MeetingModel.dispose()");
        SessionManager.getInstance().removeListener(this.presenterListener);
        if (SessionManager.getInstance().isConnected()) {
            SettingsHolder.getInstance().unregister("MeetingSubjectOverride");
            BusinessCardManager.getInstance().removeListeners(BusinessCardChangeEvent.TYPE);
        }
        this.presenterInfo = null;
        this.info = null;
        this.presenterSession = null;
        this.organizerInfo = null;
    }

    @Override
    public SessionRecord getOrganizerInfo() {
        return this.organizerInfo;
    }

    @Override
    public AudioSettings getInfo() {
        return this.info;
    }

    @Override
    public ConferenceInfo getPresenterSession() {
        return this.presenterSession;
    }

    @Override
    public ProfileInfo getPresenterInfo() {
        return this.presenterInfo;
    }

    @Override
    public void markStart() {
        this.startTime = System.currentTimeMillis();
    }

    @Override
    public void markEnd() {
        this.endTime = System.currentTimeMillis();
    }

    /**
     * The cast applies to the millisecond difference before the division. Example: start 1000 and
     * end 181000 give 180000 / 60000 = 3, and a gap of 179999 gives 2. endTime stays 0 until
     * markEnd runs, so call markStart and then markEnd before reading.
     */
    @Override
    public int getDurationMinutes() {
        return (int) (this.endTime - this.startTime) / 60000;
    }

    @Override
    public void resetTimes() {
        this.startTime = 0;
        this.endTime = 0;
    }

    /**
     * Clears the meeting number field and the subject; getSubject then returns null rather than
     * "". The SecurePrefs values are untouched.
     */
    @Override
    public void clearNames() {
        this.meetingId = null;
        this.subject = null;
    }

    /**
     * Handles card change topics. For cards whose role equals "ORGANIZER", ignoring case, it keeps
     * waitingOrganizers current. Then, for any card, it refreshes displaySubject when the card id
     * equals presenterSession's getTimeoutValue(). presenterSession must be non-null when a topic
     * arrives, or that call throws NullPointerException.
     */
    class OrganizerEventListener extends TopicListener {
        private OrganizerEventListener() {
        }

        @Override // unnamed.TopicListener
        public void handleTopic(Topic topic) {
            // Casts without a check, so every topic delivered here must be a
            // BusinessCardChangeEvent carrying a BusinessCard, matching the TYPE registration in
            // init.
            BusinessCard businessCard = (BusinessCard) ((BusinessCardChangeEvent) topic).businessCard;
            if ("ORGANIZER".equalsIgnoreCase(businessCard.getRole())) {
                Integer cardId = Integer.valueOf(businessCard.getCardId());
                OrganizerEntry organizerEntry = new OrganizerEntry(cardId, businessCard.getName());
                // A GONE card removes the entry with the same id. Any other state replaces an
                // existing entry in place, keeping list order and taking the new name, or appends
                // a new one.
                if (CardState.GONE.equals(businessCard.getState())) {
                    MeetingInfoModelImpl.this.waitingOrganizers.remove(organizerEntry);
                } else {
                    int indexOf = MeetingInfoModelImpl.this.waitingOrganizers.indexOf(organizerEntry);
                    if (indexOf == -1) {
                        MeetingInfoModelImpl.this.waitingOrganizers.add(organizerEntry);
                    } else {
                        MeetingInfoModelImpl.this.waitingOrganizers.set(indexOf, organizerEntry);
                    }
                }
            }
            int timeoutValue = MeetingInfoModelImpl.this.presenterSession.getTimeoutValue();
            if (businessCard.getCardId() == timeoutValue) {
                MeetingInfoModelImpl.this.notifyListenersWithName(businessCard);
            }
        }
    }

    /**
     * Equality compares cardId alone and ignores name, so indexOf, set and remove on
     * waitingOrganizers match by card id. equals casts its argument, so it only works against
     * other OrganizerEntry objects or null.
     */
    final class OrganizerEntry {
        private int cardId;
        private String name;

        public OrganizerEntry(int i, String str) {
            this.cardId = i;
            this.name = str;
        }

        @Override
        public boolean equals(Object obj) {
            return obj != null && this.cardId == ((OrganizerEntry) obj).cardId;
        }
    }

    /**
     * When the presenter changes, looks up that id's card and recomputes displaySubject; a null
     * card yields "". Any exception, including a failed cast to BusinessCard, is logged rather
     * than propagated.
     */
    class PresenterChangeListener extends ResumableTask {

        private PresenterChangeListener() {
        }

        @Override
        public void onPresenterChanged(int presenterId) {
            try {
                MeetingInfoModelImpl.this.notifyListenersWithName((BusinessCard) BusinessCardManager.getInstance().getCard(presenterId));
            } catch (Exception e) {
                ExceptionLogger.log("WaitingRoomModel.SessionListener.presenterChanged()", e);
            }
        }
    }
}
