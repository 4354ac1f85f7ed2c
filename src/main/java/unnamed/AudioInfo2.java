/*
 * Keeps the meeting's audio configuration and tells callbacks when any part of it changes. That
 * configuration is the mode, the private message, the filtered phone numbers and the default
 * number. Values arrive by two paths: reload() pulls them from the meeting info model, and
 * onGlobalValue receives "ConfCallOverride" setting pushes once start() has subscribed. Both paths
 * run parseAudioMode first and then compare the private message or the default number with the
 * previous value, so onAudioChanged fires only on a difference. reload clears the dial number, and
 * getDialNumber then falls back lazily to the default phone.
 */
package unnamed;

import android.text.TextUtils;

import com.seltaren.universal.networking.rest.meeting.audio.PhoneNumber;

import java.util.ArrayList;
import java.util.List;

public class AudioInfo2 implements PhoneAudioSource, SharedSettingListener {
	private static PhoneAudioSource instance = null;
	/**
	 * Stays eNone until a mode string is parsed.
	 */
	private AudioMode audioMode = AudioMode.eNone;
	private PhoneNumber defaultPhone;
	private List<PhoneNumber> phoneNumbers;
	private String privateMessage;
	/**
	 * Override set through setDialNumber; null means use the default phone's number.
	 */
	private String dialNumber;

	private final ListenerList<PhoneAudioCallback> listeners =
			new ListenerList<PhoneAudioSource.PhoneAudioCallback>();

	private AudioInfo2() {
	}

	public static synchronized PhoneAudioSource getInstance() {
		if (instance == null) {
			instance = new AudioInfo2();
		}
		return instance;
	}

	/**
	 * Matches the name ignoring case; any other text gives eNone. Returns whether the mode differs
	 * from before: with eVoip stored, "pstn" yields ePstn and true.
	 */
	private boolean parseAudioMode(String strAudioChanges) {
		boolean changed = false;
		AudioMode previousMode = audioMode;
		if (strAudioChanges.compareToIgnoreCase("VoIP") == 0) {
			audioMode = AudioMode.eVoip;
		}
		else if (strAudioChanges.compareToIgnoreCase("PSTN") == 0) {
			audioMode = AudioMode.ePstn;
		}
		else if (strAudioChanges.compareToIgnoreCase("Private") == 0) {
			audioMode = AudioMode.eCustom;
		}
		else if (strAudioChanges.compareToIgnoreCase("Hybrid") == 0) {
			audioMode = AudioMode.eHybrid;
		}
		else {
			audioMode = AudioMode.eNone;
		}
		if (previousMode != audioMode) {
			changed = true;
		}
		return changed;
	}

	private void notifyListeners() {
		// Callbacks run while the list lock is held.
		synchronized (this.listeners) {
			for (PhoneAudioCallback listener : this.listeners) {
				if (null != listener) {
					listener.onAudioChanged();
				}
			}
		}
	}

	@Override
	public void addListener(PhoneAudioCallback audioListener) {
		listeners.add(audioListener);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see unnamed.PhoneAudioSource#setDialNumber(java.lang.String)
	 */
	@Override
	public void setDialNumber(String aDialPhone) {
		this.dialNumber = aDialPhone;
	}

	@Override
	public void onParticipantValue(String name, int id, XmlStruct a_settings) {
		// This object subscribes only to the global "ConfCallOverride" value, so a per-participant
		// value is logged as an error and ignored.
		Log2.error("Unexpected: ConfCallOverride is not a participant setting");
	}

	@Override
	public void onGlobalValue(String name, XmlStruct a_settings) {
		try {
			boolean changes = parseAudioMode(a_settings.getString("initialMode"));

			if (this.audioMode == AudioMode.eCustom) {
				String privateMessage = null;
				try {
					// The features flag selects which key holds the message text.
					if (MeetingInfoModelImpl.getInstance().getFeatures().isEnabled()) {
						privateMessage = a_settings.getString("aPrivateMessage");
					}
					else {
						privateMessage = a_settings.getString("privateMessage");
					}
				}
				catch (Exception e) {
					// A failed read leaves the local message null and forces a notification.
					changes = true;
				}
				// With the mode unchanged, listeners are told only if the text differs from the
				// stored one; a null stored message counts as a change.
				if (changes == false) {
					if (this.privateMessage != null
							&& privateMessage.compareTo(this.privateMessage) == 0) {
						changes = false;
					}
					else {
						changes = true;
					}
				}

				// Stored even when it is unchanged, so the next comparison uses it.
				this.privateMessage = privateMessage;
			}
			if (changes) {
				notifyListeners();
			}
		}
		catch (Exception e) {
			Log3.log("AudioInfo.newGlobalSettingEvent()", e);
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see unnamed.PhoneAudioSource#reload()
	 */
	@Override
	public void reload() {
		boolean changes = false;
		AudioSettings audioSettings = MeetingInfoModelImpl.getInstance().getAudioSettings();

		String supportedModes = audioSettings.getSupportedModes();
		// Kept to compare with the newly chosen default after the fields are reset below.
		PhoneNumber orgDefaultNumber = this.defaultPhone;
		this.defaultPhone = null;
		this.dialNumber = null;

		// With no supported modes nothing is parsed or notified, yet the default phone and dial
		// number stay cleared.
		if (!TextUtils.isEmpty(supportedModes)) {
			changes = parseAudioMode(audioSettings.getInitialMode());
			if (audioMode == AudioMode.eCustom) {
				String message = audioSettings.getPrivateMessage();
				if (changes == false) {
					if (privateMessage != null && message.compareTo(privateMessage) == 0) {
						changes = false;
					}
					else {
						changes = true;
					}
				}
				this.privateMessage = message;
			}
			Log2.debug("AudioInfo() supportedModes: " + supportedModes
					+ " AudioMode " + audioMode);
			// The list is rebuilt unless the supported modes are exactly "Private"; in that case
			// the previous list is kept.
			if (!(supportedModes.equals("Private"))) {
				phoneNumbers = new ArrayList<PhoneNumber>();
				List<PhoneNumber> numbers = audioSettings.getPhoneNumbers();
				for (PhoneNumber phone : numbers) {
					// Keeps a number if it is in the device's network country or is not toll-free:
					// a toll-free number from another country is dropped, while a toll number from
					// any country is kept.
					if (NetworkInformation.getInstance().getCountryCode()
							.equalsIgnoreCase(phone.getCountry()) || !phone.getTollFree()) {
						phoneNumbers.add(phone);
					}
				}

				// Populate the default phone number
				for (PhoneNumber phone : phoneNumbers) {
					if (phone.getDefault()) {
						defaultPhone = phone;
					}
				}

				// If no default is specified, set the first phone number as the default
				if ((defaultPhone == null) && (!phoneNumbers.isEmpty())) {
					defaultPhone = phoneNumbers.get(0);
				}

				// Defaults are compared by number string. The same number before and after is no
				// change; none before and one now, or the reverse, counts as a change.
				if (changes == false) {
					if (defaultPhone != null) {
						if ((orgDefaultNumber != null)
								&& (defaultPhone.getNumber().compareTo(orgDefaultNumber.getNumber()) == 0)) {
							changes = false;
						}
						else {
							changes = true;
						}
					}
					else {
						if (orgDefaultNumber == null) {
							changes = false;
						}
						else {
							changes = true;
						}
					}
				}
			}
			if (changes) {
				notifyListeners();
			}
		}
	}

	@Override
	public void removeListener(PhoneAudioCallback audioListener) {
		listeners.remove2(audioListener);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see unnamed.PhoneAudioSource#start()
	 */
	@Override
	public void start() {

		SettingsHolder.getInstance().addSettingListener("ConfCallOverride", this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see unnamed.PhoneAudioSource#stop()
	 */
	@Override
	public void stop() {
		Log2.debug("AudioInfo.dispose()");
		// Unsubscribes only while MeetingConnector still holds a session object.
		if (MeetingConnector.getInstance().isConnected()) {
			SettingsHolder.getInstance().removeSettingListener("ConfCallOverride");
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see unnamed.PhoneAudioSource#getAudioMode()
	 */
	@Override
	public AudioMode getAudioMode() {
		return this.audioMode;
	}

	@Override
	public void onReset() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see unnamed.PhoneAudioSource#getDefaultPhone()
	 */
	@Override
	public PhoneNumber getDefaultPhone() {
		return this.defaultPhone;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see unnamed.PhoneAudioSource#getPhoneNumbers()
	 */
	@Override
	public List<PhoneNumber> getPhoneNumbers() {
		return this.phoneNumbers;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see unnamed.PhoneAudioSource#getDialNumber()
	 */
	@Override
	public String getDialNumber() {
		// Falls back to the default phone's number and keeps it until reload or setDialNumber
		// replaces it.
		if (dialNumber == null && defaultPhone != null) {
			dialNumber = defaultPhone.getNumber();
		}
		return dialNumber;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see unnamed.PhoneAudioSource#getPrivateMessage()
	 */
	@Override
	public String getPrivateMessage() {
		return privateMessage;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see unnamed.PhoneAudioSource#isVoipEnabled()
	 */
	@Override
	public boolean isVoipEnabled() {
		// Hybrid counts as both VoIP and PSTN.
		return audioMode == AudioMode.eHybrid || audioMode == AudioMode.eVoip;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see unnamed.PhoneAudioSource#isPstnEnabled()
	 */
	@Override
	public boolean isPstnEnabled() {
		return audioMode == AudioMode.eHybrid || audioMode == AudioMode.ePstn;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see unnamed.PhoneAudioSource#isHybrid()
	 */
	@Override
	public boolean isHybrid() {
		return audioMode == AudioMode.eHybrid;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see unnamed.PhoneAudioSource#isPrivate()
	 */
	@Override
	public boolean isPrivate() {
		return audioMode == AudioMode.eCustom;
	}
}
