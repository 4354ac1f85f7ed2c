/*
 * Turns containers for one named setting, received from the shared space, into listener calls.
 * Each container is checked for a global value, which is passed on only if its timestamp is newer
 * than the last one accepted. Each participant entry is then passed on only if it beats that
 * participant's stored timestamp and, in g2a style, its stored update id. The expected key layout
 * matches what DefaultSharedSettingsManager writes. Metadata keys start with "~", and participant
 * values sit under decimal ids. setListener may be called only once, and a reset notice needs a
 * listener to be set.
 */
package unnamed;

public class SharedSettings implements SharedSpaceListener {

	public static String GLOBAL_UPDATE_ID_KEY = "~GlobalUpdateId";
	public static String GLOBAL_TIMESTAMP_KEY = "~GlobalTimestamp";
	public static String UPDATE_ID_PREFIX = "~";
	
	private SharedSettingListener listener;
	/**
	 * A value of 0 means no global value has been accepted yet, so isNewerGlobal then accepts any
	 * timestamp.
	 */
	private long globalTimestamp = 0;
	
	//Map of IDs: ParticipantUpdate
	private IntKeyMap participants = new IntKeyMap();
	private String name;
	
	private SharedSpace sharedSpace;
	/**
	 * Selects the key names, and turns on the extra update-id check in isNewerUpdate.
	 */
	private boolean g2aStyle;
	
	public SharedSettings(String name, SharedSpace sharedSpace, boolean g2aStyle) {
		this.name = name;
		
		this.sharedSpace = sharedSpace;
		this.sharedSpace.registerListener2(name, this);
		this.g2aStyle = g2aStyle;
	}
	
	public static String getValueKey(boolean g2aStyle) {
		return (g2aStyle ? "~GlobalValue" : "~Global");
	}
	
	public static String getTimestampPrefix(boolean g2aStyle) {
		return (g2aStyle ? "~~" : "~");
	}
	
	public void detach() {
		sharedSpace.unregisterListener(name, this);
		sharedSpace = null;
	}
	
	/**
	 * Assigns update id's to local updates on a per-participant basis
	 * 
	 * Update id's only increase.
	 */
	public int nextParticipantUpdateId(int participant, long time) {
		// Example: an untracked participant gets 1, and a stored id of 4 gives 5. The result comes
		// from the participants map alone. Nothing is stored here; the id is recorded only when
		// the value comes back through receive.
		int pid = 1;
		//get ParticipantUpdate instance
		if(participants.hasKey(participant)) {
			ParticipantUpdate participantInfo = (ParticipantUpdate)participants.find(participant);
			pid = participantInfo.getUpdateId() + 1;
		}
		return pid;
	}
	
	
	private void applyParticipantValues(XmlStruct value) {
		if (listener != null) {
			
			//Process all members except the prefixed metadata keys
			
			String[] members = value.getMemberNames();
			for(int i = 0; i < members.length; i++) {
				String member = members[i];
				//skip metadata keys
				if(member.charAt(0)==SharedSettings.getTimestampPrefix(g2aStyle).charAt(0)) {
					continue;
				}
				
				//assume rest are participant ids
				int participantId = Integer.parseInt(member);
				// Example in g2a style: member "7" reads its timestamp from "~~7" and its update
				// id from "~7".
				long timestamp = value.getLong(getTimestampPrefix(g2aStyle) + member);
				
				XmlStruct container = value.getStruct(member);
				
				int updateId;
				if(g2aStyle) {
					updateId = value.getInt(UPDATE_ID_PREFIX + member);
				} else {
					// Without g2a style the id is always 0, so only the timestamp decides.
					updateId = 0;
				}
				
				if(isNewerUpdate(participantId, updateId, timestamp)) {
					// The accepted pair replaces the stored one before the listener is called.
					participants.store(participantId, new ParticipantUpdate(timestamp, updateId));
					listener.onParticipantValue(name, participantId, container);
				}
			}
			
		}
	}
	
	private void applyGlobalValue(XmlStruct value) {
		boolean ok = true;
		
		// A container without a global timestamp, such as one holding only participant values,
		// changes nothing here.
		if(!value.hasMember(SharedSettings.GLOBAL_TIMESTAMP_KEY)) {
			ok = false;
		}
		
		if(ok) {
			if (listener != null) {
				long incomingGlobalTimestamp = value.getLong(SharedSettings.GLOBAL_TIMESTAMP_KEY);
				if(isNewerGlobal(incomingGlobalTimestamp)) {
					// The new timestamp is stored before the listener runs, so an exception in the
					// listener does not lead to the same value being accepted again.
					this.globalTimestamp = incomingGlobalTimestamp;
					
					XmlStruct container = value.getStruct(getValueKey(g2aStyle));
			
					listener.onGlobalValue(name, container);
				}
			}
		}
	}
	
	public void setListener(SharedSettingListener _listener) {
		if (listener != null) {
			throw new IllegalArgumentException("registerListener(): listener already registered.");
		}
		
		listener = _listener;
	}
	
	private boolean isNewerGlobal(long time) {
		// Example: a stored 100 accepts 101 and rejects 100, while a stored 0 accepts anything.
		return (globalTimestamp == 0 || time > globalTimestamp);
	}
	
	/**
	 * An untracked participant is accepted. A tracked one needs a strictly larger timestamp or, in
	 * g2a style, a strictly larger update id and a timestamp no older.
	 */
	private boolean isNewerUpdate(int participantId, int updateId, long timestamp) {
		// Example in g2a style with stored id 3 at time 100: id 4 at time 100 passes, and id 3 at
		// time 200 fails. Without g2a style and with stored time 100, time 100 fails and 101
		// passes.
		boolean newer = true;
		
		if(participants.hasKey(participantId)) {
			ParticipantUpdate participantInfo = (ParticipantUpdate)participants.find(participantId);
			
			boolean updateIdOk;
			if(g2aStyle) {
				if(updateId > participantInfo.getUpdateId()) {
					updateIdOk = true;
				} else {
					updateIdOk =false;
				}
			} else {
				updateIdOk = true;
			}
			
			//Use time stamp.
			if(updateIdOk && (g2aStyle ? timestamp >= participantInfo.getTimestamp() : timestamp > participantInfo.getTimestamp())) {
				newer = true;
			} else {
				newer = false;
			}
		}
		
		return newer;
	}
	
	
	////////////// call backs for sharedSpace
	@Override
	public void onLocalObjectChanged(String name, int participant, XmlStruct value) {
		receive(name, participant, value);
	}
	@Override
	public void onRemoteObjectChanged(String name, int participant, XmlStruct value) {
		receive(name, participant, value);
	}
	@Override
	public void onObjectRemoved(String name, int participant) {
		// A removal reaches receive with a null value. The apply steps then throw, receive only
		// logs, and the listener gets no call.
		receive(name, participant, null);
	}
	
	
	@Override
	public void onSpaceReset() {
		// Needs setListener to have been called; the manager calls it straight after construction.
		listener.onReset();
	}
	
	
	public void receive(String name, int participant, XmlStruct value) {
		try {
			// The global value is applied first, then participant values. An exception from the
			// global step is logged and skips the participant step.
			applyGlobalValue(value);
			applyParticipantValues(value);
		} catch (Exception e) {
			Log3.log("SharedSettings.recvSharedObject() " + name + " id " + participant + "\n"
				+ (value != null ? value.toXmlString() : null),
				e);
		}
	}




}
