/*
 * Sends an attendee's join details for a session as request parameters and reduces the HTTP status
 * to a result code for the caller's ResponseCallback. The legacy flag of SessionStateModel chooses
 * both the server address and the response encoding.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import unnamed.AttendeeInfoRequest.AttendeeField;

public class SessionService implements SessionJoinApi {

    private static SessionJoinApi instance = null;

    private SessionService (){}

    public static SessionJoinApi getInstance ()
    {
        if (instance == null) {
            instance = new SessionService ();
        }

        return instance;
    }

    @Override
    public void joinSession (
        String meetingId,
        long sessionKey,
        String machineId,
        int participantId,
        String name,
        String email,
        boolean isWebinar,
        String webinarKey,
        String sourceIp,
        final ResponseCallback callback)
    {
        Map<String, String> params = new HashMap<String, String>();

        params.put(AttendeeField.IsWebinar.name(), Boolean.toString(isWebinar));
        params.put(AttendeeField.MeetingId.name(), meetingId);
        params.put(AttendeeField.SessionInfoSessionKey.name(), Long.toString(sessionKey));
        params.put(AttendeeField.MachineId.name(), machineId);
        params.put(AttendeeField.ParticipantId.name(), Integer.toString(participantId));
        params.put(AttendeeField.Name.name(), name);
        params.put(AttendeeField.Email.name(), email);
        params.put(AttendeeField.WebinarKey.name(), webinarKey);
        params.put(AttendeeField.SourceIp.name(), sourceIp);
        params.put(AttendeeField.IsLegacy.name(), Boolean.toString(SessionStateModel.getInstance().isLegacy()));

        RestGet request = new AttendeeInfoRequest();

        String address = UrlConfig.getInstance().getBaseUrl();
        RestClient client = new RestClient();
        // Non-legacy sessions go to the webinar or host URL according to isWebinar; legacy ones
        // keep the base URL and read responses as ISO-8859-1.
        if (!SessionStateModel.getInstance().isLegacy()) {
            address = isWebinar ? UrlConfig.getInstance().getWebinarUrl() : UrlConfig.getInstance().getHostUrl();
        }
        else {
            client.setEncoding("ISO-8859-1");
        }

        request.prepare(
            address,
            params
        );

        client.send(request, new ResponseListener()
        {
            @Override
            public void onResponse (HttpResponse httpResponse)
            {
                // Starts at 1, so both 200 and 201 report success. A 404 gives 4, and every other
                // status gives 2 and is logged with its code. No payload is returned on any path.
                int code = 1;

                switch (httpResponse.statusCode)
                {
                    case 200:
                    case 201:
                    {
                        break;
                    }

                    case 404:
                    {
                        code = 4;
                        break;
                    }

                    default:
                    {
                        code = 2;
                        Log2.error("SessionService: Error making addAttendeeInfo request, httpResponse: " +
                                    httpResponse.statusCode);
                        break;
                    }
                }

                callback.onResult(code, null);
            }
        });
    }
}
