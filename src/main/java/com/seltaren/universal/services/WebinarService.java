/*
 * Issues webinar REST calls to the global webinar URL and the legacy broker URL, and turns each
 * HTTP status into an IServiceResponseListener result code plus an optional payload. Each request
 * follows the same steps: fill a parameter map, build a resource from a base URL, send it with
 * RestRequest or LegacyJSONRequest, and map the status in an anonymous callback. The join path
 * goes through GlobalJoinWebinarFlowController. Its JoinWebinarSession is then unpacked into the
 * shared MeetingModel and ParticipantDB singletons. Callers should read those singletons only
 * after their listener has received OK. All results arrive through the listener passed in, not
 * through return values.
 */
package com.seltaren.universal.services;

import android.text.TextUtils;

import com.seltaren.universal.helpers.ParticipantDB;
import com.seltaren.universal.helpers.VersionCheck;
import com.seltaren.universal.helpers.join.IJoinMeetingFlowSession;
import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.models.IMeetingModel;
import com.seltaren.universal.models.MeetingModel;
import com.seltaren.universal.networking.COLServicesURL;
import com.seltaren.universal.networking.rest.IAudioInfo;
import com.seltaren.universal.networking.rest.IMeetingInfo;
import com.seltaren.universal.networking.rest.IRegistrantDetails;
import com.seltaren.universal.networking.rest.IRestResponseListener;
import com.seltaren.universal.networking.rest.ISessionInfo;
import com.seltaren.universal.networking.rest.RestRequest;
import com.seltaren.universal.networking.rest.meeting.ISessionDataAdapter;
import com.seltaren.universal.networking.rest.meeting.LegacyJSONRequest;
import com.seltaren.universal.networking.rest.meeting.LegacyResourceSessionDataAdapter;
import com.seltaren.universal.networking.rest.meeting.LegacySessionInfoResource;
import com.seltaren.universal.networking.rest.meeting.audio.AudioInfoDataAdapter;
import com.seltaren.universal.networking.rest.session.SessionInfoDataAdapter;
import com.seltaren.universal.networking.rest.session.WebinarSessionInfoResource;
import com.seltaren.universal.networking.rest.webinar.EmailRegisteredResource;
import com.seltaren.universal.networking.rest.webinar.RegisterAttendeeForWebinarResource;
import com.seltaren.universal.networking.rest.webinar.RegisterMachineIdResource;
import com.seltaren.universal.networking.rest.webinar.RegistrantDetailsDataAdapter;
import com.seltaren.universal.networking.rest.webinar.RegistrantDetailsResource;
import com.seltaren.universal.networking.rest.webinar.WebinarAudioInfoResource;
import com.seltaren.universal.networking.rest.webinar.WebinarInfo;
import com.seltaren.universal.networking.rest.webinar.WebinarInfoHelper;
import com.seltaren.universal.networking.rest.webinar.WebinarInfoResource;
import com.seltaren.universal.networking.transport.HttpResponse;
import com.seltaren.universal.services.util.GlobalJoinWebinarFlowController;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The only instance field is the static singleton, so every call depends only on its arguments and
 * on the shared models it writes.
 */
public class WebinarService implements IWebinarService
{
    /**
     * Created lazily by getWebinarService; reads and writes happen only inside that synchronized
     * method.
     */
    private static IWebinarService _webinarService;

    /**
     * Private, so getWebinarService is the only way to obtain an instance.
     */
    private WebinarService()
    {
    }

    /**
     * Hands the join to a new GlobalJoinWebinarFlowController and interprets its callback. A null
     * session is reported as an error. OK, SESSION_DOES_NOT_EXIST or a session with join errors
     * fills the shared models and is reported as OK. Any other status is passed through as
     * received.
     */
    private void doGlobalJoinRequest(IJoinMeetingFlowSession session,
            final IServiceResponseListener clientResponseListener)
    {
        Log.debug("WebinarService: Starting Webinar join on global...");

        GlobalJoinWebinarFlowController joinWebinarFlowController = new GlobalJoinWebinarFlowController();
        joinWebinarFlowController.joinGlobalWebinar(session, new IServiceResponseListener()
        {
            @Override
            public void processResponse(int statusCode, Object info)
            {
                // The controller's info must be a JoinWebinarSession or null; any other type makes
                // this cast throw ClassCastException inside the callback.
                GlobalJoinWebinarFlowController.JoinWebinarSession joinWebinarSession =
                        (GlobalJoinWebinarFlowController.JoinWebinarSession) info;

                /*
                 * Edge cases in which we did not get JoinWebinarSession
                 * data and cannot populate observers with any actual information.
                 */
                if (joinWebinarSession == null)
                {
                    // Both not-exist codes collapse to MEETING_DOES_NOT_EXIST, so a
                    // WEBINAR_DOES_NOT_EXIST from the controller reaches the client as
                    // MEETING_DOES_NOT_EXIST. Every other status with no session, including OK,
                    // becomes UNRECOVERABLE_ERROR.
                    switch (statusCode)
                    {
                    case IServiceResponseListener.MEETING_DOES_NOT_EXIST:
                    case IServiceResponseListener.WEBINAR_DOES_NOT_EXIST:
                        clientResponseListener.processResponse(IServiceResponseListener.MEETING_DOES_NOT_EXIST, null);
                        break;
                    default:
                        clientResponseListener.processResponse(IServiceResponseListener.UNRECOVERABLE_ERROR, null);
                        break;
                    }
                }
                /*
                 * Status 1 or 4, or the session was joined with join errors:
                 * update the meeting model and notify the client.
                 */
                else if (statusCode == IServiceResponseListener.OK || statusCode == IServiceResponseListener.SESSION_DOES_NOT_EXIST || joinWebinarSession.hasJoinErrors())
                {
                    // These three values are held in locals because meetingInfo may be swapped for
                    // a fresh WebinarInfo below before it is stored in the model.
                    IMeetingInfo meetingInfo = joinWebinarSession.getMeetingInfo();
                    IAudioInfo audioInfo = joinWebinarSession.getAudioInfo();
                    ISessionInfo sessionInfo = joinWebinarSession.getSessionInfo();

                    // Runs before the MeetingModel update below, so the registrant's name, email
                    // and meeting id are in place by the time OK is reported; nothing is written
                    // when the session has no registrant details.
                    doRegistrantDetails(joinWebinarSession);

                    /*
                     * If Join errors occurred, put the appropriate join errors
                     * into the Meeting Info.
                     */
                    if (joinWebinarSession.hasJoinErrors())
                    {
                        if (meetingInfo == null)
                        {
                            // When the join produced errors but no meeting info, a blank
                            // WebinarInfo is created so setJoinErrors has an object to record the
                            // status and missing parameters on.
                            meetingInfo = new WebinarInfo();
                        }
                        setJoinErrors(joinWebinarSession, meetingInfo);
                    }

                    /*
                     * Start setting other parameters and update MeetingModel
                     */
                    if (sessionInfo != null)
                    {
                        // The native endpoint version from the session info becomes the meeting
                        // build number and is checked through VersionCheck, so the compatibility
                        // flag always matches the stored build.
                        int nativeVersion = sessionInfo.getNativeEPVersion();
                        meetingInfo.setBuild(nativeVersion);
                        meetingInfo.setBuildCompatible(VersionCheck.getInstance().isNativeVersionCompatible(
                                nativeVersion));

                        // Create the session correlation key from the session id
                        // and, if present, the billing id.
                        String correlationKey = sessionInfo.getSessionId();

                        // Example: session id "abc" with billing id "77" gives the key "abc_77"; a
                        // null billing id leaves the key as just "abc".
                        String billingId = audioInfo.getItfBillingId();
                        if (billingId != null)
                        {
                            correlationKey += "_" + billingId;
                        }

                        // The correlation key is set only when session info exists; otherwise the
                        // audio info is stored as received.
                        audioInfo.setSessionCorrelationKey(correlationKey);
                    }

                    // Update the MeetingModel with a new meeting info, audio
                    // info, and session info instances
                    IMeetingModel meetingModel = MeetingModel.getInstance();
                    // The three infos and the webinar key are written before the listener is
                    // called, so client code reacting to OK can read them from MeetingModel.
                    meetingModel.setMeetingInfo(meetingInfo);
                    meetingModel.setAudioInfo(audioInfo);
                    meetingModel.setSessionInfo(sessionInfo);
                    meetingModel.setWebinarKey(joinWebinarSession.getWebinarKey());
                    // OK is also sent for SESSION_DOES_NOT_EXIST and for joins with errors. To
                    // tell these cases apart, the client must inspect the meeting info's status,
                    // join errors and missing-parameter list in MeetingModel.
                    clientResponseListener.processResponse(IServiceResponseListener.OK, null);
                }
                else
                {
                    // At this point, we have not joined properly.
                    Log.error("WebinarService: Could not join global webinar, reason: " + statusCode);
                    // Unlike the null-session branch, the controller's status and info are
                    // forwarded unchanged, so the client sees the exact failure code.
                    clientResponseListener.processResponse(statusCode, info);
                }
            }
        });
    }

    /**
     * Joins through the legacy broker. It builds the request from the session's parameters, parses
     * the JSON body on 200 and loads it into MeetingModel through a
     * LegacyResourceSessionDataAdapter. Every other outcome is reported as UNRECOVERABLE_ERROR.
     */
    private void doLegacyJoinRequest(IJoinMeetingFlowSession joinMeetingFlowSession,
            final IServiceResponseListener responseListener)
    {
        Log.debug("WebinarService: Starting Webinar join on legacy...");

        LegacySessionInfoResource resource = new LegacySessionInfoResource();
        COLServicesURL urlProvider = COLServicesURL.getInstance();
        // The broker URL comes from the COLServicesURL singleton; the query values come from
        // getRequestParams, which leaves out empty optional fields.
        resource.constructFrom(urlProvider.getLegacyBrokerURL(), getRequestParams(joinMeetingFlowSession));

        final LegacyJSONRequest request = new LegacyJSONRequest();
        request.doRequest(resource, new IRestResponseListener()
        {
            @Override
            public void handleResponse(HttpResponse response)
            {
                // Only 200 is parsed; 302 gets its own log line, which records the response body,
                // before being treated like any other failure.
                switch (response.responseCode)
                {
                case 200:
                    try
                    {
                        // Only failures from getJSON reach the catch below;
                        // handleJoinWebinarResponse catches its own exceptions and reports them
                        // to the listener as 2.
                        handleJoinWebinarResponse(new LegacyResourceSessionDataAdapter(),
                                LegacyJSONRequest.getJSON(response.body), responseListener);
                    }
                    catch (Exception ex)
                    {
                        // Reached only when LegacyJSONRequest.getJSON throws; the client then
                        // receives UNRECOVERABLE_ERROR with no payload.
                        Log.error("WebinarService: Could not complete request to legacy JSON API", ex);
                        responseListener.processResponse(IServiceResponseListener.UNRECOVERABLE_ERROR, null);
                    }
                    break;

                case 302:
                    Log.error("WebinarService: Webinar is on global, but we are talking to legacy: " + response.body);
                    responseListener.processResponse(IServiceResponseListener.UNRECOVERABLE_ERROR, null);
                    break;

                default:
                    responseListener.processResponse(IServiceResponseListener.UNRECOVERABLE_ERROR, null);
                    break;
                }
            }
        });
    }

    /**
     * Copies the registrant's identity into ParticipantDB and MeetingModel. The display name is
     * first name, one space, last name, so "Ann" and "Lee" give "Ann Lee". Nothing is written when
     * the session has no registrant details.
     */
    private void doRegistrantDetails(GlobalJoinWebinarFlowController.JoinWebinarSession joinWebinarSession)
    {
        IRegistrantDetails details = joinWebinarSession.getRegistrantDetails();
        if (details != null)
        {
            // set name and email
            String name = details.getFirstName() + " " + details.getLastName();
            String email = details.getEmail();
            // The same name and email go to both ParticipantDB and MeetingModel, so the two stores
            // agree after a join.
            ParticipantDB participantDB = ParticipantDB.getParticipantDB();
            participantDB.setMyName(name);
            participantDB.setMyEmail(email);

            IMeetingModel meetingModel = MeetingModel.getInstance();
            meetingModel.setMeetingId(joinWebinarSession.getMeetingId());
            meetingModel.setUserName(name);
            meetingModel.setUserEmail(email);
        }
    }

    /**
     * Shared by the by-email and by-user-id lookups; each caller passes null for the identifier it
     * does not use. On 200 the listener receives the parsed IRegistrantDetails; on other statuses
     * it receives null.
     */
    private void getRegistrantDetails(String webinarKey, String attendeeId, String attendeeEmail,
            final IServiceResponseListener responseListener)
    {
        RegistrantDetailsResource resource = new RegistrantDetailsResource();
        RestRequest request = new RestRequest();
        Map<String, String> params = new HashMap<String, String>();
        params.put(RegistrantDetailsResource.Params.WebinarKey.toString(), webinarKey);
        params.put(RegistrantDetailsResource.Params.Email.toString(), attendeeEmail);
        params.put(RegistrantDetailsResource.Params.UserId.toString(), attendeeId);
        // All lookups on the global side share the base URL from COLServicesURL; the resource type
        // decides the rest of the request.
        resource.constructFrom(COLServicesURL.getInstance().getGlobalWebinarURL(), params);

        request.doRequest(resource, new IRestResponseListener()
        {
            @Override
            public void handleResponse(HttpResponse response)
            {
                switch (response.responseCode)
                {
                case 200:
                    try
                    {
                        RegistrantDetailsDataAdapter adapter = new RegistrantDetailsDataAdapter();
                        // Building the JSONObject throws on a malformed body, and the catch below
                        // turns that into UNRECOVERABLE_ERROR.
                        adapter.setRegistrantDetails(new JSONObject(response.body));
                        IRegistrantDetails details = adapter.getRegistrantDetails();
                        responseListener.processResponse(IServiceResponseListener.OK, details);
                    }
                    catch (Exception ex)
                    {
                        Log.error("Could not complete request to legacy JSON API", ex);
                        responseListener.processResponse(IServiceResponseListener.UNRECOVERABLE_ERROR, null);
                    }
                    break;

                case 404:
                    // The 404 meaning depends on which identifier was sent. A lookup by user id
                    // returns REGISTRANT_NOT_APPROVED, while a lookup by email (attendeeId null)
                    // returns REGISTRANT_DOES_NOT_EXIST.
                    if (attendeeId != null)
                    {
                        responseListener.processResponse(IServiceResponseListener.REGISTRANT_NOT_APPROVED, null);
                    }
                    else
                    {
                        responseListener.processResponse(IServiceResponseListener.REGISTRANT_DOES_NOT_EXIST, null);
                    }
                    break;

                default:
                    responseListener.processResponse(IServiceResponseListener.UNRECOVERABLE_ERROR, null);
                    break;
                }
            }
        });
    }

    /**
     * Builds the legacy query from the join session, keyed by enum name(). MachineID, MeetingID
     * and PhoneInfo are always put, even when null. UserID, First, Last and Email are added only
     * when TextUtils.isEmpty reports them non-empty, so both null and "" are left out.
     */
    private Map<String, String> getRequestParams(IJoinMeetingFlowSession joinMeetingFlowSession)
    {
        Map<String, String> params = new HashMap<String, String>();

        String userID = joinMeetingFlowSession.getUserId();
        if (!TextUtils.isEmpty(userID))
        {
            params.put(LegacySessionInfoResource.Params.UserID.name(), userID);
        }

        // Unlike the optional fields, the machine id is put without an emptiness check.
        params.put(LegacySessionInfoResource.Params.MachineID.name(), joinMeetingFlowSession.getMachineId());

        String meetingID = joinMeetingFlowSession.getMeetingId();
        params.put(LegacySessionInfoResource.Params.MeetingID.name(), meetingID);

        params.put(LegacySessionInfoResource.Params.PhoneInfo.name(), joinMeetingFlowSession.getPhoneInfo());

        String firstName = joinMeetingFlowSession.getFirstName();
        String lastName = joinMeetingFlowSession.getLastName();
        String email = joinMeetingFlowSession.getEmail();

        if (!TextUtils.isEmpty(firstName))
        {
            params.put(LegacySessionInfoResource.Params.First.name(), firstName);
        }
        if (!TextUtils.isEmpty(lastName))
        {
            params.put(LegacySessionInfoResource.Params.Last.name(), lastName);
        }
        if (!TextUtils.isEmpty(email))
        {
            params.put(LegacySessionInfoResource.Params.Email.name(), email);
        }

        return params;
    }

    /**
     * Fetches webinar info from the global service. The public wrappers pass exactly one of
     * webinarId or webinarKey and null for the other. On 200 the listener receives a WebinarInfo.
     */
    private void getWebinarInfo(String webinarId, String webinarKey, final IServiceResponseListener responseListener)
    {
        WebinarInfoResource resource = new WebinarInfoResource();
        RestRequest request = new RestRequest();
        Map<String, String> params = new HashMap<String, String>();
        params.put(WebinarInfoResource.Params.WebinarKey.toString(), webinarKey);
        params.put(WebinarInfoResource.Params.WebinarId.toString(), webinarId);
        resource.constructFrom(COLServicesURL.getInstance().getGlobalWebinarURL(), params);

        request.doRequest(resource, new IRestResponseListener()
        {
            @Override
            public void handleResponse(HttpResponse response)
            {
                switch (response.responseCode)
                {
                case 200:
                    try
                    {
                        // WebinarInfoHelper maps the JSON onto a WebinarInfo; a parse failure or
                        // conversion exception is caught below and reported as
                        // UNRECOVERABLE_ERROR.
                        WebinarInfo info = WebinarInfoHelper.convertJsonToWebinarInfo(new JSONObject(
                                response.body));
                        responseListener.processResponse(IServiceResponseListener.OK, info);
                    }
                    catch (Exception ex)
                    {
                        Log.error("Could not complete request to legacy JSON API", ex);
                        responseListener.processResponse(IServiceResponseListener.UNRECOVERABLE_ERROR, null);
                    }
                    break;
                case 404:
                    // A 404 here is reported as WEBINAR_DOES_NOT_EXIST, not the
                    // MEETING_DOES_NOT_EXIST used by the audio and registration calls.
                    responseListener.processResponse(IServiceResponseListener.WEBINAR_DOES_NOT_EXIST, null);
                    break;
                default:
                    responseListener.processResponse(IServiceResponseListener.UNRECOVERABLE_ERROR, null);
                    break;
                }
            }
        });
    }

    /**
     * Synchronized so that two threads making the first call at the same time cannot each create
     * an instance.
     */
    public static synchronized IWebinarService getWebinarService()
    {
        if (_webinarService == null)
        {
            _webinarService = new WebinarService();
        }

        return _webinarService;
    }

    /**
     * Loads a parsed join response into MeetingModel through the given adapter. Any exception from
     * the adapter or the model setters is caught here and reported as UNRECOVERABLE_ERROR, so
     * callers do not need their own handler for this step.
     */
    private void handleJoinWebinarResponse(ISessionDataAdapter sessionDataAdapter, Object response,
            IServiceResponseListener clientResponseListener)
    {
        try
        {
            Log.debug("WebinarService: Got all required info to join webinar, done here.");

            // The adapter must be filled before its getters are used; the three getters below read
            // what this call parsed.
            sessionDataAdapter.setSessionDataFromObject(response);

            IMeetingModel meetingModel = MeetingModel.getInstance();
            meetingModel.setMeetingInfo(sessionDataAdapter.getMeetingInfo());
            meetingModel.setAudioInfo(sessionDataAdapter.getAudioInfo());
            meetingModel.setSessionInfo(sessionDataAdapter.getSessionInfo());

            // OK is sent only after all three infos are stored, so the listener can rely on
            // MeetingModel being current.
            clientResponseListener.processResponse(IServiceResponseListener.OK, null);

        }
        catch (Exception ex)
        {
            Log.error("WebinarService: Could not complete request to legacy JSON API", ex);
            clientResponseListener.processResponse(IServiceResponseListener.UNRECOVERABLE_ERROR, null);
        }
    }

    /**
     * Records every join error on the meeting info and builds a space-separated list of missing
     * parameter names for the five known missing-field errors.
     */
    private void setJoinErrors(GlobalJoinWebinarFlowController.JoinWebinarSession session, IMeetingInfo meetingInfo)
    {
        // The fixed status 44 is set before any error is recorded, whatever errors the session
        // holds.
        meetingInfo.setStatus(44);

        String missingParams = "";

        // Set each join error and collect the names of the missing parameters.
        for (IJoinMeetingFlowSession.JoinError e : session.getJoinSessionModel().getJoinErrors())
        {
            // Every error, including those the switch ignores, is passed to setJoinError; the
            // switch only affects the missing-parameter text.
            meetingInfo.setJoinError(e);

            switch (e)
            {
            case WebinarMissingEmail:
                // Names are appended in the order the errors arrive, each followed by a space. For
                // example, missing email then missing last name gives "Email LastName ".
                missingParams += "Email ";
                break;
            case WebinarMissingFirstName:
                missingParams += "FirstName ";
                break;
            case WebinarMissingLastName:
                missingParams += "LastName ";
                break;
            case WebinarMissingMachineId:
                missingParams += "MachineID ";
                break;
            case WebinarMissingUserId:
                missingParams += "UserID ";
                break;
            default:
                break;
            }
        }

        // The list is set only when at least one of the five known missing-field errors occurred;
        // otherwise the meeting info's list is left as it was.
        if (!TextUtils.isEmpty(missingParams))
        {
            meetingInfo.setMissingParamsList(missingParams);
        }
    }

    @Override
    public void getRegistrantDetailsByEmail(String webinarKey, String attendeeEmail,
            IServiceResponseListener responseListener)
    {
        // Email-only lookup; a 404 result therefore means REGISTRANT_DOES_NOT_EXIST.
        getRegistrantDetails(webinarKey, null, attendeeEmail, responseListener);
    }

    @Override
    public void getRegistrantDetailsByUserId(String webinarKey, String attendeeId,
            IServiceResponseListener responseListener)
    {
        // User-id-only lookup; a 404 result therefore means REGISTRANT_NOT_APPROVED.
        getRegistrantDetails(webinarKey, attendeeId, null, responseListener);
    }

    /**
     * Fetches audio details for a webinar key from the global service. On 200 the listener
     * receives an IAudioInfo parsed by AudioInfoDataAdapter; a 404 maps to MEETING_DOES_NOT_EXIST.
     */
    @Override
    public void getWebinarAudioInfo(String webinarKey, final IServiceResponseListener responseListener)
    {
        WebinarAudioInfoResource resource = new WebinarAudioInfoResource();
        RestRequest request = new RestRequest();
        Map<String, String> params = new HashMap<String, String>();
        params.put(WebinarAudioInfoResource.Params.WebinarKey.toString(), webinarKey);
        resource.constructFrom(COLServicesURL.getInstance().getGlobalWebinarURL(), params);

        request.doRequest(resource, new IRestResponseListener()
        {
            @Override
            public void handleResponse(HttpResponse response)
            {
                switch (response.responseCode)
                {
                case 200:
                    try
                    {
                        AudioInfoDataAdapter adapter = new AudioInfoDataAdapter();
                        adapter.setAudioInfo(new JSONObject(response.body), true);
                        IAudioInfo info = adapter.getAudioInfo();
                        responseListener.processResponse(IServiceResponseListener.OK, info);
                    }
                    catch (Exception ex)
                    {
                        // JSON or adapter failures end here and the listener receives
                        // UNRECOVERABLE_ERROR with no payload.
                        Log.error("Could not complete request to legacy JSON API", ex);
                        responseListener.processResponse(IServiceResponseListener.UNRECOVERABLE_ERROR, null);
                    }
                    break;
                case 404:
                    responseListener.processResponse(IServiceResponseListener.MEETING_DOES_NOT_EXIST, null);
                    break;
                default:
                    responseListener.processResponse(IServiceResponseListener.UNRECOVERABLE_ERROR, null);
                    break;
                }
            }
        });
    }

    @Override
    public void getWebinarInfoByWebinarId(String webinarId, IServiceResponseListener responseListener)
    {
        // The key is null, so the lookup is by webinar id alone.
        getWebinarInfo(webinarId, null, responseListener);
    }

    @Override
    public void getWebinarInfoByWebinarKey(String webinarKey, IServiceResponseListener responseListener)
    {
        // The id is null, so the lookup is by webinar key alone.
        getWebinarInfo(null, webinarKey, responseListener);
    }

    /**
     * Fetches session info for a webinar key. The machine id is sent under the SourceIpAddress
     * parameter. On 200 the listener receives an ISessionInfo; a 404 maps to
     * SESSION_DOES_NOT_EXIST.
     */
    @Override
    public void getWebinarSessionInfo(String webinarKey, String nativeMachineId,
            final IServiceResponseListener responseListener)
    {
        WebinarSessionInfoResource resource = new WebinarSessionInfoResource();
        RestRequest request = new RestRequest();
        Map<String, String> requestParams = new HashMap<String, String>();
        requestParams.put(WebinarSessionInfoResource.Params.WebinarKey.toString(), webinarKey);
        requestParams.put(WebinarSessionInfoResource.Params.SourceIpAddress.toString(), nativeMachineId);
        resource.constructFrom(COLServicesURL.getInstance().getGlobalWebinarURL(), requestParams);

        request.doRequest(resource, new IRestResponseListener()
        {
            @Override
            public void handleResponse(HttpResponse response)
            {
                switch (response.responseCode)
                {
                case 200:
                    try
                    {
                        SessionInfoDataAdapter adapter = new SessionInfoDataAdapter();
                        // The adapter is filled from the parsed body before getSessionInfo is
                        // read; a malformed body is caught below.
                        adapter.setSessionInfo(new JSONObject(response.body));
                        ISessionInfo sessionInfo = adapter.getSessionInfo();
                        responseListener.processResponse(IServiceResponseListener.OK, sessionInfo);
                    }
                    catch (Exception ex)
                    {
                        Log.error("Could not complete request to legacy JSON API", ex);
                        responseListener.processResponse(IServiceResponseListener.UNRECOVERABLE_ERROR, null);
                    }
                    break;

                case 404:
                    responseListener.processResponse(IServiceResponseListener.SESSION_DOES_NOT_EXIST, null);
                    break;
                default:
                    responseListener.processResponse(IServiceResponseListener.UNRECOVERABLE_ERROR, null);
                    break;
                }
            }
        });
    }

    /**
     * Checks registration only; it does not register anyone. The answer travels as a Boolean in
     * the info argument: 200 gives OK with true, and 404 gives OK with false. Only other statuses
     * produce a non-OK code, and then the info is null.
     */
    @Override
    public void isEmailRegisteredForWebinar(String webinarKey, String attendeeEmail,
            IServiceResponseListener responseListener)
    {
        EmailRegisteredResource resource = new EmailRegisteredResource();
        RestRequest request = new RestRequest();
        Map<String, String> params = new HashMap<String, String>();
        params.put(EmailRegisteredResource.Params.WebinarKey.toString(), webinarKey);
        params.put(EmailRegisteredResource.Params.Email.toString(), attendeeEmail);
        resource.constructFrom(COLServicesURL.getInstance().getGlobalWebinarURL(), params);

        // Captured by the anonymous callback, which in older Java can only use final locals, so
        // the parameter is copied into one.
        final IServiceResponseListener clientResponseListener = responseListener;
        request.doRequest(resource, new IRestResponseListener()
        {
            @Override
            public void handleResponse(HttpResponse response)
            {
                switch (response.responseCode)
                {
                case 200:
                    clientResponseListener.processResponse(IServiceResponseListener.OK, true);
                    break;
                case 404:
                    clientResponseListener.processResponse(IServiceResponseListener.OK, false);
                    break;
                default:
                    clientResponseListener.processResponse(IServiceResponseListener.UNRECOVERABLE_ERROR, null);
                    break;
                }
            }
        });
    }

    /**
     * Always takes the global path, so every outcome comes from doGlobalJoinRequest's mapping.
     */
    @Override
    public void joinWebinar(final IJoinMeetingFlowSession joinMeetingFlowSession,
            final IServiceResponseListener responseListener)
    {
        // The listener is called once from inside the flow controller's callback, not before this
        // method returns.
        doGlobalJoinRequest(joinMeetingFlowSession, responseListener);
    }

    /**
     * Registers a machine id for an attendee. A 201 is the only success status; it stores the
     * returned sessionAttendeeKey as the MeetingModel user id. A 409 means the attendee has
     * already joined from another device.
     */
    @Override
    public void registerAttendeeDevice(String webinarKey, String attendeeId, String machineId,
            final IServiceResponseListener responseListener)
    {
        RegisterMachineIdResource resource = new RegisterMachineIdResource();
        RestRequest request = new RestRequest();
        Map<String, String> params = new HashMap<String, String>();
        params.put(RegisterMachineIdResource.Params.WebinarKey.toString(), webinarKey);
        params.put(RegisterMachineIdResource.Params.AttendeeId.toString(), attendeeId);
        params.put(RegisterMachineIdResource.Params.MachineId.toString(), machineId);
        resource.constructFrom(COLServicesURL.getInstance().getGlobalWebinarURL(), params);

        request.doRequest(resource, new IRestResponseListener()
        {
            @Override
            public void handleResponse(HttpResponse response)
            {
                switch (response.responseCode)
                {
                case 201:
                    responseListener.processResponse(IServiceResponseListener.OK, null);
                    try
                    {
                        JSONObject json = new JSONObject(response.body);
                        // org.json's getString throws JSONException when the key is missing, which
                        // sends control to the catch below.
                        String sessionAttendeeKey = json.getString("sessionAttendeeKey");
                        IMeetingModel meetingModel = MeetingModel.getInstance();
                        meetingModel.setUserID(sessionAttendeeKey);
                    }
                    catch (JSONException ex)
                    {
                        Log.error("Could not complete request to global register attendee machine information API", ex);
                        responseListener.processResponse(IServiceResponseListener.UNRECOVERABLE_ERROR, null);
                    }
                    break;
                case 404:
                    // A 404 is reported as SESSION_DOES_NOT_EXIST for this call.
                    responseListener.processResponse(IServiceResponseListener.SESSION_DOES_NOT_EXIST, null);
                    break;
                case 409:
                    responseListener.processResponse(IServiceResponseListener.WEBINAR_ATTENDEE_JOINED_FROM_DIFFERENT_DEVICE, null);
                    break;
                default:
                    responseListener.processResponse(IServiceResponseListener.UNRECOVERABLE_ERROR, null);
                    break;
                }
            }
        });
    }

    /**
     * Registers a new attendee by name and email. Both 200 and 201 count as success. A 403 means
     * registration was refused, a 409 means the email is already registered, and a 404 means no
     * such webinar, reported as MEETING_DOES_NOT_EXIST.
     */
    @Override
    public void registerAttendeeForWebinar(String webinarKey, String firstName, String lastName, String email,
            final IServiceResponseListener responseListener)
    {
        RegisterAttendeeForWebinarResource resource = new RegisterAttendeeForWebinarResource();
        RestRequest request = new RestRequest();
        Map<String, String> params = new HashMap<String, String>();
        params.put(RegisterAttendeeForWebinarResource.Params.WebinarKey.toString(), webinarKey);
        params.put(RegisterAttendeeForWebinarResource.Params.FirstName.toString(), firstName);
        params.put(RegisterAttendeeForWebinarResource.Params.LastName.toString(), lastName);
        params.put(RegisterAttendeeForWebinarResource.Params.Email.toString(), email);
        // The four values are sent as they are, with no emptiness check; a 406 from the server is
        // the only signal that body fields were missing.
        resource.constructFrom(COLServicesURL.getInstance().getGlobalWebinarURL(), params);

        request.doRequest(resource, new IRestResponseListener()
        {
            @Override
            public void handleResponse(HttpResponse response)
            {
                switch (response.responseCode)
                {
                case 200:
                case 201:
                    responseListener.processResponse(IServiceResponseListener.OK, null);
                    break;
                case 403:
                    responseListener.processResponse(IServiceResponseListener.WEBINAR_COULD_NOT_REGISTER, null);
                    break;
                case 406:
                    responseListener.processResponse(IServiceResponseListener.UNRECOVERABLE_ERROR, null);
                    // The listener is notified before the log line is written, so the client
                    // receives UNRECOVERABLE_ERROR whether or not logging succeeds.
                    Log.error("Request to register an attendee for a webinar is missing body params");
                    break;
                case 409:
                    responseListener.processResponse(IServiceResponseListener.EMAIL_ALREADY_REGISTERED_FOR_WEBINAR, null);
                    break;
                case 404:
                    responseListener.processResponse(IServiceResponseListener.MEETING_DOES_NOT_EXIST, null);
                    break;
                default:
                    // Any status not listed above, including server errors, becomes
                    // UNRECOVERABLE_ERROR with no payload.
                    responseListener.processResponse(IServiceResponseListener.UNRECOVERABLE_ERROR, null);
                    break;
                }
            }
        });
    }
}
