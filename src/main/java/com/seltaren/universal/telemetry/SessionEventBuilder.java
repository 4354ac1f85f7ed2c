/*
 * Collects one session's usage data on a single object and sends it as one statistics telemetry
 * event when sendSessionStatistics is called. The constructor registers the builder with the
 * voice, participant and audio-mode singletons. Their callbacks append timestamped events to a
 * shared timeline and record the user's role and the peak participant count. Callers feed the join
 * initiation time, leave reason, dialout outcomes and camera-sharing spans in directly. At send
 * time the timeline is closed with a session-end event, then replayed once per tag (device, mute,
 * connection) to turn the gaps between events into percentages and a primary value.
 */
package com.seltaren.universal.telemetry;

import android.media.audiofx.AcousticEchoCanceler;
import android.os.Build;

import com.seltaren.universal.helpers.preferences.G2MSharedPreferences;
import com.seltaren.universal.models.AudioMode;
import com.seltaren.universal.models.AudioModeModel;
import com.seltaren.universal.models.IOutOfSessionModel;
import com.seltaren.universal.models.IParticipantModel;
import com.seltaren.universal.models.IVoiceModel;
import com.seltaren.universal.models.Participant;
import com.seltaren.universal.models.ParticipantModel;
import com.seltaren.universal.models.VoiceModel;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Most public mutators and the send method are synchronized on the instance, so timeline appends,
 * counter bumps and the final report do not interleave with each other.
 */
public class SessionEventBuilder implements
        IVoiceModel.IVoiceModelListener,
        IParticipantModel.IParticipantUpdateListener,
        AudioModeModel.AudioModeListener {

    /**
     * Groups event types into independent categories. Each category is replayed on its own, so a
     * mute change never splits an audio-device interval.
     */
    public static enum EventTag {
        SESSION_LIFECYCLE,
        AUDIO_DEVICE_CHANGE,
        AUDIO_CONNECTION_CHANGE,
        MUTE_CHANGE
    }

    /**
     * Each constant carries a readable label that toString returns instead of the constant name,
     * e.g. WIREDHEADSET gives "Wired Headset".
     */
    public static enum EventType {
        PSTN("PSTN"),
        VOIP("VOIP"),
        NO_AUDIO_CONNECTION("No Audio Connection"),
        ORGANIZER_MUTED("Organizer Muted"),
        SELF_MUTED("Self Muted"),
        UNMUTED("Unmuted"),
        BLUETOOTH("Bluetooth"),
        WIREDHEADSET("Wired Headset"),
        EARPIECE("Earpiece"),
        SPEAKER("Speaker"),
        PHONE_CONTROLLED_AUDIO("Phone Controlled Audio"),
        NO_AUDIO_DEVICE("No Audio Device"),
        SESSION_START("Session Start"),
        SESSION_END("Session End");

        private String _name;

        private EventType(String text) {
            _name = text;
        }

        @Override
        public String toString() {
            return _name;
        }
    }

    /**
     * One timeline entry. Its tag is derived from its type once, at construction, and all fields
     * are final.
     */
    class TimelineEvent {

        final long _time;
        final EventTag _eventTag;
        final EventType _eventType;

        public TimelineEvent(EventType eventType){
            // Because this runs inside the synchronized addEventToTimeline, timestamps follow list
            // order as long as the wall clock does not step backwards.
            _time = System.currentTimeMillis();
            _eventTag = getTagForEvent(eventType);
            _eventType = eventType;
        }

        /**
         * SESSION_START and SESSION_END fall to the default branch and are tagged
         * SESSION_LIFECYCLE.
         */
        private EventTag getTagForEvent(EventType eventType){
            EventTag result;

            switch (eventType){
                case SELF_MUTED:
                case ORGANIZER_MUTED:
                case UNMUTED:
                    result = EventTag.MUTE_CHANGE;
                    break;
                case EARPIECE:
                case SPEAKER:
                case BLUETOOTH:
                case WIREDHEADSET:
                case PHONE_CONTROLLED_AUDIO:
                case NO_AUDIO_DEVICE:
                    result = EventTag.AUDIO_DEVICE_CHANGE;
                    break;
                case PSTN:
                case VOIP:
                case NO_AUDIO_CONNECTION:
                    result = EventTag.AUDIO_CONNECTION_CHANGE;
                    break;
                default:
                    result = EventTag.SESSION_LIFECYCLE;
                    break;
            }

            return result;
        }
    }

    /**
     * Holds the result of one percentage pass for one tag: the type with the largest share, and
     * each seen type's share as a two-decimal string.
     */
    private class UsagePercentageResult{
        EventType primaryType;
        Map<EventType, String> percentTimes;

        private UsagePercentageResult(EventType primaryT, Map<EventType, String> percentageMap){
            primaryType = primaryT;
            percentTimes = percentageMap;
        }
    }

    /**
     * Negative sentinels stand in for durations. -1 means the start point was never recorded. -2
     * means the end came out earlier than the start. Both are passed to the formatter as they are.
     */
    private static final long TIME_UNSET_ERROR_CODE = -1;
    private static final long NEGATIVE_TIME_ERROR_CODE = -2;

    private Vector<TimelineEvent> _timeline;

    /**
     * Final and set to false in the constructor, so the USER_PRESENTED property is always false.
     */
    private final boolean _presented;
    private String _userRole;

    private boolean _hdFacesUsage;
    private boolean _cameraSharingUsed;
    private boolean _cameraSharingEnabled;
    private long _cameraSharingTotalTime;
    private long _cameraSharingStartTime;

    private int _dialoutSuccessCount;
    private int _dialoutFailureCount;

    private int _maxActiveParticipantCount;

    private boolean _wearablePresent;

    /**
     * Stays 0 until setJoinInitiationTime is called; getTimeToAudio subtracts it as is.
     */
    private long _joinInitiationTime;
    /**
     * Stays at the unset sentinel until the first onVoiceConnected; later connections leave it
     * unchanged.
     */
    private long _audioJoinTime;

    private long _sessionStartTime;

    private String _leaveMethod;

    /**
     * Fields are set before the three registerListener calls, and the session start time is taken
     * last.
     */
    public SessionEventBuilder(){
        _userRole = "Uninitialized";
        _hdFacesUsage = false;
        _cameraSharingUsed = false;
        _cameraSharingEnabled = false;

        _dialoutSuccessCount = 0;
        _dialoutFailureCount = 0;

        _maxActiveParticipantCount = 0;

        _wearablePresent = false;

        _presented = false;

        _timeline = new Vector<>();
        _joinInitiationTime = 0;
        _audioJoinTime = TIME_UNSET_ERROR_CODE;
        _sessionStartTime = TIME_UNSET_ERROR_CODE;
        _cameraSharingTotalTime = 0;
        _cameraSharingStartTime = 0;

        _leaveMethod = "Left";

        // Each singleton keeps a reference to this builder until unregisterListeners removes it.
        VoiceModel.getInstance().registerListener(this);
        ParticipantModel.getInstance().registerListener(this);
        AudioModeModel.getInstance().registerListener(this);

        _sessionStartTime = System.currentTimeMillis();
    }

    private synchronized void setUserRole(String role){
        _userRole = role;
    }

    /**
     * Milliseconds since construction, e.g. a start of 1000 and a current time of 61000 give
     * 60000. The method returns -2 if the clock has gone backwards and -1 if the start was never
     * set.
     */
    private long getSessionDuration(){
        long result;

        if (_sessionStartTime != TIME_UNSET_ERROR_CODE){
            result = System.currentTimeMillis() - _sessionStartTime;
            if (result < 0){
                result = NEGATIVE_TIME_ERROR_CODE;
            }
        }else{
            result = TIME_UNSET_ERROR_CODE;
        }
        return result;
    }

    /**
     * Milliseconds from join initiation to the first voice connection, e.g. 5000 and 7500 give
     * 2500. The result is -1 before any connection and -2 if the connection time precedes the
     * initiation time.
     */
    private long getTimeToAudio(){
        long result;

        if (_audioJoinTime != TIME_UNSET_ERROR_CODE){
            result = _audioJoinTime - _joinInitiationTime;
            if (result < 0){
                result = NEGATIVE_TIME_ERROR_CODE;
            }
        }else{
            result = TIME_UNSET_ERROR_CODE;
        }

        return result;
    }

    /**
     * Maps the model's device string to a device event. "A2DP" counts as Bluetooth, and any
     * unmatched string, compared case-sensitively, is recorded as SPEAKER. The current mute state
     * is then appended so the mute timeline starts at the moment VOIP audio connects.
     */
    private void addVOIPAudioToTimeline(){
        String activeAudioDevice = AudioModeModel.getInstance().getAudioDeviceType();

        if (activeAudioDevice.equals("Bluetooth") || activeAudioDevice.equals("A2DP")){
            addEventToTimeline(EventType.BLUETOOTH);
        }else if (activeAudioDevice.equals("Earpiece")){
            addEventToTimeline(EventType.EARPIECE);
        }else if (activeAudioDevice.equals("WiredHeadSet")){
            addEventToTimeline(EventType.WIREDHEADSET);
        }else{
            addEventToTimeline(EventType.SPEAKER);
        }

        addMuteChangeEvent();
    }

    /**
     * Gives the state assumed before the first event of a tag. Mute starts from the mute-on-join
     * preference, and device and connection start as "none". SESSION_LIFECYCLE has no default and
     * yields null.
     */
    private EventType getDefaultType(EventTag tagPriority){
        EventType defaultType;

        switch (tagPriority){
            case MUTE_CHANGE:
                defaultType = G2MSharedPreferences.getMuteOnJoin() ? EventType.SELF_MUTED : EventType.UNMUTED;
                break;
            case AUDIO_DEVICE_CHANGE:
                defaultType = EventType.NO_AUDIO_DEVICE;
                break;
            case AUDIO_CONNECTION_CHANGE:
                defaultType = EventType.NO_AUDIO_CONNECTION;
                break;
            default:
                defaultType = null;
                break;
        }

        return defaultType;
    }

    /**
     * Turns a fraction into a percentage string, e.g. 0.25f gives "25.00". String.format uses the
     * default locale, so the decimal separator follows it.
     */
    private String formatPercentage(float percent){
        return String.format("%.2f", percent * 100);
    }

    /**
     * Sums the per-type durations, divides each by the total, and keeps the type with the largest
     * fraction as primary. Example: NO_AUDIO_DEVICE 10000 ms and SPEAKER 30000 ms give a total of
     * 40000, "25.00" and "75.00", with SPEAKER as primary.
     */
    private UsagePercentageResult getPercentagesAndPrimaryType(EventTag tagPriority){
        Map<EventType, Long> eventTimes = calculateUsageTimes(tagPriority);

        long total = 0;

        for (Long x: eventTimes.values()){
            total = x + total;
        }

        //format the times into readable percentages
        Map<EventType, String> percentagesMap = new HashMap<>();

        EventType primaryType = getDefaultType(tagPriority);

        // A zero total, e.g. when no time has passed, would divide by zero. Instead the method
        // returns an empty map and keeps the tag's default as primary.
        if (total == 0){
            return new UsagePercentageResult(primaryType, percentagesMap);
        }

        // Float.MIN_VALUE is the smallest positive float, so a type with a 0% share never becomes
        // primary. Because the comparison is strict, a tie goes to whichever type the HashMap
        // iterates first.
        Float maxPercentage = Float.MIN_VALUE;

        for (EventType event : eventTimes.keySet()){
            long eventDuration = eventTimes.get(event);

            float percent = (float) eventDuration / (float) total;

            if (percent > maxPercentage){
                primaryType = event;
                maxPercentage = percent;
            }

            String formattedPercent = formatPercentage(percent);
            percentagesMap.put(event, formattedPercent);
        }

        return new UsagePercentageResult(primaryType, percentagesMap);
    }

    private String isDeviceEchoCanceling(){
        String result;

        // AcousticEchoCanceler is available from API level 16, so older devices report "Unknown"
        // rather than calling it.
        if (Build.VERSION.SDK_INT >= 16){
            String deviceEchoCanceling = AcousticEchoCanceler.isAvailable() ? "True" : "False";
            result = deviceEchoCanceling;
        } else{
            result = "Unknown";
        }

        return result;
    }


    /**
     * Replays the timeline for one tag. A running state, starting as the tag's default at session
     * start, is charged the time until the next event of that tag, and that event's type then
     * becomes the state. Events of other tags are skipped and do not split intervals. Example:
     * start at 0, SPEAKER at 10 s, a mute event at 15 s (skipped), BLUETOOTH at 40 s, end at 100 s
     * gives NO_AUDIO_DEVICE 10000, SPEAKER 30000 and BLUETOOTH 60000.
     */
    private Map<EventType, Long> calculateUsageTimes(EventTag eventTag){
        // Closing the timeline with SESSION_END bounds the final state's interval. If the last
        // event is already SESSION_END, nothing is appended, so repeated passes share the same end
        // time.
        if (_timeline.isEmpty() || _timeline.lastElement()._eventType != EventType.SESSION_END){
            addEventToTimeline(EventType.SESSION_END);
        }

        EventType baseType = getDefaultType(eventTag);

        long startTime = _sessionStartTime;

        Map<EventType, Long> eventTimes = new HashMap<EventType, Long>();
        eventTimes.put(baseType, 0L);

        for (TimelineEvent curEvent : _timeline){
            // The last element is let through even though it has the lifecycle tag, because it
            // supplies the end time for the final interval.
            if (curEvent._eventTag != eventTag && curEvent != _timeline.lastElement()){
                continue;
            }

            if (!eventTimes.containsKey(curEvent._eventType) && eventTag == curEvent._eventTag){
                eventTimes.put(curEvent._eventType, 0L);
            }

            long currentTime = eventTimes.get(baseType);
            long timeInPreviousState = (curEvent._time - startTime);
            long totalTime = currentTime + timeInPreviousState;

            eventTimes.put(baseType, totalTime);

            startTime = curEvent._time;
            baseType = curEvent._eventType;
        }

        return eventTimes;
    }

    /**
     * The timestamp is taken inside the lock, which keeps list order and time order aligned.
     */
    public synchronized void addEventToTimeline(EventType eventType){
        _timeline.add(new TimelineEvent(eventType));
    }

    public synchronized boolean getWearablePresence(){
        return _wearablePresent;
    }

    public synchronized void incrementDialoutFailure(){
        _dialoutFailureCount++;
    }

    public synchronized void incrementDialoutSuccess(){
        _dialoutSuccessCount++;
    }

    public synchronized void onCameraSharingStarted(){
        _cameraSharingUsed = true;
        //can be called multiple times
        _cameraSharingEnabled = true;
        // A second start while sharing is already enabled resets the start time. For example,
        // starting at 0, starting again at 5000 and stopping at 8000 adds 3000.
        _cameraSharingStartTime = System.currentTimeMillis();
    }

    public synchronized void onCameraSharingStopped(){
        //can stop multiple times
        if(_cameraSharingEnabled){
            _cameraSharingEnabled = false;
            _cameraSharingTotalTime += System.currentTimeMillis() - _cameraSharingStartTime;
        }
    }

    /**
     * The role is updated only for the local participant. The peak participant count is re-read
     * from the model on every update for any participant.
     */
    @Override
    public void onParticipantUpdated(Participant participant) {
        if (participant.isMe()){
            switch (participant.getRole()) {
                case eAttendee:
                    setUserRole("Attendee");
                    break;
                case ePanelist:
                    setUserRole("Panelist");
                    break;
                case eOrganizer:
                    setUserRole("Organizer");
                    break;
                case eUninitialized:
                    setUserRole("Uninitialized");
                    break;
                default:
                    break;
            }
        }

        Integer currentActiveParticipants = ParticipantModel.getInstance().getActiveParticipantCount();

        // The unboxed current count replaces the stored peak only when it is strictly larger, so
        // the value never decreases.
        if (currentActiveParticipants > _maxActiveParticipantCount){
            _maxActiveParticipantCount = currentActiveParticipants;
        }
    }

    public synchronized void setHDFacesWasUsed(){
        _hdFacesUsage = true;
    }

    public synchronized void setJoinInitiationTime(long joinTime){
        _joinInitiationTime = joinTime;
    }

    /**
     * Reasons without a case, including any added later to the enum, are recorded as "Left", the
     * same value the constructor sets.
     */
    public synchronized void setLeaveMethod(IOutOfSessionModel.LeaveReason reason){
        switch (reason){
            case DISMISSED:
                _leaveMethod = "Dismissed";
                break;
            case ENDED_FOR_ALL:
                _leaveMethod = "Ended For All";
                break;
            case DIALED_CDMA:
                _leaveMethod = "Dialed CDMA";
                break;
            case LOST_CONNECTION:
                _leaveMethod = "Lost Connection";
                break;
            case RECONNECTION_FAILED:
                _leaveMethod = "Reconnection Failed";
                break;
            case SESSION_SHUTDOWN:
                _leaveMethod = "Session Shutdown";
                break;
            default:
                _leaveMethod = "Left";
                break;
        }
    }

    public synchronized void setWearablePresent(){
        _wearablePresent = true;
    }

    @Override
    public void onVoiceConnected() {
        // Only the first connection counts toward time-to-audio; reconnections keep the original
        // value. The lock is not held while the audio device is read below: AudioModeModel calls
        // in here under its own lock as audio is routed.
        synchronized (this) {
            if (_audioJoinTime == TIME_UNSET_ERROR_CODE){
                _audioJoinTime = System.currentTimeMillis();
            }
        }

        // A PSTN connection records the connection and PHONE_CONTROLLED_AUDIO as the device, with
        // no mute event. VOIP records the connection, the routed device and the mute state. Other
        // connection types append nothing.
        switch (VoiceModel.getInstance().getConnectionType()){
            case PSTN:
                addEventToTimeline(EventType.PSTN);
                addEventToTimeline(EventType.PHONE_CONTROLLED_AUDIO);
                break;
            case VOIP:
                addEventToTimeline(EventType.VOIP);
                addVOIPAudioToTimeline();
                break;
        }
    }

    @Override
    public void onOrganizerMuted() {
        addMuteChangeEvent();
    }

    @Override
    public void onVoiceDisconnected() {
        addEventToTimeline(EventType.NO_AUDIO_CONNECTION);
        addEventToTimeline(EventType.NO_AUDIO_DEVICE);
    }

    /**
     * Appends an event for the model's current mute state. Any state other than the three listed
     * appends nothing.
     */
    private void addMuteChangeEvent(){
        switch (VoiceModel.getInstance().getMuteState()){
            case UNMUTED:
                addEventToTimeline(EventType.UNMUTED);
                break;
            case ORGANIZER_MUTED:
                addEventToTimeline(EventType.ORGANIZER_MUTED);
                break;
            case SELF_MUTED:
                addEventToTimeline(EventType.SELF_MUTED);
                break;
        }
    }

    @Override
    public void onSelfMuted(boolean isOrganizerMuted, boolean isMuted) {
        addMuteChangeEvent();
    }

    /**
     * Records nothing; the timeline is fed by the connect, disconnect, mute and routing callbacks.
     */
    @Override
    public void onVoiceServiceStarted() {

    }

    @Override
    public void onVoiceStateUpdated() {

    }

    /**
     * SESSION_END is appended before any percentage pass, so all three passes measure up to the
     * same end time and none of them appends its own. The lock is held for the whole report.
     */
    public synchronized void sendSessionStatistics(){
        addEventToTimeline(EventType.SESSION_END);

        Telemetry.Event sessionStatisticsEvent = Telemetry.createEvent(EventName.SESSION_STATISTICS);
        sessionStatisticsEvent.add(PropertyName.ROLE, _userRole);
        sessionStatisticsEvent.add(PropertyName.USER_PRESENTED, _presented);
        sessionStatisticsEvent.add(PropertyName.LEAVE_METHOD, _leaveMethod);

        // Preference flags are sent as "True"/"False" strings, while the in-session flags below
        // are added as raw booleans.
        String muteOnJoinState = G2MSharedPreferences.getMuteOnJoin()
                ? "True"
                : "False";
        sessionStatisticsEvent.add(PropertyName.MUTE_ON_JOIN, muteOnJoinState);

        String hdFacesEnabled = G2MSharedPreferences.getHDFacesEnabled()
                ? "True"
                : "False";
        sessionStatisticsEvent.add(PropertyName.HD_FACES_ENABLED, hdFacesEnabled);

        sessionStatisticsEvent.add(PropertyName.HD_FACES_USED, _hdFacesUsage);

        sessionStatisticsEvent.add(PropertyName.CAMERA_SHARING_USED, _cameraSharingUsed);

        sessionStatisticsEvent.add(PropertyName.CAMERA_SHARING_TIME,
                TimeFormatUtil.formatTimeAsSeconds(_cameraSharingTotalTime));

        // Attempts are derived as successes plus failures; no separate attempt count is kept.
        sessionStatisticsEvent.add(PropertyName.DIALOUT_CALLS_ATTEMPTED,
                _dialoutFailureCount + _dialoutSuccessCount);

        sessionStatisticsEvent.add(PropertyName.DIALOUT_CALLS_SUCCEEDED, _dialoutSuccessCount);
        sessionStatisticsEvent.add(PropertyName.DIALOUT_CALLS_FAILED, _dialoutFailureCount);

        sessionStatisticsEvent.add(PropertyName.MAX_ATTENDEE_COUNT, _maxActiveParticipantCount);
        // A -1 or -2 sentinel from getSessionDuration or getTimeToAudio reaches the formatter
        // unchanged.
        sessionStatisticsEvent.add(PropertyName.SESSION_DURATION,
                TimeFormatUtil.formatTimeAsSeconds(getSessionDuration()));

        sessionStatisticsEvent.add(PropertyName.AUDIO_JOIN_TIME,
                TimeFormatUtil.formatTimeAsSeconds(getTimeToAudio()));

        sessionStatisticsEvent.add(PropertyName.WEARABLE_PRESENT, _wearablePresent);
        sessionStatisticsEvent.add(PropertyName.ECHO_CANCELING, isDeviceEchoCanceling());

        UsagePercentageResult audioPercentagePrimary = getPercentagesAndPrimaryType(EventTag.AUDIO_DEVICE_CHANGE);
        Map<EventType, String> percentages = audioPercentagePrimary.percentTimes;

        // Types that never appeared, or every type when the total was zero, are reported as "0.00"
        // rather than being left out.
        sessionStatisticsEvent.add(PropertyName.NO_AUDIO_DEVICE_PERCENTAGE,
                percentages.containsKey(EventType.NO_AUDIO_DEVICE) ? percentages.get(EventType.NO_AUDIO_DEVICE) : "0.00");
        sessionStatisticsEvent.add(PropertyName.PHONE_CONTROLLED_AUDIO_PERCENTAGE,
                percentages.containsKey(EventType.PHONE_CONTROLLED_AUDIO) ? percentages.get(EventType.PHONE_CONTROLLED_AUDIO) : "0.00");
        sessionStatisticsEvent.add(PropertyName.SPEAKER_PERCENTAGE,
                percentages.containsKey(EventType.SPEAKER) ? percentages.get(EventType.SPEAKER) : "0.00");
        sessionStatisticsEvent.add(PropertyName.EARPIECE_PERCENTAGE,
                percentages.containsKey(EventType.EARPIECE) ? percentages.get(EventType.EARPIECE) : "0.00");
        sessionStatisticsEvent.add(PropertyName.BLUETOOTH_PERCENTAGE,
                percentages.containsKey(EventType.BLUETOOTH) ? percentages.get(EventType.BLUETOOTH) : "0.00");
        sessionStatisticsEvent.add(PropertyName.WIRED_HEADSET_PERCENTAGE,
                percentages.containsKey(EventType.WIREDHEADSET) ? percentages.get(EventType.WIREDHEADSET) : "0.00");

        // When the device total was zero this is the default, NO_AUDIO_DEVICE.
        sessionStatisticsEvent.add(PropertyName.PRIMARY_AUDIO_DEVICE, audioPercentagePrimary.primaryType);

        UsagePercentageResult mutePercentages = getPercentagesAndPrimaryType(EventTag.MUTE_CHANGE);
        percentages = mutePercentages.percentTimes;
        sessionStatisticsEvent.add(PropertyName.ORGANIZER_MUTED_PERCENTAGE,
                percentages.containsKey(EventType.ORGANIZER_MUTED) ? percentages.get(EventType.ORGANIZER_MUTED) : "0.00");
        sessionStatisticsEvent.add(PropertyName.SELF_MUTED_PERCENTAGE,
                percentages.containsKey(EventType.SELF_MUTED) ? percentages.get(EventType.SELF_MUTED) : "0.00");
        sessionStatisticsEvent.add(PropertyName.UNMUTED_PERCENTAGE,
                percentages.containsKey(EventType.UNMUTED) ? percentages.get(EventType.UNMUTED) : "0.00");

        sessionStatisticsEvent.add(PropertyName.PRIMARY_MUTE_STATE, mutePercentages.primaryType);

        UsagePercentageResult connectionPercentages = getPercentagesAndPrimaryType(EventTag.AUDIO_CONNECTION_CHANGE);
        percentages = connectionPercentages.percentTimes;

        sessionStatisticsEvent.add(PropertyName.NO_AUDIO_CONNECTION_PERCENTAGE,
                percentages.containsKey(EventType.NO_AUDIO_CONNECTION) ? percentages.get(EventType.NO_AUDIO_CONNECTION) : "0.00");
        sessionStatisticsEvent.add(PropertyName.VOIP_PERCENTAGE,
                percentages.containsKey(EventType.VOIP) ? percentages.get(EventType.VOIP) : "0.00");
        sessionStatisticsEvent.add(PropertyName.PSTN_PERCENTAGE,
                percentages.containsKey(EventType.PSTN) ? percentages.get(EventType.PSTN) : "0.00");

        sessionStatisticsEvent.add(PropertyName.PRIMARY_AUDIO_CONNECTION, connectionPercentages.primaryType);

        Telemetry.send(sessionStatisticsEvent);
    }

    /**
     * Mode changes are not recorded; only routing switches reach the timeline.
     */
    @Override
    public void onAudioModeChanged(int newAudioMode) {

    }

    @Override
    public void onAudioRoutingSwitched(int routingSwitched) {
        // route values: 1 earpiece, 2 bluetooth, 4 wired headset, 8 speaker
        switch (routingSwitched){
            case AudioMode.EARPIECE:
                addEventToTimeline(EventType.EARPIECE);
                break;
            case AudioMode.BLUETOOTH:
                addEventToTimeline(EventType.BLUETOOTH);
                break;
            case AudioMode.WIRED_HEADSET:
                addEventToTimeline(EventType.WIREDHEADSET);
                break;
            case AudioMode.SPEAKER:
                addEventToTimeline(EventType.SPEAKER);
                break;
        }
    }

    /**
     * After this call the singletons stop feeding events to the builder, but sendSessionStatistics
     * still works on the data already collected.
     */
    public synchronized void unregisterListeners(){
        VoiceModel.getInstance().unregisterListener(this);
        ParticipantModel.getInstance().unregisterListener(this);
        AudioModeModel.getInstance().unregisterListener(this);
    }
}
