/*
 * Starts and ends a video session through the video service and keeps the profile returned by a
 * successful start, which getVideoSession exposes and stop uses to end it. start acts only when
 * the local user is the first organizer, passing the meeting id, the meeting number as session id
 * and the audio settings' VCB IP as host. Both service calls report back asynchronously through
 * callbacks, where a result type of 1 counts as success.
 */
package unnamed;

import com.google.inject.Inject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class VideoSessionModel implements ShareControl {

	@Inject
	private SessionControl sessionInfoProvider;

	private ProfileInfo videoSession;

	private ListenerList<ShareListener> listeners = new ListenerList<ShareListener>();

	/**
	 * The stored session is cleared in the callback on every result; a result other than 1 is only
	 * logged first.
	 */
	private void endSession(String serverName, AuthTokenInfo authTokenPgm, final String videoSessionId) {
		VideoService.getInstance().joinMeeting(serverName, authTokenPgm, videoSessionId, new ResponseCallback() {
			@Override
			public void onResult(int resultType, Object info) {
				if (resultType != 1) {
					Log2.error("VideoSessionModel: Could not end videoSession [" + videoSessionId + "]");
				}
				videoSession = null;
			}
		});
	}

	private void startSession(String serverName, final AuthTokenInfo authTokenPgm, String videoSessionId, String hostName) {    
		Map<String, String> videoSessionParams = new HashMap<String, String>(); 
		videoSessionParams.put(VideoRequest.MeetingVideoParam.ReferenceId.name(), "Android");
		videoSessionParams.put(VideoRequest.MeetingVideoParam.SessionId.name(), videoSessionId);
		videoSessionParams.put(VideoRequest.MeetingVideoParam.VideoProtocolVersion.name(), new Integer(VideoProtocolInfo.getInstance().getVideoProtocolVersion()).toString());
		videoSessionParams.put(VideoRequest.MeetingVideoParam.SessionType.name(), "MEETING");

		// Fresh random tokens are made for each start and attached to the returned profile, so
		// stop later passes the credential token back as its auth token.
		final String userSessionToken = UUID.randomUUID().toString();
		final String userCredentialToken = UUID.randomUUID().toString();
		VideoService.getInstance().joinMeetingWithOptions(serverName, authTokenPgm, userCredentialToken, userSessionToken, 6, hostName, videoSessionParams, new ResponseCallback() {
			@Override
			public void onResult(int resultType, Object info) {
				// Listeners are notified only on success; on failure videoSession keeps its
				// previous value.
				if (resultType == 1) {
					ProfileInfo response = (ProfileInfo) info;
					response.setAuthToken(new VcsAuthToken(userCredentialToken));
					response.setSessionToken(new VcsSessionToken(userSessionToken));
					videoSession = response;
					for (ShareControl.ShareListener l : listeners) {
						if (l != null) {
							l.onShareStateChanged();
						}
					}
				} else {
					Log2.error("VideoSessionModel: Could not start videoSession.");
				}
			}
		});		
	}

	@Override
	public void start() {
		if (SessionStateModel.getInstance().isFirstOrganizer()) {
			MeetingInfoModel model = MeetingInfoModelImpl.getInstance();
			startSession(model.getMeetingId(), sessionInfoProvider.getAuthTokenInfo(), 
					Long.toString(model.getMeetingInfo().getMeetingNumber()), model.getAudioSettings().getVCBIP());
		} else {
			Log2.debug("Not starting Video Session because we are not the first organizer.");
		}
	}

	@Override
	public void addListener(ShareListener listener) {
		listeners.add(listener);
	}

	@Override
	public void stop() {
		// Nothing to end when no session has started or the last one was already ended.
		if (videoSession == null) {
			return;
		}
		MeetingInfoModel model = MeetingInfoModelImpl.getInstance();
		endSession(model.getMeetingId(), videoSession.getAuthToken(), videoSession.getName());
	}

	@Override
	public ProfileInfo getVideoSession() {
		return videoSession;
	}

	@Override
	public void notifyListeners() {
		for (ShareControl.ShareListener l : listeners) {
			if (l != null) {
				l.onShareStateChanged();
			}
		}
	}
	
}
