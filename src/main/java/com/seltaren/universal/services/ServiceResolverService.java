/*
 * Finds which backend service hosts a meeting id, trying the legacy broker first and falling back
 * to the global resolver. A legacy 200 yields a fixed service, flagged as a webinar when the body
 * says so, while a legacy redirect is mapped from the host name in the body. Not-found, server
 * errors, other statuses or a bad legacy body hand the lookup to resolveUsingGlobal, which reads
 * the service type from its JSON body. Each outcome is reported through the caller's listener as a
 * status plus a service or null.
 */
package com.seltaren.universal.services;

import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.networking.COLServicesURL;
import com.seltaren.universal.networking.rest.IRestResponseListener;
import com.seltaren.universal.networking.rest.RestRequest;
import com.seltaren.universal.networking.rest.meeting.LegacyJSONRequest;
import com.seltaren.universal.networking.rest.meeting.LegacySessionInfoResource;
import com.seltaren.universal.networking.rest.service.ServiceResolverResource;
import com.seltaren.universal.networking.transport.HttpResponse;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ServiceResolverService implements IServiceResolverService {

	/**
	 * Maps a redirect host string to a service id. String.matches and equals compare the whole
	 * string, so a scheme, path or trailing text yields null.
	 */
	private ServiceResolverResource.ServiceId getServiceFromLegacyRedirectString(String response) {
		ServiceResolverResource.ServiceId service;

		// The optional alphanumeric group lets the host name carry extra characters between its
		// prefix and the domain.
		if (response.matches("global([a-zA-Z0-9]+)?\\.gotomeeting\\.com")) {
			service = ServiceResolverResource.ServiceId.ISL1;
		} else if (response.matches("global([a-zA-Z0-9]+)?\\.gotowebinar\\.com")) {
			service = ServiceResolverResource.ServiceId.G2W1;
		} else if (response.equals("www1.gotomeeting.com")) {
			service = ServiceResolverResource.ServiceId.G2MP1;
		} else if (response.equals("www2.gotomeeting.com")) {
			service = ServiceResolverResource.ServiceId.G2MP2;
		} else if (response.equals("www3.gotomeeting.com")) {
			service = ServiceResolverResource.ServiceId.G2MP3;
		} else if (response.equals("www4.gotomeeting.com")) {
			service = ServiceResolverResource.ServiceId.G2MP4;
		} else {
			service = null;
		}

		return service;
	}

	private void resolveUsingGlobal(String meetingId, final IServiceResponseListener responseListener) {
		final ServiceResolverResource resource;
		RestRequest request;
		Map<String, String> resourceParams;

		resource = new ServiceResolverResource();
		request = new RestRequest();
		resourceParams = new HashMap<String, String>();

		resourceParams.put(ServiceResolverResource.Params.MeetingId.name(), meetingId);

		resource.constructFrom(
				COLServicesURL.getInstance().getMobileURL(),
				resourceParams
				);

		request.doRequest(resource, new IRestResponseListener() {
			@Override
			public void handleResponse(HttpResponse httpResponse) {
				ICOLService service;
				boolean skipDebugLog;

				skipDebugLog = false;
				service = null;

				switch (httpResponse.responseCode) {
				case HttpURLConnection.HTTP_OK:
					try {
						// The "type" value must equal a ServiceId constant name exactly. Otherwise
						// valueOf throws, as does a body that is not JSON or lacks "type", and the
						// catch reports an unrecoverable error.
						service = COLServiceFactory.getCOLService(ServiceResolverResource.ServiceId.valueOf(new JSONObject(httpResponse.body).getString("type")));
					} catch (Exception e) {
						Log.debug("ServiceResolver: unexpected error");
						responseListener.processResponse(IServiceResponseListener.UNRECOVERABLE_ERROR, null); //propagate to the top
						return;
					}
					responseListener.processResponse(IServiceResponseListener.OK, service);
					break;
				default:
					Log.error("ServiceResolver: Unexpected service response has received ");
					responseListener.processResponse(IServiceResponseListener.UNRECOVERABLE_ERROR, null); //propagate to the top
					// Skips the trailing debug line, which would only print a null service.
					skipDebugLog = true;
					break;
				}

				if (!skipDebugLog) {
					Log.debug("ServiceResolver: " + service);
				}
			}
		});
	}

	private void resolveUsingLegacy(final String meetingId, final IServiceResponseListener responseListener) {
		LegacySessionInfoResource resource;
		LegacyJSONRequest request;
		Map<String, String> resourceParams;

		Log.debug("ServiceResolver: Resolving using legacy API");

		resource = new LegacySessionInfoResource();
		request = new LegacyJSONRequest();
		resourceParams = new HashMap<String, String>();

		resourceParams.put(LegacySessionInfoResource.Params.MeetingID.name(), meetingId);

		resource.constructFrom(
				COLServicesURL.getInstance().getLegacyBrokerURL(),
				resourceParams
				);

		request.doRequest(resource, new IRestResponseListener() {
			@Override
			public void handleResponse(HttpResponse httpResponse) {
				ICOLService service;

				service = null;

				switch (httpResponse.responseCode) {

				case HttpURLConnection.HTTP_OK:
					try {
						// A legacy 200 always maps to G2MP1. The webinar flag is set only when
						// IsWebinar is present and true, so a missing key means a meeting.
						service = COLServiceFactory.getCOLService(ServiceResolverResource.ServiceId.G2MP1);
						JSONObject response = new JSONObject(httpResponse.body);
						if (response.has("IsWebinar")) {
							if (response.getBoolean("IsWebinar")) {
								((COLService)service).setWebinar(true);
							}
						}
					} catch (Exception e) {
						// A body that cannot be parsed is not reported as an error; the global
						// resolver gets a second try.
						Log.error("ServiceResolver: could not determine service. Trying global service resolver", e);
						resolveUsingGlobal(meetingId, responseListener);
						return;
					}
					break;
				case HttpURLConnection.HTTP_MOVED_TEMP:
					Log.error("ServiceResolverService 302");
					String response = httpResponse.body;
					// A redirect body with the training marker ends the lookup with
					// GOTOTRAINING_NOT_SUPPORTED and is never mapped to a service.
					if (response.matches(".*gototraining.*")) {
						Log.error("ServiceResolverService redirect is for GoToTraining");
						responseListener.processResponse(IServiceResponseListener.GOTOTRAINING_NOT_SUPPORTED, null);
						return;
					}

					// An unrecognized host gives a null id, which is passed on to the factory.
					service = COLServiceFactory.getCOLService(getServiceFromLegacyRedirectString(response));
					break;
				case HttpURLConnection.HTTP_NOT_FOUND: 
					Log.debug("ServiceResolver: meeting not found on legacy.");
					resolveUsingGlobal(meetingId, responseListener);
					return;
				case HttpURLConnection.HTTP_INTERNAL_ERROR:
					Log.debug("ServiceResolver: unexpected error");
					resolveUsingGlobal(meetingId, responseListener);
					return;
				default:
					Log.error("ServiceResolver: Unexpected error. Could not determine service! Falling back to global");
					resolveUsingGlobal(meetingId, responseListener);
					return;

				}
				// Reached only from the 200 and redirect branches; every other path returns early
				// after handing off or reporting.
				responseListener.processResponse(IServiceResponseListener.OK, service);
				Log.debug("ServiceResolver: " + service);
			}

		});


	}

	@Override
	public void resolverServiceforMeetingId(String meetingId, IServiceResponseListener responseListener) {
		// The legacy lookup always runs first, and the global resolver is used only as its
		// fallback.
		resolveUsingLegacy(meetingId, responseListener);
	}

}
