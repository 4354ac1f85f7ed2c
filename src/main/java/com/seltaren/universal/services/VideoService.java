/*
 * Starts and ends video sessions through the REST video endpoint and reports each outcome to a
 * listener supplied by the caller. Both operations build an authenticated request, put the action
 * and its arguments into query parameters on the video URL from COLServicesURL, and send it with
 * doRequest. The HTTP status of the response is then mapped to an IServiceResponseListener code.
 * Only a successful create passes a payload, the IVideoSession parsed from the response body;
 * every other outcome passes null. The class holds no state beyond the shared instance, which is
 * created lazily.
 */
package com.seltaren.universal.services;

import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.networking.COLServicesURL;
import com.seltaren.universal.networking.rest.IRestResponseListener;
import com.seltaren.universal.networking.rest.IVideoSession;
import com.seltaren.universal.networking.rest.RestRequest;
import com.seltaren.universal.networking.rest.RestRequestFactory;
import com.seltaren.universal.networking.rest.video.VideoSessionDataAdapter;
import com.seltaren.universal.networking.rest.video.VideoSessionResource;
import com.seltaren.universal.networking.transport.HttpResponse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class VideoService implements IVideoService {

	/**
	 * Shared instance, created on the first call to getVideoService. That method's class-level
	 * lock makes concurrent first calls produce a single object.
	 */
	private static IVideoService _videoService;

	/**
	 * Private c'tor to enforce singleton object
	 */
	private VideoService() {
	}

	/**
	 * Obtains the VideoService instance;
	 * 
	 * @return VideoService instance
	 */
	public static synchronized IVideoService getVideoService() {
		if (_videoService == null) {
			_videoService = new VideoService();
		}
		return _videoService;
	}

	/**
	 * Implements {@link IVideoService#createVideoSession(String, String, String, int, String, Map, IServiceResponseListener)}.
	 */
	@Override
	public void createVideoSession(String organizerKey, String moderatorToken,
			String participantToken, int maxVideoSlots, String vcbIp,
			final Map<String, String> extraParams,
			final IServiceResponseListener responseListener) {
		final VideoSessionResource createVideoSessionResource = new VideoSessionResource();
		RestRequest createVideoSessionRequest = new RestRequestFactory()
				.createAuthenticatedRestRequest();
		// The same video URL serves both operations; the Action parameter, CREATE here and DELETE
		// in endVideoSession, is what tells the two requests apart.
		Map<String, String> queryParams = new HashMap<String, String>();
		queryParams
				.put(VideoSessionResource.Params.Action.toString(), "CREATE");
		queryParams.put(VideoSessionResource.Params.ModeratorToken.toString(),
				moderatorToken);
		queryParams.put(
				VideoSessionResource.Params.ParticipantToken.toString(),
				participantToken);
		// The slot count is sent as decimal text, so 4 becomes "4".
		queryParams.put(VideoSessionResource.Params.MaxVideoSlots.toString(),
				Integer.toString(maxVideoSlots));
		queryParams.put(VideoSessionResource.Params.VcbIp.toString(), vcbIp);
		// Merged last, so an extra entry whose key matches a fixed parameter replaces that
		// parameter. extraParams must not be null, because HashMap.putAll throws on null.
		queryParams.putAll(extraParams);
		createVideoSessionResource.constructFrom(COLServicesURL.getInstance()
				.getVideoURL(), queryParams);
		createVideoSessionRequest.doRequest(createVideoSessionResource,
				new IRestResponseListener() {
					@Override
					public void handleResponse(HttpResponse response) {
						switch (response.responseCode) {
						// 201 is the only success code for creation. The body is parsed into a
						// JSONObject, adapted into an IVideoSession and passed to the listener
						// with OK.
						case 201:
							try {
								VideoSessionDataAdapter videoSessionDataAdapter = new VideoSessionDataAdapter();
								JSONObject videoSessionJSON = new JSONObject(
										response.body);
								videoSessionDataAdapter
										.setVideoSession(videoSessionJSON);
								IVideoSession videoSession = videoSessionDataAdapter
										.getVideoSession();
								Log.debug("VideoService: video session started.");
								responseListener.processResponse(
										IServiceResponseListener.OK,
										videoSession);
							} catch (Exception e) {
								// Any failure while parsing or adapting the body, such as
								// malformed JSON, is reported as UNRECOVERABLE_ERROR with a null
								// payload instead of being thrown back into the request layer.
								Log.error(
										"VideoService: Could not complete request to legacy JSON API",
										e);
								responseListener
										.processResponse(
												IServiceResponseListener.UNRECOVERABLE_ERROR,
												null);
							}
							break;
						case 403:
							Log.error("VideoService: Could not authenticate organizer.");
							responseListener
									.processResponse(
											IServiceResponseListener.AUTHORIZATION_FAILED,
											null);
							break;
						case 405:
							Log.error("VideoService: Request not formatted correctly.");
							responseListener
									.processResponse(
											IServiceResponseListener.UNRECOVERABLE_ERROR,
											null);
							break;
						// 502 and 504 both mean the video clusters failed or did not answer in
						// time. Both map to VIDEO_SESSION_COULD_NOT_START, a code separate from
						// the ones used for request or authorization errors.
						case 502:
							Log.error("VideoService: Request cannot be fulfilled due to failure on video clusters.");
							responseListener
									.processResponse(
											IServiceResponseListener.VIDEO_SESSION_COULD_NOT_START,
											null);
							break;
						case 504:
							Log.error("VideoService: The cluster did not respond back within given time (timeout).");
							responseListener
									.processResponse(
											IServiceResponseListener.VIDEO_SESSION_COULD_NOT_START,
											null);

							break;
						case 500:
							Log.error("VideoService: Could not complete request.");
							responseListener
									.processResponse(
											IServiceResponseListener.UNRECOVERABLE_ERROR,
											null);
							break;

						// Any other status, including other 2xx codes, is reported as
						// UNRECOVERABLE_ERROR and is not logged.
						default:
							responseListener.processResponse(
									IServiceResponseListener.UNRECOVERABLE_ERROR,
									null);
						}

					}

				});
	}

	/**
	 * Implements
	 * {@link IVideoService#endVideoSession(String, String, String, IServiceResponseListener)}.
	 */
	@Override
	public void endVideoSession(String organizerKey, String moderatorToken,
			String videoSessionId,
			final IServiceResponseListener responseListener) {
		// Ending a session sends only Action=DELETE and the VideoSessionId parameter.
		final VideoSessionResource endVideoSessionResource = new VideoSessionResource();
		RestRequest endVideoSessionRequest = new RestRequestFactory()
				.createAuthenticatedRestRequest();
		Map<String, String> queryParams = new HashMap<String, String>();
		queryParams
				.put(VideoSessionResource.Params.Action.toString(), "DELETE");
		queryParams
				.put(VideoSessionResource.Params.VideoSessionId.toString(),
						videoSessionId);
		endVideoSessionResource.constructFrom(COLServicesURL.getInstance()
				.getVideoURL(), queryParams);
		endVideoSessionRequest.doRequest(endVideoSessionResource,
				new IRestResponseListener() {
					@Override
					public void handleResponse(HttpResponse response) {
						switch (response.responseCode) {
						// 202 is the only success code here. OK is reported with a null payload
						// because there is no session object to return.
						case 202:
							Log.debug("VideoService: video session ended.");
							responseListener.processResponse(
									IServiceResponseListener.OK,
									null);

							break;
						case 403:
							Log.error("VideoService: Could not authenticate moderator. Could not end video session.");
							responseListener
									.processResponse(
											IServiceResponseListener.AUTHORIZATION_FAILED,
											null);
							break;
						case 405:
							Log.error("VideoService: Request not formatted correctly. Could not end video session.");
							responseListener
									.processResponse(
											IServiceResponseListener.UNRECOVERABLE_ERROR,
											null);
							break;
						case 500:
							Log.error("VideoService: Could not complete request. Could not end video session.");
							responseListener
									.processResponse(
											IServiceResponseListener.UNRECOVERABLE_ERROR,
											null);
							break;
						// Unlike the create path, an unexpected code is logged with its number
						// before UNRECOVERABLE_ERROR is reported; a 404, for example, logs
						// "[404]".
						default:
							Log.error("VideoService: Unexpected http response code ["
									+ response.responseCode
									+ "]. Could not end video session.");
							responseListener.processResponse(
									IServiceResponseListener.UNRECOVERABLE_ERROR,
									null);
						}
					}
				});

	}
}
