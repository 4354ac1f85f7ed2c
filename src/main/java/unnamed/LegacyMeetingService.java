/*
 * Talks REST to the meeting back end to join, list, create, start and end meetings and to read
 * settings, through one lazily created shared instance. Each public method builds a resource and
 * sends it with RestClient or the legacy redirect handler. It then maps the HTTP status to a
 * numeric result for the caller's callback; codes include 1 for success, 0 for 401 or 403, 3 for
 * 404, 21 for 409 and 2 for other failures. Successful join and create replies are written into
 * MeetingInfoModelImpl by applySessionInfo or completeLegacyJoin. Whether the auth token is valid
 * selects the secure URL, alternate resources and ISO-8859-1 decoding.
 */
package unnamed;

import com.seltaren.android.gotomeeting.net.rest.meeting.audio.AudioInfoDataAdapter;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * LegacyMeetingService is used to make join, start, end and list meeting requests to either 
 * a legacy or a global meeting center.
 */
public class LegacyMeetingService implements UserApi {

    /**
     * Shared instance, created on the first getInstance call. The constructor is private, so
     * getInstance is the only way to obtain one.
     */
    private static UserApi instance = null; 
    
    private LegacyMeetingService(){}
    
    /**
     * Stores a parsed join or create reply in the shared model: the session record, a meeting id
     * taken from its timestamp, and conference, audio and video info when present.
     * SessionStateModel listeners are disabled before the record is replaced. It always returns 1;
     * any parse failure is thrown instead, and every caller turns it into 2.
     */
    private int applySessionInfo(JSONObject response) throws Exception {
      int result = 1;
      MeetingInfoModel model = MeetingInfoModelImpl.getInstance();
      
      SessionRecordParser meetingParser = new SessionRecordParser();
      meetingParser.parse(response);
      SessionRecord meeting = meetingParser.getRecord();
      SessionStateModel.getInstance().setListenersEnabled(false);
      model.setSessionRecord(meeting);
      
      model.setMeetingId(meeting.getTimestamp().toString());

      ConferenceInfoParser infoParser = new ConferenceInfoParser();

      if (response.has("screenSharing")) {
        infoParser.parse( response.getJSONObject("screenSharing"));
        ConferenceInfo info = infoParser.getInfo();
        // The screen-sharing limit becomes the record's retry count and decides its public flag.
        // These are the values JoinService.getJoinErrorCode reads. A limit the native version
        // can't handle leads there to 35; otherwise, barring upgrade or hidden cases, the limit
        // itself becomes the join code.
        int maxRetries = info.getLimit();
        meeting.setRetries(maxRetries);
        boolean isNonscreenSharingVersion = VersionChecker.getInstance().isNativeVersionCompatible(maxRetries);
        meeting.setPublic(isNonscreenSharingVersion);
        model.setConferenceInfo(info);
      }

      if (response.has("audio") ) {
        AudioInfoDataAdapter infoAdapter = new AudioInfoDataAdapter();
        infoAdapter.setAudioInfo(response.getJSONObject("audio"),false);
        AudioSettings audioInfo = infoAdapter.getAudioInfo();
        // The correlation key needs conference info in the model, so audio must be handled after
        // screenSharing. Without screenSharing in this reply, whatever conference info the model
        // already holds is used. The key is the session key, plus an underscore and the billing id
        // when one exists; for example, key abc with billing id 42 gives abc_42.
        if(model.getConferenceInfo() != null){
          ConferenceInfo ci = model.getConferenceInfo(); 
          String correlationKey = ci.getSessionKey();
          if(audioInfo.getItfBillingId() != null){
            correlationKey = correlationKey + "_" + audioInfo.getItfBillingId();
          }
          audioInfo.setSessionCorrelationKey(correlationKey);
        }
        model.setAudioSettings(audioInfo);
      }
      
      if (response.has("video") ) {
        VideoResponseParser videoInfo = new VideoResponseParser();
        videoInfo.parse(response.getJSONObject("video"));
        model.setVideoInfo(videoInfo.getInfo());
      }
      return result;
    }
    
    public static synchronized UserApi getInstance(){
      if (instance == null){
        instance = new LegacyMeetingService();
      }
      return instance;
    }
    
    /**
     * Legacy join parameters: the meeting id and phone number, keyed by GetInfoParam names.
     */
    private Map<String, String> buildJoinParams(MeetingStatus meeting) {
      Map<String,String>  params = new HashMap<String,String>();
      params.put(GetInfoResource.GetInfoParam.MeetingID.name(),meeting.getMeetingId());
      params.put(GetInfoResource.GetInfoParam.PhoneInfo.name(),meeting.getPhoneNumber());
      return params;
    }
    
    /**
     * Fetches meetings page by page into the shared meetings list and calls back once with that
     * list, after the last page or the first failure. A valid token uses GetMeetingsResource,
     * ISO-8859-1 decoding and a paged JSON object. Otherwise MeetingsResource returns a plain
     * array with no paging. params is mutated to carry the next offset between pages, and token
     * must not be null.
     */
    private void fetchMeetings(final AuthTokenInfo token, final Map<String,String> params, final String url, 
        final List<SessionRecord> meetings, final ResponseCallback callback) {
      
      RestClient client = new RestClient();
      RestRequest req = null;
      if(token.isValid() ){
        req = new GetMeetingsResource();
        client.setEncoding("ISO-8859-1");
      } else {
        req = new MeetingsResource(); 
      }
      req.prepare(url, params);
      
      client.sendWithAuth(token,req, new ResponseListener() {
        @Override
        public void onResponse(HttpResponse response) {
          int resultCode = 2;
            switch (response.statusCode) {
              case HttpURLConnection.HTTP_OK:
                resultCode = 1;
                try {
                  if(token.isValid() ){
                    JSONObject json = new JSONObject(response.body);
                    JSONObject meetingsObject = json.getJSONObject("meetings");
                    Integer offset = null;
                    if(meetingsObject.has("offset")){
                      // An offset of empty text or the literal null counts as having no next page.
                      String offsetStr = meetingsObject.getString("offset");
                      if(  ! offsetStr.equals("") &&  ! offsetStr.equals("null")){
                        offset = meetingsObject.getInt("offset");
                      }
                    }
                    JSONArray marray = meetingsObject.getJSONArray("meetings");
                    // Paging continues only when this page had records and gave an offset. With
                    // offset 25 and a non-empty page, the next request sends Offset=25 and this
                    // call returns without calling back. An empty page ends paging even if an
                    // offset is given.
                    if(marray.length() > 0){
                      for (int i=0; i< marray.length(); ++i){
                        SessionRecordParser parser = new SessionRecordParser();
                        JSONObject record = marray.getJSONObject(i);
                        parser.parse( record);
                        meetings.add(parser.getRecord());
                      }
                      if(offset != null){
                        params.put(GetMeetingsResource.GetMeetingsParam.Offset.name(), Integer.toString(offset));  
                        fetchMeetings(token,params,url, meetings, callback);
                        return;
                      }
                    }
                  } else {
                    JSONArray meetingsArray = new JSONArray(response.body);
                    
                    for(int i=0 ;i< meetingsArray.length();++i){
                      SessionRecordParser parser = new SessionRecordParser();
                      JSONObject mobj = meetingsArray.getJSONObject(i);
                      parser.parse( meetingsArray.getJSONObject(i));
                      SessionRecord record = parser.getRecord();
                      // A screenSharing block carries a delegation token, which is attached to the
                      // record as an invalid Delegation-type token.
                      if( mobj.has("screenSharing") ) {
                        JSONObject scrobj = mobj.getJSONObject("screenSharing");
                        AuthToken authTokenInfo = new AuthToken();
                        authTokenInfo.setValid(false);
                        authTokenInfo.setType("Delegation");
                        authTokenInfo.setToken(scrobj.getString("delegationToken" ));
                        record.setAuthToken(authTokenInfo);
                      }
                      // Locked records are kept only when they are also enabled; unlocked records
                      // are always kept.
                      if (!record.isLocked() || (record.isLocked() && record.isEnabled())) {
                        meetings.add(record);
                      }
                    }
                  }
                } catch (Exception e){
                    Log2.error("Error making getMeetings request: ", e);
                    // A parse failure reports 2, yet the callback still receives the records
                    // gathered so far, including those from earlier pages.
                    resultCode = 2;
                }
                break;
              case HttpURLConnection.HTTP_BAD_REQUEST:
                resultCode = 2;
                Log2.error("Error making getMeetings request, httpResponse: " + response.statusCode); 
                break;
              case HttpURLConnection.HTTP_FORBIDDEN:
                // Both 403 and 401 report 0, but only 403 is logged.
                resultCode = 0;
                Log2.error("Error making getMeetings request, httpResponse: " + response.statusCode); 
                break;
              case HttpURLConnection.HTTP_UNAUTHORIZED:
                resultCode = 0;
                break;
              case HttpURLConnection.HTTP_BAD_METHOD:
                resultCode = 2;
                Log2.error("Error making getMeetings request, httpResponse: " + response.statusCode); 
                break;
              case HttpURLConnection.HTTP_INTERNAL_ERROR:
                Log2.error("Error making getMeetings request, httpResponse: " + response.statusCode); 
              // A 500 reaches this case after logging, so it also reports 2.
              default:
                resultCode = 2;
                break;
            }
            callback.onResult(resultCode, meetings);
        }
      });
    }
    
    /**
     * Parses a legacy join reply with the given parser and stores the record, audio and conference
     * info in the shared model. The meeting id is taken from the record's timestamp only when one
     * exists. Reports 1 with no data on success and 2 on any exception.
     */
    private void completeLegacyJoin(MeetingDataParser parser, Object responseObj,
        ResponseCallback callback)
    {
      try 
      {
        Log2.debug("MeetingService: Got all required info to join meeting, done here.");
        parser.parse(responseObj);
        MeetingInfoModel infoModel = MeetingInfoModelImpl.getInstance();
        infoModel.setSessionRecord(parser.getMeetingInfo());
        infoModel.setAudioSettings(parser.getAudioInfo());
        infoModel.setConferenceInfo(parser.getSessionInfo());

        if (infoModel.getSessionRecord().getTimestamp() != null) {
          infoModel.setMeetingId(infoModel.getSessionRecord().getTimestamp().toString());
        }

        callback.onResult(1, null);
      } catch (Exception e) {
        Log2.error("Could not complete request to legacy JSON API", e);
        callback.onResult(2, null);
      }
    }
    
    @Override
    public void sendRequest( MeetingStatus meetingStatusIn, final ResponseCallback callback){
      sendRequest((AuthTokenInfo) null, meetingStatusIn, callback);
    }
    
    @Override
    public void sendRequest(final AuthTokenInfo authToken, MeetingStatus meeting, final ResponseCallback callback){
      UrlConfig urlConfig = UrlConfig.getInstance();
      Map<String,String> requestParams = buildJoinParams(meeting);

      // Legacy meetings send GetInfoResource to the secure base URL via the redirect handler,
      // authenticating only when a token is given. Other meetings request GetMeetingResource by
      // meeting id from the plain base URL, so the phone number from buildJoinParams is not sent
      // on that path.
      if( meeting.getServiceType().isLegacy() ){
        Log2.debug("MeetingService: Starting Meeting join on legacy...");

        GetInfoResource request = new GetInfoResource();
        request.prepare(urlConfig.getSecureBaseUrl(), requestParams);
        LegacyJsonRedirectHandler httpSender = new LegacyJsonRedirectHandler();
        
        LegacyJoinHandler callbackWrapper = new LegacyJoinHandler(callback); 
        if( authToken == null ){
          httpSender.send(request, callbackWrapper);
        } else {
          httpSender.sendWithAuth(authToken, request, callbackWrapper);
        }
      }else{
          Map<String,String> params = new HashMap<String,String>();
          params.put(StartMeetingResource.StartMeetingParam.MeetingId.name(), meeting.getMeetingId());
          RestRequest request = new GetMeetingResource();
          request.prepare(UrlConfig.getInstance().getBaseUrl(), params);
        
          RestClient httpSender = new RestClient();
          // The token is sent only when the meeting requires auth. Otherwise the request goes out
          // with no token, even if one was supplied.
          if( meeting.isAuthRequired() ){
            httpSender.sendWithAuth(authToken, request, new JoinResponseHandler(callback));
          } else {
            httpSender.sendWithAuth(null, request, new JoinResponseHandler(callback));
          }
      }
    }
    
    /**
     * Maps a non-legacy join reply: 200 stores the session via applySessionInfo, 404 gives 3
     * (which JoinService reports as 8), 403 gives 0, and anything else gives 2. No data is passed
     * back; the result lives in the shared model.
     */
    class JoinResponseHandler implements ResponseListener {
      private ResponseCallback callback;
      public JoinResponseHandler(ResponseCallback callback){
        this.callback = callback;
      }
      @Override
      public void onResponse(HttpResponse response) {
        int resultCode = 2;
        ConferenceInfo conferenceInfo = new ConferenceInfoImpl();
        JSONObject responseObj = null;
        // A body that isn't JSON is only logged here. On a 200, applySessionInfo then fails on the
        // null object and 2 is reported.
        try {
        responseObj = new JSONObject(response.body);
        } catch (Exception e) {
          Log2.error("Could not unmarshall json response");
        }
        switch (response.statusCode) {
          case HttpURLConnection.HTTP_OK:
            resultCode = 1;
            try {
              applySessionInfo(responseObj);
            } catch (Exception e) {
              resultCode = 2;
              Log2.error("Could not unmarshall json response");
            }
            break;
          case HttpURLConnection.HTTP_NOT_FOUND:
            resultCode = 3;
            Log2.error("Error joining a meeting, httpResponse: " + response.statusCode); 
            break;
          case HttpURLConnection.HTTP_FORBIDDEN:
            resultCode = 0;
            Log2.error("Error joining a meeting, httpResponse: " + response.statusCode); 
            break;
          default:
            resultCode = 2;
            Log2.error("Error joining a meeting, httpResponse: " + response.statusCode); 
            break;
        }
        callback.onResult(resultCode, null);
      }
    }
    
    /**
     * Maps a legacy join reply. Both 200 and 404 bodies are parsed as join data, so a 404 can
     * still end in 1. A 302 is logged and reports 2, as does any other status.
     */
    class LegacyJoinHandler implements ResponseListener {
      private ResponseCallback callback;
      public LegacyJoinHandler(ResponseCallback callback){
        this.callback = callback;
      }
      @Override
      public void onResponse(HttpResponse response) {
        switch (response.statusCode) {
        case HttpURLConnection.HTTP_OK:
          try {
            // completeLegacyJoin handles its own failures; this catch covers parseJson throwing
            // before it runs.
            completeLegacyJoin(new JsonMeetingDataParser(), 
              LegacyJsonRedirectHandler.parseJson(response.body), callback);
          } catch (Exception e) {
            Log2.error("Could not complete request to legacy JSON API", e);
            callback.onResult(2, null);
          }
          break;
        case HttpURLConnection.HTTP_MOVED_TEMP:
          Log2.error("Meeting is on global, but we are talking to legacy: " + response.body);
          callback.onResult(2, null);
          break;
        case HttpURLConnection.HTTP_NOT_FOUND:
          try {
            completeLegacyJoin(new JsonMeetingDataParser(), 
              LegacyJsonRedirectHandler.parseJson(response.body), callback);
          } catch (Exception e) {
            Log2.error("Could not complete request to legacy JSON API", e);
            callback.onResult(2, null); 
          }
          break;
        default:
          callback.onResult(2, null);
          break;
        }
      }
    }
    
    /**
     * Starts the paged meeting fetch at offset zero with a fresh list. A valid token selects the
     * secure base URL, and authToken must not be null.
     */
    @Override
    public void validateUser(AuthTokenInfo authToken, ResponseCallback callback) {

      String url =  authToken.isValid() ? UrlConfig.getInstance().getSecureBaseUrl() : UrlConfig.getInstance().getBaseUrl();
        
      /*
       * The first request starts at offset zero; further pages are requested while the
       * response carries an offset.
       */
      Map<String, String> params = new HashMap<String,String>();
      params.put(GetMeetingsResource.GetMeetingsParam.Offset.name(), Integer.toString(0));
      
      fetchMeetings(authToken, params, url, new ArrayList<SessionRecord>(),callback );
  }

  /**
   * Creates a meeting with CreateImpromptuMeetingResource, sending the client's CPV and VPV and
   * arg1 as the subject. authToken must not be null, since its validity selects the decoding and
   * how a 201 is handled.
   */
  @Override
  public void updateUser(final AuthTokenInfo authToken, String arg1, final ResponseCallback callback) {
    
      UrlConfig urlConfig = UrlConfig.getInstance();
      final RestRequest request = new CreateImpromptuMeetingResource();
      
      Map<String,String> params = new HashMap<String,String>();
      params.put(CreateImpromptuMeetingResource.ImpromptuParam.CPV.name(), (new Integer(ClientVersion.getInstance().getCpv())).toString());
      params.put(CreateImpromptuMeetingResource.ImpromptuParam.VPV.name(), (new Integer(ClientVersion.getInstance().getVpv())).toString());
      params.put(CreateImpromptuMeetingResource.ImpromptuParam.SUBJECT.name(), arg1);

      request.prepare(urlConfig.getBaseUrl(), params);
      RestClient httpSender = new RestClient();
      
      if( authToken.isValid() ){
        httpSender.setEncoding("ISO-8859-1");
      } 
      
      httpSender.sendWithAuth(authToken, request, new ResponseListener() {
        @Override
        public void onResponse(final HttpResponse response)  {
          ConferenceInfo conferenceInfo = new ConferenceInfoImpl();
          int resultCode = 2;
          JSONObject responseObj = null;
          try {
            responseObj = new JSONObject(response.body);
          } catch (Exception e) {
            Log2.error("Could not unmarshall json response");
          }
          switch (response.statusCode) {
            
            case HttpURLConnection.HTTP_CREATED:
              resultCode = 1;
              
              // Only without a valid token is the 201 body stored through applySessionInfo, and
              // the caller then gets the model's conference info. With a valid token, the final
              // callback passes an empty ConferenceInfoImpl instead.
              if( ! authToken.isValid() ){
                try{
                  applySessionInfo(responseObj);
                } catch( Exception e ){
                  Log2.error("Could not unmarshall json response");
                  resultCode = 2;
                }
                callback.onResult(resultCode, MeetingInfoModelImpl.getInstance().getConferenceInfo());
                return;
              }
              break;
            case HttpURLConnection.HTTP_UNAUTHORIZED:
              resultCode = 0;
              Log2.error("Error Starting a meeting - auth token invalid, httpResponse: " + response.statusCode); 
              break;
            case HttpURLConnection.HTTP_CONFLICT:
              // A 409 reports 21 and is logged at debug level rather than as an error.
              resultCode = 21;
              Log2.debug("Error starting a meeting - another session,(may be a webinar or a g2m) is in progress, httpResponse: " + response.statusCode);
              break;
            default:
              resultCode = 2;
              Log2.error("Error starting a meeting, httpResponse: " + response.statusCode); 
              break;
          }
          callback.onResult(resultCode, conferenceInfo);
        }
      });
  }

  /**
   * Starts a meeting by id, given as arg1. A valid token uses StartMeetingResource on the secure
   * URL with ISO-8859-1 decoding. Otherwise CreateSessionResource is sent to the base URL with the
   * client's CPV and VPV. A null token throws IllegalArgumentException before any request is made.
   */
  @Override
  public void changeUserField(final AuthTokenInfo authToken, String arg1, final ResponseCallback callback) {
    
      if( authToken == null){
        throw new IllegalArgumentException("Argument authToken was null.");
      }
      
      Map<String,String> params = new HashMap<String,String>();
      params.put(StartMeetingResource.StartMeetingParam.MeetingId.name(), arg1);
      UrlConfig urlConfig = UrlConfig.getInstance();
      RestRequest request = null;
      RestClient httpSender = new RestClient();
      String url = "";
      
      if( authToken.isValid() ){
        url = urlConfig.getSecureBaseUrl();
        request = new StartMeetingResource();
        httpSender.setEncoding("ISO-8859-1");
      } else {
        url = urlConfig.getBaseUrl();
        request = new CreateSessionResource();
        params.put(CreateSessionResource.StartSessionParam.CPV.name(),
            (new Integer(ClientVersion.getInstance().getCpv())).toString());
        params.put(CreateSessionResource.StartSessionParam.VPV.name(),
            (new Integer(ClientVersion.getInstance().getVpv())).toString());
      }
      request.prepare(url, params);
      
      httpSender.sendWithAuth(authToken, request, new ResponseListener() {
        @Override
        public void onResponse(final HttpResponse response)  {
          int resultCode = 1;
          ConferenceInfo conferenceInfo = new ConferenceInfoImpl();
          JSONObject responseObj = null;
          try {
            responseObj = new JSONObject(response.body);
            // With a valid token, the reply's session object is used: isLegacy is set to true, the
            // native endpoint version is saved to ClientVersion, and conference info is parsed
            // from it. Any failure here is only logged, leaving an empty ConferenceInfoImpl while
            // the status still decides the code.
            if( authToken.isValid() ){
              responseObj = responseObj.getJSONObject("session");
              responseObj.put("isLegacy", authToken.isValid());
              ClientVersion.getInstance().setNativeVersion(responseObj.getInt("nativeEPVersion"));
              
              ConferenceInfoParser infoParser = new ConferenceInfoParser();
              infoParser.parse( responseObj );
              conferenceInfo = infoParser.getInfo();
            }
          } catch (Exception e) {
            Log2.error("Could not unmarshall json response");            
          }
          switch (response.statusCode) {
            case HttpURLConnection.HTTP_OK:
              resultCode = 1;
              break;
            case HttpURLConnection.HTTP_CREATED:
              resultCode = 1;
              
              // As in updateUser, a 201 without a valid token stores the full reply via
              // applySessionInfo and returns the model's conference info.
              if( ! authToken.isValid() ){
                try{
                  applySessionInfo(responseObj);
                } catch( Exception e ){
                  Log2.error("Could not unmarshall json response");
                  resultCode = 2;
                }
                callback.onResult(resultCode, MeetingInfoModelImpl.getInstance().getConferenceInfo());
                return;
              }
              break;
            case HttpURLConnection.HTTP_UNAUTHORIZED:
              resultCode = 0;
              Log2.error("Error Starting a meeting - auth token invalid, httpResponse: " + response.statusCode); 
              break;
            case HttpURLConnection.HTTP_CONFLICT:
              resultCode = 21;
              Log2.debug("Error starting a meeting - another session,(may be a webinar or a g2m) is in progress, httpResponse: " + response.statusCode);
              break;
            case HttpURLConnection.HTTP_NOT_FOUND:
              resultCode = 3;
              Log2.error("Error starting a meeting, httpResponse: " + response.statusCode); 
              break;
            // A 303 reports 5; it is logged as a start made on a meeting already in progress.
            case HttpURLConnection.HTTP_SEE_OTHER:
              resultCode = 5;
              Log2.debug("Start meeting REST call made on a meeting already in progress.");
              break;
            default:
              resultCode = 2;
              Log2.error("Error starting a meeting, httpResponse: " + response.statusCode); 
              break;
          }
          callback.onResult(resultCode, conferenceInfo);
        }
      });   
  }

  /**
   * Ends a session by id, given as arg1. A valid token uses DeleteGlobalSessionResource on the
   * secure URL; otherwise DeleteSessionResource goes to the base URL, and both use the
   * DeleteGlobalParam MeetingId key. 200 and 202 give 1, 401 gives 0, 404 gives 3 and others give
   * 2. A null token throws before any request.
   */
  @Override
  public void deleteUserField(AuthTokenInfo authToken, String arg1, final ResponseCallback callback) {
    
    if( authToken == null ){
      throw new IllegalArgumentException("Argument authToken was null.");
    }
      Map<String,String> urlParams = new HashMap<String,String>();
      urlParams.put(DeleteGlobalSessionResource.DeleteGlobalParam.MeetingId.name(),arg1);
      UrlConfig urlConfig = UrlConfig.getInstance();
      RestRequest req = null;
      
      String url = "";
      if( authToken.isValid() ){
        url = urlConfig.getSecureBaseUrl();
        req = new DeleteGlobalSessionResource();
      } else{
        url = urlConfig.getBaseUrl();
        req = new DeleteSessionResource();
      }
      req.prepare(url, urlParams);

      RestClient httpSender = new RestClient();
      httpSender.sendWithAuth(authToken,req, new ResponseListener() {
        @Override
        public void onResponse(final HttpResponse response)  {
          int resultCode = 1;
          switch (response.statusCode) {
            case HttpURLConnection.HTTP_OK:
            case HttpURLConnection.HTTP_ACCEPTED:
              resultCode = 1;
              break;
            case HttpURLConnection.HTTP_UNAUTHORIZED:
              resultCode = 0;
              Log2.error("Error ending a meeting - auth token invalid, httpResponse: " + response.statusCode); 
              break;
            case HttpURLConnection.HTTP_NOT_FOUND:
              resultCode = 3;
              Log2.error("Error ending a meeting, httpResponse: " + response.statusCode); 
              break;
            default:
              resultCode = 2;
              Log2.error("Error ending a meeting, httpResponse: " + response.statusCode); 
              break;
          }
          callback.onResult(resultCode, null);
        }
        
      });
  }

  /**
   * Fetches settings from the base URL with no parameters. On a 200 it passes the nativeEPVersion
   * string as data with 1; a bad body or any other status reports 2 with null.
   */
  @Override
  public void logoutUser(AuthTokenInfo authToken, final ResponseCallback callback) {
    
      SettingsRequest req = new SettingsRequest();
      UrlConfig urlConfig = UrlConfig.getInstance();
      req.prepare(urlConfig.getBaseUrl(), null);
      
      RestClient httpSender = new RestClient();
      httpSender.sendWithAuth(authToken,req, new ResponseListener() {
        @Override
        public void onResponse(final HttpResponse response)  {
          switch (response.statusCode) {
            case HttpURLConnection.HTTP_OK:
              try{
                JSONObject responseObj = new JSONObject(response.body);
                callback.onResult(1,responseObj.getString("nativeEPVersion"));
              }catch( Exception e ){
                Log2.error("Error getting organizer settings " + response.statusCode); 
                callback.onResult(2,null);
              }
              return;
            default:
              Log2.error("Error getting organizer settings " + response.statusCode); 
              callback.onResult(2,null);
              return;
          }
        }
      });
    
  }
}
