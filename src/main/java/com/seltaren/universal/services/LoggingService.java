/*
 * Sends log entries to a logging REST endpoint. Callers fill a LogBuilder, turn it into a LogEntry
 * with create(), and pass it to log(). log() merges the entry's JSON string with a fresh map of
 * device, build and meeting context, points a LogResource at the logging URL and hands it to a new
 * REST request. In the request callback, the HTTP status is mapped to an integer code and passed,
 * with the response body, to the caller's listener if one was given. The service is one lazily
 * created instance reached through getInstance.
 */
package com.seltaren.universal.services;

import android.os.Build;

import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.universal.helpers.VersionCheck;
import com.seltaren.universal.miscellaneous.ApplicationModel;
import com.seltaren.universal.models.MeetingModel;
import com.seltaren.universal.networking.COLServicesURL;
import com.seltaren.universal.networking.rest.IRestRequestFactory;
import com.seltaren.universal.networking.rest.IRestResource;
import com.seltaren.universal.networking.rest.IRestResourceFactory;
import com.seltaren.universal.networking.rest.IRestResponseListener;
import com.seltaren.universal.networking.rest.RestRequestFactory;
import com.seltaren.universal.networking.rest.RestResourceFactory;
import com.seltaren.universal.networking.rest.logging.LogResource;
import com.seltaren.universal.networking.transport.HttpResponse;
import com.seltaren.universal.util.DeviceID;
import com.seltaren.universal.util.NetworkInformation;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoggingService implements ILoggingService {
	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static ILoggingService _instance;
	/**
	 * Both factories are set in the constructor. Being protected, they can be replaced by a
	 * subclass or by code in the same package before log runs.
	 */
	protected IRestRequestFactory _restRequestFactory;
	protected IRestResourceFactory _restResourceFactory;

	private LoggingService() {
		_restRequestFactory = new RestRequestFactory();
		_restResourceFactory = new RestResourceFactory();
	}

	/**
	 * Builds the context parameters sent with each entry. It runs once per log call, so the
	 * timestamp, application state and session id reflect the moment of logging, not the moment
	 * the service was created.
	 */
	private Map<String, String> buildBaseLogResourceParams() {
		Map<String, String> map = new HashMap<String, String>();

		map.put(LogResource.Params.ls_source.name(),
				"com.seltaren.android.gotomeeting");
		map.put(LogResource.Params.ls_component.name(), "logging");
		// Device clock time in epoch milliseconds, as a decimal string.
		map.put(LogResource.Params.LocalTimeInMillis.name(),
				String.valueOf(System.currentTimeMillis()));
		map.put(LogResource.Params.MachineID.name(), DeviceID.getDeviceID());
		map.put(LogResource.Params.G2MAppVersion.name(),
				VersionCheck.getInstance().getVersion());
		map.put(LogResource.Params.BuildType.name(),
				VersionCheck.getInstance().isReleaseVersion() ? "releaseBuild"
						: "developmentBuild");
		map.put(LogResource.Params.FormFactor.name(), ApplicationModel
				.getInstance().isATablet() ? "tablet" : "phone");
		map.put(LogResource.Params.Radio.name(), NetworkInformation.getInstance().getRadioType());

		String keySessionTrackingId = MeetingModel.getInstance()
				.getSessionTrackingId();

		// The session tracking id is added only when it is non-null and non-empty, so before a
		// session exists the key is absent rather than empty.
		if (keySessionTrackingId != null && !keySessionTrackingId.equals("")) {
			map.put(LogResource.Params.sessionTrackingId.name(),
					keySessionTrackingId);
		}

		// If a NullPointerException is thrown here, the Build fields below are still added. The
		// map then lacks Product, and also lacks ApplicationState if the throw came before that
		// put.
		try {
			G2MApplication.EnumApplicationState appState = G2MApplication
					.getApplicationState();

			map.put(LogResource.Params.ApplicationState.name(), appState.name());

			// Product is set only outside PreMeeting and only when session info exists. A webinar
			// gives "webinar" and anything else gives "meeting"; the training constant is never
			// chosen here.
			if (appState != G2MApplication.EnumApplicationState.PreMeeting
					&& MeetingModel.getInstance().getSessionInfo() != null) {
				map.put(LogResource.Params.Product.name(),
						MeetingModel.getInstance().isWebinar() ? LogBuilder.Product.webinar.name() : LogBuilder.Product.meeting.name());
			}
		} catch (NullPointerException e) {
			// do nothing
		}
		
		// Device fields come straight from the static android.os.Build values.
		map.put(LogResource.Params.Manufacturer.name(), android.os.Build.MANUFACTURER);
		map.put(LogResource.Params.Model.name(), android.os.Build.MODEL);
		map.put(LogResource.Params.OSVersion.name(), android.os.Build.VERSION.RELEASE);
		map.put(LogResource.Params.CpuABI.name(), android.os.Build.CPU_ABI);

		return map;
	}

	/**
	 * Uses a new request from the factory for each call; the listener may be null.
	 */
	private void doRequest(IRestResource resource,
			final IServiceResponseListener responseListener) {

		_restRequestFactory.createRestRequest().doRequest(resource, new IRestResponseListener() {
			@Override
			public void handleResponse(final HttpResponse httpResponse) {

				// Every branch below overwrites this value. For example, 200 gives 1, 400 or 405
				// gives 24, 403 gives 0, and 404 or any other status such as 500 gives 2.
				int result = 24;

				switch (httpResponse.responseCode) {

				case HttpURLConnection.HTTP_OK:
					result = 1;
					break;
				case HttpURLConnection.HTTP_BAD_REQUEST:
				case HttpURLConnection.HTTP_BAD_METHOD:
					result = 24;
					break;
				case HttpURLConnection.HTTP_FORBIDDEN:
					result = 0;
					break;
				case HttpURLConnection.HTTP_NOT_FOUND:
					result = 2;
					break;
				default:
					result = 2;
				}

				// With a null listener the result is dropped, so logging can be fire-and-forget.
				if (responseListener != null) {
					responseListener.processResponse(result, httpResponse.body);
				}
			}
		});
	}

	/**
	 * Synchronized, so two threads making the first call together still create only one instance.
	 */
	public static synchronized ILoggingService getInstance() {
		if (_instance == null) {
			_instance = new LoggingService();
		}
		return _instance;
	}

	@Override
	public void log(LogBuilder.LogEntry entry, IServiceResponseListener responseListener) {
		// A null entry, or one whose string is empty, is rejected with NullPointerException. An
		// entry from an empty builder serializes to "{}" and so passes.
		if (entry == null || entry.toString().equals("")) {
			throw new NullPointerException("entry cannot be null!");
		}

		IRestResource resource = _restResourceFactory.create(LogResource.class);

		Map<String, String> resourceParams = buildBaseLogResourceParams();

		// The whole JSON entry travels as one string value under the "entries" key, alongside the
		// base context keys.
		resourceParams.put(LogResource.Params.entries.name(), entry.toString());

		resource.constructFrom(
				COLServicesURL.getInstance().getLoggingURL(), resourceParams);

		doRequest(resource, responseListener);
	}

	/**
	 * A HashMap from field name to value. Setters store strings (booleans and ints as their
	 * decimal text, enums by name) and return this for chaining. A later put with the same key
	 * replaces the earlier value.
	 */
	public static class LogBuilder extends HashMap<String, Object> {

		public enum BetaEasterEgg {
			none, drawingDaisy, settingsDaisy
		};

		public enum BetaNotShownReason {
			notSupported, nonEnglish, random
		};

		public enum JoinMethod {
			manual, url, recent, quickjoin, widget, notification
		};

		public enum Product {
			meeting, webinar, training
		};

		/**
		 * Holds the JSON text captured when create() ran, so setter calls made afterwards on the
		 * builder do not change an existing entry. Its constructors are private, so only code
		 * inside LoggingService can make one.
		 */
		public static class LogEntry {
			private String mLogString;

			private LogEntry() {

			}

			private LogEntry(LogBuilder logBuilder) {
				// JSONObject copies the map's entries at this point; the resulting string is what
				// log() sends.
				mLogString = new JSONObject(logBuilder).toString();
			}

			@Override
			public String toString() {
				return mLogString;
			}
		}

		public LogBuilder() {
			super();
		}

		public LogEntry create() {
			return new LogEntry(this);
		}

		public LogBuilder setSource(String sc_source) {
			put("sc_source", sc_source);
			return this;
		}

		public LogBuilder setMessage(String sc_msg) {
			put("sc_msg", sc_msg);
			return this;
		}

		public LogBuilder setHasCellularConnection(boolean sc_hasCellularConnection) {
			put("sc_hasCellularConnection", String.valueOf(sc_hasCellularConnection));
			return this;
		}

		// Parses comma-separated key=value pairs into entries
		public LogBuilder setVideoStats(String videoStats) {
			// For example, "fps=30,res=720p,flag" yields fps "30", res "720p" and flag "". The
			// limit of 2 keeps any later '=' in the value, so "a=b=c" gives a "b=c". Keys are
			// stored without a prefix and can overwrite earlier fields with the same name.
			String[] keyValues = videoStats.split(",");

			for (String keyValue : keyValues) {
				String[] keyAndValue = keyValue.split("=", 2);

				put(keyAndValue[0], keyAndValue.length == 1 ? "" : keyAndValue[1]);
			}

			return this;
		}

		public LogBuilder setBetaOptInShown(boolean sc_betaOptInShown) {
			put("sc_betaOptInShown", String.valueOf(sc_betaOptInShown));
			return this;
		}

		public LogBuilder setBetaNotShownReason(BetaNotShownReason sc_betaNotShownReason) {
			// Enum setters call name(), so a null argument throws NullPointerException.
			put("sc_betaNotShownReason", sc_betaNotShownReason.name());
			return this;
		}

		public LogBuilder setBetaEnrolledFromEasterEgg(BetaEasterEgg sc_betaEnrolledFromEasterEgg) {
			put("sc_betaEnrolledFromEasterEgg", sc_betaEnrolledFromEasterEgg.name());
			return this;
		}

		public LogBuilder setBetaOptedIn(boolean sc_betaOptedIn) {
			put("sc_betaOptedIn", String.valueOf(sc_betaOptedIn));
			return this;
		}

		public LogBuilder setJoinMethod(JoinMethod sc_joinMethod) {
			put("sc_joinMethod", sc_joinMethod.name());
			return this;
		}

		public LogBuilder setCalendarCount(int sc_calendarCount) {
			// Stored as text, so the JSON carries "3" rather than the number 3.
			put("sc_calendarCount", String.valueOf(sc_calendarCount));
			return this;
		}

		public LogBuilder setEPAudio(String sc_epAudio) {
			put("sc_epAudio", sc_epAudio);
			return this;
		}

		public LogBuilder setAvailableAudio(String sc_availableAudio) {
			put("sc_availableAudio", sc_availableAudio);
			return this;
		}

		public LogBuilder setAvailableDialerApps(String sc_availableDialerApps) {
			put("sc_availableDialerApps", sc_availableDialerApps);
			return this;
		}

		public LogBuilder setSelectedDialerApp(String sc_selectedDialerApp){
			put("sc_selectedDialerApp", sc_selectedDialerApp);
			return this;
		}

		public LogBuilder setCanSurfAndTalk(boolean sc_canSurfAndTalk) {
			put("sc_canSurfAndTalk", String.valueOf(sc_canSurfAndTalk));
			return this;
		}

		public LogBuilder setHDFacesEnabled(boolean sc_hdFacesEnabled) {
			put("sc_hdFacesEnabled", String.valueOf(sc_hdFacesEnabled));
			return this;
		}

		public LogBuilder setLeaveReason(String sc_leaveReason) {
			put("sc_leaveReason", sc_leaveReason);
			return this;
		}

		public LogBuilder setUIMessage(String ui_msg) {
			put("ui_msg", ui_msg);
			return this;
		}

		public LogBuilder setUISource(String ui_source) {
			put("ui_source", ui_source);
			return this;
		}

		public LogBuilder setUIAudioDevice(String ui_audioDevice) {
			put("ui_audioDevice", ui_audioDevice);
			return this;
		}

		public LogBuilder setUIDevice(String ui_device) {
			put("ui_device", ui_device);
			return this;
		}
	}
}
