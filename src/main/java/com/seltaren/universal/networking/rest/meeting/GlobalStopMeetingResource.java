/*
 * Builds a DELETE that ends a meeting's session and attaches a delegation token for it. The token
 * comes from the current session info when it has one, and otherwise from the organizer's meeting
 * in session.
 */
package com.seltaren.universal.networking.rest.meeting;

import com.seltaren.universal.miscellaneous.ApplicationModel;
import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.models.IOrganizerModel;
import com.seltaren.universal.models.MeetingModel;
import com.seltaren.universal.networking.rest.ISessionInfo;
import com.seltaren.universal.networking.rest.RestResource;
import com.seltaren.universal.networking.transport.HttpRequest;
import com.seltaren.universal.ui.helpers.MyMeetingsItem;
import com.google.inject.Inject;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import roboguice.RoboGuice;

public class GlobalStopMeetingResource extends RestResource
{
	/**
	 * Filled by RoboGuice in the constructor, not by the caller, and read only in the fallback
	 * branch of constructFrom.
	 */
	@Inject private IOrganizerModel _organizerModel;
	
	public enum Params { MeetingId }

	public GlobalStopMeetingResource()
	{
		// Injection must run before constructFrom, which reads _organizerModel. It uses the
		// application context held by ApplicationModel.
		RoboGuice.getInjector(ApplicationModel.getInstance().getContext()).injectMembers(this);
		_httpMethod = HttpRequest.HttpMethod.DELETE;
	}

	@Override
	public void constructFrom(String serviceUri, Map<String, String> resourceParams)
	{
		String meetingId = resourceParams.get(Params.MeetingId.name());
		try
		{
			_resourceURI = new URI(serviceUri+"/meeting/rest/2/meetings/"+meetingId+"/session");
		}
		catch (URISyntaxException e)
		{
			Log.error("Unable to create URI for resource AttendeeInfoResource", e);
		}
		
		ISessionInfo sessionInfo = MeetingModel.getInstance().getSessionInfo();
		// The session token is preferred. If neither source yields a token, _delegationToken keeps
		// whatever value it already had.
		if(sessionInfo != null && sessionInfo.getDelegationToken() != null )
		{
			_delegationToken = sessionInfo.getDelegationToken();
			
		}
		else
		{
			// Fall back to the delegation token of the meeting in session.
			if(_organizerModel.getListOfMeetings() != null )
			{
				// Only consulted once the meeting list has been loaded. getMeetingInSession may
				// still return null, which leaves the token unchanged.
				MyMeetingsItem meetingInSession = _organizerModel.getMeetingInSession();
				if( meetingInSession != null )
					_delegationToken = meetingInSession.getMeetingInfo().getDelegationToken();
			}
		}
	}
}
