/*
 * Resolves the comm and video protocol versions for an organizer build number and stores them in
 * SecurePrefs. fetchBuildNumber gets the build number from LegacyMeetingService's callback and
 * passes it to ensureMappings. ensureMappings returns at once when SecurePrefs already records
 * that build; otherwise it blocks on a CountDownLatch until the MarketInfoService callback in
 * fetchMappings has matched the build against the mapping list. Callbacks use status 1 for success
 * and 2 for failure.
 */
package unnamed;

import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;

public class BuildMappingManager {

	private static BuildMappingManager instance = null;

	public static BuildMappingManager getInstance() {
		if (instance == null) {
			instance = new BuildMappingManager();
		}
		return instance;
	}

	private void fetchMappings(final int buildNumber,
			final ResponseCallback results) throws Exception {
		try {
			MarketInfoService.getInstance().fetchMarketInfoList(
					new ResponseCallback() {

						@Override
						public void onResult(int status, Object data) {
							switch (status) {
							case 1:
								try {
									
									JSONArray mappings = (JSONArray) data;
									int cpv = -1;
									// Stays the schema version when the matching entry has no
									// videoProtocolVersion.
									int vpv=SecurePrefs.getSchemaVersion();
									
									// Scans from the last entry backwards, so the last matching
									// entry in the list wins.
									for (int i = mappings.length() - 1; i >= 0; i--) {
										JSONObject m = mappings.getJSONObject(i);
										int endBuildNumber = m.getInt("endBuildNumber");
										int startBuildNumber = m.getInt("startBuildNumber");

										// Skips an entry when the build is below startBuildNumber,
										// or when it is above endBuildNumber and end is at least
										// start. An entry whose end is below its start is
										// therefore open-ended: start 100 with end 0 matches build
										// 5000.
										if ((buildNumber > endBuildNumber || buildNumber < startBuildNumber)
												&& (buildNumber < startBuildNumber || endBuildNumber >= startBuildNumber))
											continue;
										cpv = m.getInt("commProtocolVersion");
										if(m.has("videoProtocolVersion"))
										{
											vpv=m.getInt("videoProtocolVersion");
											Log2.debug("VPV for build number :" +buildNumber+ "is :" + vpv);
										}
										
									
										break;
									}

									// With no match, nothing is saved and status stays 1. The
									// build is not recorded, so the next ensureMappings call
									// fetches again.
									if (cpv != -1) {
										SecurePrefs.setCommProtocolVersion(cpv);
										SecurePrefs.setVideoProtocolVersion(vpv);

										SecurePrefs
												.setOrganizerNativeBuildVersion(buildNumber);
									} else {
										Log2.error("no mapping found for buildNumber so the default  protocols will be used "
												+ buildNumber);
										status = 1;
									}
								} catch (Exception e) {
									e.printStackTrace();
									Log2.error("Unable to unmarshall build number Mappings");
									status = 2;
								}
								break;
							default:
								Log2.error("Unable to get build mumber mappings");
								status = 2;
								break;
							}
							// Reached on every path of this callback, so results is called exactly
							// once per MarketInfoService result, always with null data.
							results.onResult(status, null);
						}

					});
		} catch (Exception e) {
			Log2.error("Unable to get build mumber mappings");
			throw new Exception("Could not fetch build number mappings", e);
		}
	}

	/**
	 * we wait until our request is complete
	 */
    private static CountDownLatch latch;

	public void ensureMappings(final int buildNumber) throws Exception {
		if (SecurePrefs.getOrganizerNativeBuildVersion() != buildNumber) {
			Log2.debug("build mappings fetch complete" );
			final CountDownLatch done = new CountDownLatch(1);
			latch = done;
			fetchMappings(buildNumber, new ResponseCallback() {
				@Override
				public void onResult(int status, Object data) {
					switch (status) {
					case 1:
						Log2.debug("BuildNumber Mapping: New Mapping got : "
								+ "CPV -->"
								+ BuildMappingManager.this
										.getProtocolVersion() + "for build :" + buildNumber
								+ " VPV -->  "
								+ BuildMappingManager.this
										.getVideoProtocolVersion());
						break;
					default:
						break;
					}
					done.countDown();
				}
			});

			Log2.debug("Awaiting the completion of the  build version to BuildNumber Mapping  fetch process");
			// There is no timeout: the calling thread waits until the callback counts down.
			done.await();
		} else {
			Log2.debug("BuildNumber Mapping: We already have the mappings for "
					+ buildNumber);
		}
	}

	public void fetchBuildNumber(final SessionToken token,final ResponseCallback results) {
		LegacyMeetingService.getInstance().logoutUser(token,
				new ResponseCallback() {

					@Override
					public void onResult(int status, Object data) {
						switch (status) {
						case 1:
							try {
								int builderVersion = Integer.parseInt(data
										.toString());
								// check if we already have this mapping in our
								// saved store
								ensureMappings(builderVersion);
							} catch (Exception e) {
								Log2.error(e.getMessage());
							}
						}
						// Reports status 1 with the token whatever happened, including a
						// non-numeric build number or a failed mapping fetch.
						results.onResult(1, token);
					}
				});

	}

	public int getProtocolVersion() {
		int pv = SecurePrefs.getCommProtocolVersion();
		return pv;
	}

	public int getVideoProtocolVersion() {
		int pv = SecurePrefs.getVideoProtocolVersion();
		// Falls back to the schema version when no positive video version is stored.
		return pv>0?pv:SecurePrefs.getSchemaVersion();
	}

}
