/*
 * Sends meeting REST calls to the global meeting service URL and turns each HTTP reply into an
 * integer result code, plus an optional payload, for an IServiceResponseListener. One lazily
 * created instance holds a request factory and a resource factory. Each public call builds a
 * parameter map, builds a resource against the base URL, and sends it through an authenticated or
 * plain request. The reply listener then maps the status code to a result. For a join 200, and a
 * start or impromptu-create 201, configureDataAdapters writes the parsed data into the shared
 * MeetingModel singleton before the listener is called. Schedule, update, delete and impromptu
 * creation share one request builder, which picks the meeting type from which arguments are null.
 */
package com.seltaren.universal.services;

import com.seltaren.universal.helpers.NativeEPBuildMapping;
import com.seltaren.universal.helpers.VersionCheck;
import com.seltaren.universal.helpers.join.IJoinMeetingFlowSession;
import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.models.IMeetingModel;
import com.seltaren.universal.models.IOrganizerModel;
import com.seltaren.universal.models.MeetingModel;
import com.seltaren.universal.networking.COLServicesURL;
import com.seltaren.universal.networking.rest.IAudioInfo;
import com.seltaren.universal.networking.rest.IMeetingInfo;
import com.seltaren.universal.networking.rest.IRestRequestFactory;
import com.seltaren.universal.networking.rest.IRestResource;
import com.seltaren.universal.networking.rest.IRestResourceFactory;
import com.seltaren.universal.networking.rest.IRestResponseListener;
import com.seltaren.universal.networking.rest.ISessionInfo;
import com.seltaren.universal.networking.rest.RestRequest;
import com.seltaren.universal.networking.rest.RestRequestFactory;
import com.seltaren.universal.networking.rest.RestResourceFactory;
import com.seltaren.universal.networking.rest.meeting.GetAccountStatusResource;
import com.seltaren.universal.networking.rest.meeting.GetOrganizerSettingsResource;
import com.seltaren.universal.networking.rest.meeting.GlobalDeleteMeetingResource;
import com.seltaren.universal.networking.rest.meeting.GlobalGetMeetingsResource;
import com.seltaren.universal.networking.rest.meeting.GlobalJoinMeetingResource;
import com.seltaren.universal.networking.rest.meeting.GlobalMeetingResource;
import com.seltaren.universal.networking.rest.meeting.GlobalScheduleMeetingResource;
import com.seltaren.universal.networking.rest.meeting.GlobalStartMeetingResource;
import com.seltaren.universal.networking.rest.meeting.GlobalStopMeetingResource;
import com.seltaren.universal.networking.rest.meeting.GlobalUpdateMeetingResource;
import com.seltaren.universal.networking.rest.meeting.IOrganizerSettingsInfo;
import com.seltaren.universal.networking.rest.meeting.ISessionDataAdapter;
import com.seltaren.universal.networking.rest.meeting.LegacyJSONRequest;
import com.seltaren.universal.networking.rest.meeting.LegacyResourceSessionDataAdapter;
import com.seltaren.universal.networking.rest.meeting.LegacySessionInfoResource;
import com.seltaren.universal.networking.rest.meeting.MeetingInfoHelper;
import com.seltaren.universal.networking.rest.meeting.OrganizerSettingsInfoDataAdapter;
import com.seltaren.universal.networking.rest.meeting.StartMeetingResource;
import com.seltaren.universal.networking.rest.meeting.audio.AudioInfoDataAdapter;
import com.seltaren.universal.networking.rest.session.SessionInfo;
import com.seltaren.universal.networking.rest.session.SessionInfoDataAdapter;
import com.seltaren.universal.networking.rest.video.VideoSessionDataAdapter;
import com.seltaren.universal.networking.transport.HttpResponse;
import com.seltaren.universal.ui.helpers.MyMeetingsItem;
import com.google.inject.Inject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeetingService implements IMeetingService
{	
	/**
	 * Set on the first getInstance call. Because the constructor is private, this is the only
	 * instance the class can hand out.
	 */
	private static MeetingService _instance	= null;
	
	@Inject
    private static IOrganizerModel  _organizerModel;
	
	/**
	 * Every operation takes a fresh RestRequest from this factory, either authenticated or plain,
	 * so requests share no per-call state.
	 */
	protected IRestRequestFactory	_restRequestFactory		= new RestRequestFactory();
	/**
	 * Builds a resource from a class token. joinMeeting, endMeeting and startMeeting call their
	 * resource constructors directly instead.
	 */
	protected IRestResourceFactory	_restResourceFactory	= new RestResourceFactory();

 	
    /**
     * Private, so getInstance is the only way to obtain the service.
     */
    private MeetingService()
    {
    }
    
    /**
     * Fills out all the info objects for this meeting
     * @throws Exception
     */

    private int configureDataAdapters(JSONObject response) throws Exception 
    	{
    	
    	// The model is a shared singleton, so each successful call overwrites what an earlier join
    	// or start stored there.
    	IMeetingModel meetingModel = MeetingModel.getInstance();
    	ISessionInfo sessionInfo;

    	// If getMeetingId() returns null, the toString call below throws out of this method. Every
    	// caller catches that and reports 2.
    	IMeetingInfo meetingInfo = MeetingInfoHelper.convertJsonToMeetingInfo(response);
    	meetingModel.setMeetingInfo(meetingInfo);
    	meetingModel.setMeetingId(meetingInfo.getMeetingId().toString());
    	SessionInfoDataAdapter sessionInfoDataAdapter = new SessionInfoDataAdapter();
    	
    	
    	// Each of the three sections is optional. When a key is absent, the matching model setter
    	// is not called, so the model keeps whatever an earlier response stored there.
    	if(response.has("screenSharing"))
    		{
	         sessionInfoDataAdapter.setSessionInfo
	        (response.getJSONObject("screenSharing"));
	        sessionInfo = sessionInfoDataAdapter.getSessionInfo();
	        // The build number from the screen-sharing section is stored on the meeting info.
	        // VersionCheck then records whether that native build is compatible.
	        int version = sessionInfo.getNativeEPVersion();
			meetingInfo.setBuild(version);
			boolean buildCompatible = VersionCheck.getInstance().isNativeVersionCompatible(version);
			meetingInfo.setBuildCompatible(buildCompatible);
	        meetingModel.setSessionInfo(sessionInfo);
    		}
    	
    	if(response.has("audio"))
    		{
	        AudioInfoDataAdapter audioInfoDataAdapter = new AudioInfoDataAdapter();
	        audioInfoDataAdapter.setAudioInfo(response.getJSONObject("audio"), false);
	        IAudioInfo audioInfo = audioInfoDataAdapter.getAudioInfo();
			// Reads the session info from the model, which may come from an earlier response when
			// this one had no screenSharing section. For example, session id s1 with billing id b2
			// gives the key s1_b2, and with no billing id the key is just s1.
			if (meetingModel.getSessionInfo() != null)
				{
				String correlationKey = meetingModel.getSessionInfo().getSessionId();
				if (audioInfo.getItfBillingId() != null)
					correlationKey = correlationKey + "_" + audioInfo.getItfBillingId();
				audioInfo.setSessionCorrelationKey(correlationKey);
				}
	        meetingModel.setAudioInfo(audioInfo);
        	}

    	if(response.has("video"))
    		{
        	VideoSessionDataAdapter videoSessionDataAdapter = new VideoSessionDataAdapter();
        	videoSessionDataAdapter.setVideoSession(response.getJSONObject("video"));
        	meetingModel.setVideoSessionInfo(videoSessionDataAdapter.getVideoSession());
    		}
    	// Callers use this value as their result code. Reaching this point always yields 1; every
    	// failure leaves by exception instead.
    	return 1;
    }

	
	/**
	 * Synchronized, so two threads making the first call at once cannot create two instances.
	 */
	public synchronized static MeetingService getInstance()
	{
		if (_instance == null)
			_instance = new MeetingService();
		return _instance;
	}
    
	/**
	 * Fills the caller's list in place and passes that same list to the listener, whatever the
	 * outcome. On a parse failure partway through, any items already added stay in the list.
	 */
	private void getMeetings(Map<String, String> params, final List<MyMeetingsItem> myMeetings,
						final IServiceResponseListener responseListener) {

		// Authenticated request. An empty params map asks for the full list, as used by the public
		// getMeetings.
		RestRequest restRequest = 	_restRequestFactory.createAuthenticatedRestRequest();
		String baseUri = COLServicesURL.getInstance().getGlobalMeetingURL();
		IRestResource g2mGetResource = _restResourceFactory.create(GlobalGetMeetingsResource.class);
		g2mGetResource.constructFrom(baseUri, params);
		restRequest.doRequest(g2mGetResource, new IRestResponseListener() {
            @Override
            public void handleResponse(HttpResponse response) {
                int httpResponse;
                switch (response.responseCode) {
                    case 200:
                        httpResponse = 1;
                        try {
                            // Unmarshall to JSON
                            JSONArray respArray = new JSONArray(response.body);
                            // The 200 body is a JSON array with one meeting object per element.
                            for (int i = 0; i < respArray.length(); i++) {
                                JSONObject respObject = respArray
                                        .getJSONObject(i);
                                IMeetingInfo newMeeting = MeetingInfoHelper.convertJsonToMeetingInfo(respObject);
                                // If screenSharing is present but has no delegationToken,
                                // getString throws JSONException. The whole reply is then reported
                                // as 2, even though earlier items were already added.
                                if (respObject.has("screenSharing"))
                                    newMeeting.setDelegationToken(respObject.getJSONObject("screenSharing").getString("delegationToken"));

                                // Impromptu meetings are only listed while they are in session
                                if ((!newMeeting.isImPromptu() || (newMeeting.isImPromptu() && newMeeting.isInSession()))) {
                                    myMeetings.add(new MyMeetingsItem(newMeeting, null));
                                }
                            }
                        } catch (JSONException e) {
                            Log.error("MeetingService.getGlobalMeetings.processResponse: error creating JSON object from response body", e);
                            httpResponse = 2;
                        } catch (IOException e) {
                            Log.error("MeetingService.getGlobalMeetings.processResponse: error parsing MeetingInfo and/or AudioInfo from response body", e);
                            e.printStackTrace();
                            httpResponse = 2;
                        }
                        break;
                    case 403:
                    // Both 401 and 403 map to 0, unlike getMeeting, where only 403 does.
                    case 401:
                        httpResponse = 0;
                        break;

                    default:
                        httpResponse = 2;
                        break;
                }
                // Called exactly once per reply, with the same list object that was passed in.
                responseListener.processResponse(httpResponse, myMeetings);
            }
        });
    }
	
	/**
	 * Maps a global join reply to a result code. The meeting data itself goes into MeetingModel
	 * through configureDataAdapters, never into the listener payload.
	 */
	private class GlobalJoinResponseListener implements IRestResponseListener
	{
		private IServiceResponseListener _responseListener;
		
		public GlobalJoinResponseListener(IServiceResponseListener responseListener)
			{
			_responseListener = responseListener;
			}

		@Override
		public void handleResponse(HttpResponse response)
			{
			int httpResponse = 2;

			SessionInfo sessionInfo = new SessionInfo();
			JSONObject jsonResponse;
			try	{
				// The body is parsed before the status is examined. A body that is not JSON leaves
				// jsonResponse null for the switch below.
				jsonResponse = new JSONObject(response.body);
				}
			catch(Exception e)
				{
				jsonResponse = null;
				Log.error("Could not unmarshall json response");
				}
	
				switch(response.responseCode)
					{
					
				// Join request was successful
					case 200:
						try 
							{
							// A null jsonResponse skips this test and reaches
							// configureDataAdapters, which then throws and is reported as 2. If
							// the nativeEndpointDisabled key is missing, getBoolean throws and the
							// catch also reports 2.
							if (jsonResponse != null && jsonResponse.getBoolean("nativeEndpointDisabled"))
								{
								httpResponse = 34;
								Log.error("Cannot join a web only meeting");
								// This break leaves the switch from inside the try, so
								// configureDataAdapters is skipped and 34 is kept.
								break;
								}
							// Success here means all present sections were written to
							// MeetingModel. The result is 1.
							httpResponse = configureDataAdapters(jsonResponse); 
							}
						catch (Exception ex) {
							Log.error("Could not unmarshall json response");
							httpResponse = 2;
							}
					
						break;
					// 404 maps to 3 and 403 maps to 0. Every other status, 401 included, falls to
					// the default and gives 2.
					case 404:
						Log.error("Error joining a meeting, httpResponse: " + response.responseCode);
						httpResponse = 3;
						break;
					case 403:
						Log.error("Error joining a meeting, httpResponse: " + response.responseCode);
						httpResponse = 0;
						break;
					default:
						Log.error("Error joining a meeting, httpResponse: " + response.responseCode);
						httpResponse = 2;
					}
			
			// Always null. Callers read the joined meeting from MeetingModel.
			_responseListener.processResponse(httpResponse, null);
			}
		}

	/**
	 * Class that implements the IRestResponseListener to handle the HttpResponse (from a REST API call)
	 */
	private class LegacyJoinMeetingResponseListener implements IRestResponseListener
	{
		/**
		 * Receives exactly one callback per reply, either from handleJoinMeetingResponse or from
		 * the error paths below.
		 */
		private IServiceResponseListener _responseListener;
		
		public LegacyJoinMeetingResponseListener(IServiceResponseListener responseListener)
			{
			_responseListener = responseListener;
			}

		@Override
		public void handleResponse(HttpResponse response)
			{
			// 200 and 404 take the same path, because both carry meeting and audio info in this
			// API. Any other status is reported as UNRECOVERABLE_ERROR.
			switch(response.responseCode) 
				{
				case 200:
					try
						{
						// handleJoinMeetingResponse reports success or failure itself. This catch
						// only sees failures from LegacyJSONRequest.getJSON or from creating the
						// adapter.
						handleJoinMeetingResponse(new LegacyResourceSessionDataAdapter(), LegacyJSONRequest.getJSON(response.body), _responseListener);
						}
					catch (Exception ex)
						{
						Log.error("Could not complete request to legacy JSON API", ex);
						_responseListener.processResponse(IServiceResponseListener.UNRECOVERABLE_ERROR, null);
						}
					break;

				// A redirect means the meeting is on the global service, so the reply is reported
				// as UNRECOVERABLE_ERROR and not followed.
				case 302:
					// The meeting lives on the global service; report a failure
					Log.error("Meeting is on global, but we are talking to legacy: " + response.body);
					_responseListener.processResponse(IServiceResponseListener.UNRECOVERABLE_ERROR, null);
					break;
				
				case 404:
					// LEGACY API returns meeting info and audio info in this case
					try
						{
						// Same handling as 200.
						handleJoinMeetingResponse(new LegacyResourceSessionDataAdapter(), LegacyJSONRequest.getJSON(response.body), _responseListener);
						}
					catch (Exception ex)
						{
						Log.error("Could not complete request to legacy JSON API", ex);
						_responseListener.processResponse(IServiceResponseListener.UNRECOVERABLE_ERROR, null);
						}
					break;

				default:
					_responseListener.processResponse(IServiceResponseListener.UNRECOVERABLE_ERROR, null);
					break;
				}
			}
		}
	
	/**
	 * Production of join session request parameters for REST API
	 * @param session Session details
	 * @return Request parameters
	 */
	private Map<String, String> getRequestParams(IJoinMeetingFlowSession session)
	{
		// Keys are the enum constant names, such as "MeetingID" and "PhoneInfo". Values are taken
		// from the session unchanged.
		Map<String, String> params = new HashMap<String, String>();
		params.put(LegacySessionInfoResource.Params.MeetingID.name(), session.getMeetingId());
		params.put(LegacySessionInfoResource.Params.PhoneInfo.name(), session.getPhoneInfo());
		return params;
	}

	/**
	 * Success (1) is reported only after all three info objects are stored in MeetingModel. If
	 * storing throws, the error is logged and failure (2) is reported.
	 */
	private void handleJoinMeetingResponse(ISessionDataAdapter sessionDataAdapter, Object resultObject, IServiceResponseListener responseListener)
		{
		try
			{
			Log.debug("MeetingService: Got all required info to join meeting, done here.");
			// The adapter must parse the object before any of its getters are used below.
			sessionDataAdapter.setSessionDataFromObject(resultObject);
			IMeetingModel meetingModel = MeetingModel.getInstance();
			meetingModel.setMeetingInfo(sessionDataAdapter.getMeetingInfo());
			meetingModel.setAudioInfo(sessionDataAdapter.getAudioInfo());
			meetingModel.setSessionInfo(sessionDataAdapter.getSessionInfo());
			// Guarded because the legacy payload may lack a meeting id. In that case the model's
			// meeting id is left as it was.
			if (meetingModel.getMeetingInfo().getMeetingId() != null)
				meetingModel.setMeetingId(meetingModel.getMeetingInfo().getMeetingId().toString());
			responseListener.processResponse(IServiceResponseListener.OK, null);
			return;
			}
		catch (Exception ex)
			{
			Log.error("Could not complete request to legacy JSON API", ex);
			responseListener.processResponse(IServiceResponseListener.UNRECOVERABLE_ERROR, null);
			}
		}

	/**
	 * Shared builder for schedule, update, delete and impromptu creation. The resource class picks
	 * the endpoint, and each null argument leaves its parameter out of the request.
	 */
	private void scheduleUpdateOrDeleteMeeting(Class<? extends GlobalMeetingResource> type, String meetingId,
		String subject, String startTime, String endTime, String audio, String privateMessage, 
		List<String> tollCountries, List<String> tollFreeCountries, String cpv, String vpv,
		IServiceResponseListener  responseListener)
		{
		
    	IRestResource scheduleResource = _restResourceFactory.create(type);
    	RestRequest scheduleRequest = _restRequestFactory.createAuthenticatedRestRequest();
    	String baseUrl = COLServicesURL.getInstance().getGlobalMeetingURL();
    	Map<String,String> params = new HashMap<String, String>();
    	
    	String meetingType = null;
    	
    	// Type rules: a delete gets no type. A non-null cpv means impromptu; otherwise a start
    	// time means scheduled, and neither means recurring. For example, scheduleMeeting with a
    	// start time sends "scheduled", while updateMeeting with a null start time sends
    	// "recurring".
    	if (scheduleResource instanceof GlobalDeleteMeetingResource)
    		meetingType = null;
    	else if (cpv != null)
    		meetingType = "impromptu";
    	else if (startTime != null)
    		meetingType = "scheduled";
    	else
    		meetingType = "recurring";

    	if (meetingType != null)
    		params.put(GlobalMeetingResource.Params.MEETINGTYPE.name(), meetingType);
    	if (meetingId != null)
    		params.put(GlobalMeetingResource.Params.MEETINGID.name(), meetingId);
    	if (subject != null)
    		params.put(GlobalMeetingResource.Params.SUBJECT.name(), subject);

    	// With audio "private" and a message, only the message is sent. With "private" and a null
    	// message, the country branch runs because the audio is not "voip". Country lists are sent
    	// as JSON array text, for example ["US","DE"], and empty lists are omitted.
    	if (audio != null)
	    	{
    		params.put(GlobalMeetingResource.Params.AUDIO.name(), audio);
    		if (privateMessage != null && audio.equals("private"))
    			params.put(GlobalMeetingResource.Params.PRIVATEMESSAGE.name(), privateMessage);
    		// Add country codes only if audio type is not voip
    		else if (!audio.equals("voip"))
		    	{
		    	if (tollCountries != null && !tollCountries.isEmpty())
		    		params.put(GlobalMeetingResource.Params.TOLLCOUNTRIES.name(), new JSONArray(tollCountries).toString());
		    	if (tollFreeCountries != null && !tollFreeCountries.isEmpty())
		    		params.put(GlobalMeetingResource.Params.TOLLFREECOUNTRIES.name(), new JSONArray(tollFreeCountries).toString());
		    	}
    		}
    	
    	// An end time is only sent together with a start time. An end time passed without a start
    	// time is dropped.
    	if (startTime != null)
    		{
    		params.put(GlobalMeetingResource.Params.STARTTIME.name(), startTime);
    		if (endTime != null)
    			params.put(GlobalMeetingResource.Params.ENDTIME.name(), endTime);

    		}
    	
    	if (cpv != null)
    		params.put(GlobalMeetingResource.Params.CPV.name(), cpv);

    	if (vpv != null)
    		params.put(GlobalMeetingResource.Params.VPV.name(), vpv);
    	
		scheduleResource.constructFrom(baseUrl, params);
		scheduleRequest.doRequest(scheduleResource, new IRestResponseListener()
			{
			@Override
			public void handleResponse(HttpResponse response)
				{
            	// Stays 2 for any status or parse path that does not set it, including statuses
            	// with no case, such as 401.
            	int httpResponse = 2;
            	JSONObject jsonResponse = null;
            	JSONArray errorsArray = null;
            	JSONObject errorsObj = null;
        		String field = "";
        		
				switch(response.responseCode)
        			{
        			// Conflict response
        			case 409:
        				httpResponse = 21;
        				break;
        				
        			// Forbidden response
        			case 403:
        				httpResponse = 0;
        				break;
        			
        			case 404:
        				httpResponse = 3;
        				break;
        				
        			// If the body is not JSON, the break keeps result 2 and the raw body is still
        			// passed to the listener.
        			case 201:
        				// A successful creation
        				try
        					{
	        				jsonResponse = new JSONObject(response.body);
        					}
        				catch (JSONException jex)
        					{
		        			Log.error("MeetingService: Could not unmarshall json response");
		        			break;
        					}
        				try
        					{
        					// An impromptu reply is written into MeetingModel and answered with
        					// the model's session info. The return skips the body-string callback
        					// below. If meetingType is missing, get throws, the catch logs, and
        					// the result stays 2.
        					if (jsonResponse.get("meetingType").equals("impromptu"))
        					{
	        					httpResponse = configureDataAdapters(jsonResponse);
	        					responseListener.processResponse(httpResponse, MeetingModel.getInstance().getSessionInfo());
	        					return;
        						}
        					
        				    httpResponse = 1;
	        				}
        				catch (Exception ex)
        					{
        					Log.error("MeetingService: Could not parse data from response", new Exception());
        					}
        				break;
        				
        			// A 204 carries no body, so the listener gets an empty or null body string
        			// along with 1.
        			case 204:
        				// no-content is a success case
        				httpResponse = 1;
        				break;
        				
        			// Bad Request response
        			case 400:
        				// Starts at 24. Each recognised error field overwrites the code, so the
        				// last match wins. For example, errors for "subject" and then
        				// "scheduledEndTime" yield 25, while unknown fields keep 24.
        				httpResponse = 24;
						try
							{
							jsonResponse = new JSONObject(response.body);
							errorsArray = jsonResponse.getJSONArray("errors");
						
							// Each object contains 'field' and 'message' keys
							for (int i=0; i < errorsArray.length(); i++)
								{
								errorsObj = errorsArray.getJSONObject(i);
								// getString throws if an error entry has no field key. The catch
								// then keeps whatever code was set so far.
								field = errorsObj.getString("field");

								if (field != null && !field.equals(""))
									{
									if (field.equals("scheduledStartTime") || field.equals("scheduledEndTime")) 
										httpResponse = 25;
									else if (field.equals("subject")) 
										httpResponse = 26;
									else if (field.equals("audio.privateMessage"))
										httpResponse = 27;
									}
								}
							}
						catch (JSONException jex)
							{
		        			Log.error("MeetingService: Could not unmarshall json response");
							}
					        		
	        			break;

        			default:
                		break;
        			}
        		
				// Apart from the impromptu path, the payload is always the raw response body
				// string.
				responseListener.processResponse(httpResponse, response.body);
				}
			});
		}
	
	@Override
	public void getMeetings(IServiceResponseListener responseListener) {
		// No parameters, so the request lists all of the user's meetings. The list starts empty
		// for each call.
		HashMap<String, String> params = new HashMap<String, String>();
		ArrayList<MyMeetingsItem> myMeetingItems = new ArrayList<MyMeetingsItem>();
		getMeetings(params, myMeetingItems, responseListener);
	}
	
	@Override
	public void getMeeting(String meetingId, final IServiceResponseListener responseListener) {

		RestRequest restRequest 		= _restRequestFactory.createAuthenticatedRestRequest();
		IRestResource g2mGetResource 	= _restResourceFactory.create(GlobalGetMeetingsResource.class);
		String baseUri 					= COLServicesURL.getInstance().getGlobalMeetingURL();

		Map<String, String> params = new HashMap<String, String>();
		// The same resource as the list call, narrowed to one meeting by its id.
		params.put(GlobalGetMeetingsResource.Params.MeetingId.name(), meetingId);
		
		g2mGetResource.constructFrom(baseUri, params);
		
		restRequest.doRequest(g2mGetResource, new IRestResponseListener() {
			@Override
			public void handleResponse(HttpResponse response) {
				int httpResponse;
				MyMeetingsItem myMeetingItem = null;
				switch (response.responseCode) {
					case 200:
						try {
							// Unmarshall to JSON
							JSONObject respObject = new JSONObject(response.body);

							IMeetingInfo newMeeting = MeetingInfoHelper.convertJsonToMeetingInfo(respObject);

							AudioInfoDataAdapter responseAudioInfo = new AudioInfoDataAdapter();
							// The audio section is required here. If it is missing, getJSONObject
							// throws JSONException and the reply is reported as 2.
							responseAudioInfo.setAudioInfo(respObject.getJSONObject("audio"), false);
							IAudioInfo audioInfo = responseAudioInfo.getAudioInfo();
							myMeetingItem = new MyMeetingsItem(newMeeting, audioInfo);

							httpResponse = 1;
						}
						catch (JSONException e) {
							Log.error("MeetingService.getMeeting.processResponse: error creating JSON object from response body", e);
							httpResponse = 2;
						}
						catch (IOException e) {
							Log.error("MeetingService.getMeeting.processResponse: error parsing MeetingInfo and/or AudioInfo from response body", e);
							e.printStackTrace();
							httpResponse = 2;
						}
						break;
					case 404:
						httpResponse = 3;
						break;
					case 403:
						httpResponse = 0;
						break;
					
					default:
						httpResponse = 2;
						break;
					}
				
				// myMeetingItem is non-null only when a 200 body parsed fully.
				responseListener.processResponse(httpResponse, myMeetingItem);
			}
		});
	}

	@Override
	public void getAccountStatus(final IServiceResponseListener responseListener) {

		IRestResource accountGetStatusResource 	= _restResourceFactory.create(GetAccountStatusResource.class);
		String url = COLServicesURL.getInstance().getGlobalMeetingURL();
		
		// Null params, so the resource is built from the base URL alone.
		accountGetStatusResource.constructFrom(url, null);

		RestRequest accountRequest = _restRequestFactory.createAuthenticatedRestRequest();
		accountRequest.doRequest(accountGetStatusResource, new IRestResponseListener() {
			@Override
			public void handleResponse(HttpResponse response) {
				int httpResponseCode;
				JSONObject jsonResponse = null;
				switch (response.responseCode) {
					case 200:
						try {
							jsonResponse = new JSONObject(response.body);
							httpResponseCode = 1;
							// This break leaves the switch from inside the try, so a successful
							// parse never reaches the catch.
							break;
						}
						catch (JSONException e) {
							e.printStackTrace();
							httpResponseCode = 2;
						}
						break;
					case 403:
						httpResponseCode = 0;
						break;
					default:
						Log.error("Error getting account status: " + response.responseCode);
						httpResponseCode = 2;
				}
				// The payload is the parsed JSONObject on success, and null for every other
				// outcome.
				responseListener.processResponse(httpResponseCode, jsonResponse);
			}
		});
	}

	@Override
	public void getOrganizerSettings(final IServiceResponseListener responseListener) {
		
    	IRestResource getOrgSettingsResource = _restResourceFactory.create(GetOrganizerSettingsResource.class);
    	String organizerSettingsUrl = COLServicesURL.getInstance().getGlobalMeetingURL();
    	
    	getOrgSettingsResource.constructFrom(organizerSettingsUrl, null);
    	
    	RestRequest orgSettingsRequest = _restRequestFactory.createAuthenticatedRestRequest();
    	orgSettingsRequest.doRequest(getOrgSettingsResource, new IRestResponseListener()
			{
			@Override
			public void handleResponse(HttpResponse response)
				{
				int httpResponseCode;
				IOrganizerSettingsInfo organizerSettingsInfo = null;
				OrganizerSettingsInfoDataAdapter orgSettingsDataAdapter;
				JSONObject jsonResponse;
				
				switch (response.responseCode)
					{
					case 200:
						// Set before parsing. A JSONException overwrites it with 2.
						httpResponseCode = 1;
						try
							{
							jsonResponse = new JSONObject(response.body);
							orgSettingsDataAdapter = new OrganizerSettingsInfoDataAdapter();
							organizerSettingsInfo = orgSettingsDataAdapter.getOrganizerSettingsInfo(jsonResponse);
							
							// Both the success and failure paths break here, so a 200 never falls
							// through into the 403 case.
							break;
							}
						catch (JSONException e)
							{
							Log.error("Error getting organizer settings: " + response.responseCode);
							httpResponseCode = 2;
							break;
							}
					case 403:
						Log.error("Error getting organizer settings: " + response.responseCode);
						httpResponseCode = 0;
						break;
					default:
						Log.error("Error getting organizer settings: " + response.responseCode);
						httpResponseCode = 2;
					}
				
				// organizerSettingsInfo is non-null only when the 200 body parsed.
				responseListener.processResponse(httpResponseCode, organizerSettingsInfo);
				}
			});
	}
	
	/**
	 * Join a meeting
	 * @param session The meeting details
	 * @param responseListener Response listener
	 */
	@Override
	public void joinMeeting(IJoinMeetingFlowSession session, final IServiceResponseListener responseListener)
		{
		// Join using default global service
    	Map<String,String> params = new HashMap<String,String>();
    	// Only the meeting id is sent; no protocol versions are added for a join.
    	params.put(StartMeetingResource.Params.MeetingId.name(), session.getMeetingId());

    	IRestResource joinMeetingResource = new GlobalJoinMeetingResource();
		String baseUrl = COLServicesURL.getInstance().getGlobalMeetingURL();
    	joinMeetingResource.constructFrom(baseUrl, params);

    	// The user's own meetings are joined with an authenticated request, and any other meeting
    	// with a plain one. Both use the same listener mapping.
    	if (session.isMyMeeting())
    		_restRequestFactory.createAuthenticatedRestRequest().doRequest(joinMeetingResource, new GlobalJoinResponseListener(responseListener));
    	else
    		_restRequestFactory.createRestRequest().doRequest(joinMeetingResource, new GlobalJoinResponseListener(responseListener));
		}
	
	@Override
	public void endMeeting(String meetingId,
						   final IServiceResponseListener responseListener) {

		Map<String, String> params = new HashMap<String, String>();
		params.put(GlobalStopMeetingResource.Params.MeetingId.name(), meetingId);

		String globalEndMeetingURL = COLServicesURL.getInstance().getGlobalMeetingURL();
		IRestResource endMeeting 	= new GlobalStopMeetingResource();
		endMeeting.constructFrom(globalEndMeetingURL, params);

		RestRequest meetingEndRequest = _restRequestFactory.createAuthenticatedRestRequest();

		meetingEndRequest.doRequest(endMeeting, new IRestResponseListener() {

			@Override
			public void handleResponse(HttpResponse response) {
				// Starts at 1, so 200 and 202 need no assignment. Every other status overwrites
				// it.
				int httpResponse = 1;
				switch (response.responseCode) {
					case 200:
					case 202:
						// Success, no need to handle here
						break;
					case 404:
						httpResponse = 3;
						Log.error("Error ending a meeting, httpResponse: " + response.responseCode);
						break;
					// 401 and 403 both map to 0.
					case 401:
					case 403:
						httpResponse = 0;
						Log.error("Error ending a meeting - auth token invalid, httpResponse: " + response.responseCode);
						break;
					default:
						httpResponse = 2;
						Log.error("Error ending a meeting, httpResponse: " + response.responseCode);
						break;
				}

				// Send the response back to the listener.
				responseListener.processResponse(httpResponse, null);
			}
		});
	}

	@Override
	public void startMeeting(String meetingId,
							 final IServiceResponseListener responseListener) {

		Map<String, String> params = new HashMap<String, String>();
		params.put(StartMeetingResource.Params.MeetingId.name(), meetingId);

		String baseUri = COLServicesURL.getInstance().getGlobalMeetingURL();
		IRestResource startMeeting 	= new GlobalStartMeetingResource();
		RestRequest startMeetingReq = _restRequestFactory.createAuthenticatedRestRequest();

		// Both protocol versions are sent as decimal strings, for example 3 becomes "3".
		params.put(GlobalStartMeetingResource.Params.CPV.name(),new Integer(NativeEPBuildMapping.getInstance().getCommProtocolVersion()).toString());
		params.put(GlobalStartMeetingResource.Params.VPV.name(), new Integer(NativeEPBuildMapping.getInstance().getVideoProtocolVersion()).toString());

		startMeeting.constructFrom(baseUri,params);

		startMeetingReq.doRequest(startMeeting, new IRestResponseListener() {
			@Override
			public void handleResponse(HttpResponse response) {
				int httpResponse = 2;
				// This fresh SessionInfo is the payload on every path except the exception path
				// below. The parsed session info lives in MeetingModel instead.
				SessionInfo sessionInfo = new SessionInfo();
				JSONObject jsonResponse;
				try {
					jsonResponse = new JSONObject(response.body);
				} catch (Exception e) {
					jsonResponse = null;
					Log.error("Could not unmarshall json response");
				}
				switch (response.responseCode) {
					// A 200 reports 1 without touching MeetingModel. Only a 201 parses the body
					// into the model.
					case 200:
						httpResponse = 1;
						break;
					case 201:
						/*
						 * Meeting Start successful
						 */
						try {
							// A null jsonResponse from an unparseable body makes this throw. The
							// catch then reports 2 with the model's current session info and
							// returns early.
							httpResponse = configureDataAdapters(jsonResponse);
						} catch (Exception e) {
							Log.error("Could not unmarshall json response");
							httpResponse = 2;
							responseListener.processResponse(httpResponse, MeetingModel.getInstance().getSessionInfo());
							return;
						}
						break;
					// 303 maps to 5. The meeting is already running, so nothing is parsed.
					case 303:
						httpResponse = 5;
						Log.debug("Start meeting REST call made on a meeting already in progress.");
						break;
					case 404:
						httpResponse = 3;
						Log.error("Error starting a meeting, httpResponse: " + response.responseCode);
						break;
					// 401 falls through to the 403 and 405 handling, so all three give 0.
					case 401:
						/*
						 * The token is invalid.
						 */
					case 403:
					case 405:
						httpResponse = 0;
						Log.error("Error Starting a meeting - auth token invalid, httpResponse: " + response.responseCode);
						break;
					// 409 maps to 21, the same code the schedule path uses for a conflict.
					case 409:
						httpResponse = 21;
						Log.debug("Error starting a meeting - another session,(may be a webinar or a g2m) is in progress, httpResponse: " + response.responseCode);
						break;
					default:
						httpResponse = 2;
						Log.error("Error starting a meeting, httpResponse: " + response.responseCode);
						break;
				}
				responseListener.processResponse(httpResponse, sessionInfo);
			}
		});
	}

	@Override
	public void updateMeeting(String meetingId, String subject,
							  String startTime, String endTime, String audio, String privateMessage,
							  List<String> tollCountries, List<String> tollFreeCountries,
							  final IServiceResponseListener listener) {

		// Schedule, update and delete share one request path.
		scheduleUpdateOrDeleteMeeting(GlobalUpdateMeetingResource.class, meetingId, subject, startTime, endTime,
				audio, privateMessage, tollCountries, tollFreeCountries, null, null, listener);
	}

	@Override
	public void scheduleMeeting(String subject, String startTime, String endTime,
								String audio, String privateMessage,
								List<String> tollCountries, List<String> tollFreeCountries, final IServiceResponseListener listener) {
		// A null meeting id, because the service assigns one on creation.
		scheduleUpdateOrDeleteMeeting(GlobalScheduleMeetingResource.class, null, subject, startTime, endTime,
				audio, privateMessage, tollCountries, tollFreeCountries, null, null, listener);
	}

	@Override
	public void createImpromptuMeeting(String subject,
									   final IServiceResponseListener listener) {
		// A non-null cpv makes the builder choose "impromptu". The 201 reply is then parsed into
		// MeetingModel and the listener gets the model's session info.
		scheduleUpdateOrDeleteMeeting(GlobalScheduleMeetingResource.class, null, subject, null, null, null, null, null,
				null, new Integer(NativeEPBuildMapping.getInstance().getCommProtocolVersion()).toString(),
				new Integer(NativeEPBuildMapping.getInstance().getVideoProtocolVersion()).toString(), listener);
	}

	@Override
	public void deleteMeeting(String meetingId, final IServiceResponseListener listener) {
		// A delete only needs the meeting id; protocol versions (cpv, vpv)
		// are only sent for impromptu meetings.
		scheduleUpdateOrDeleteMeeting(GlobalDeleteMeetingResource.class, meetingId, null, null, null, null, null, null,
				null, null, null, listener);
	}

}
