/*
 * Builds the conference URI by appending /meeting/rest/meetings/<MeetingId>/conference to
 * resourcePath, which must already include scheme and host. A malformed URI is logged, and
 * _resourceURI is left unchanged.
 */
package com.seltaren.universal.networking.rest.meeting;

import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.networking.rest.RestResource;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

public class MeetingAudioInfoResource extends RestResource {

	public enum Params {
		MeetingId
	}

	@Override
	public void constructFrom(String resourcePath, Map<String, String> params) {
		String path = "/meeting" + "/rest" + "/meetings" + "/" + params.get(Params.MeetingId.name()) + "/conference";
		try {
			URI uri = new URI(resourcePath + path);
			_resourceURI = uri;
		} catch (URISyntaxException e) {
			Log.error("Unable to create URI for resource Meetings", e);
		}
	}
}
