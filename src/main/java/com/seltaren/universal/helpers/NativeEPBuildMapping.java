/*
 * Fetches a table of organizer build-number ranges from the service, picks the entry that covers a
 * given build, and stores that entry's communication and video protocol versions, plus the build
 * number, in shared preferences. setOrganizerBuildMapping skips the fetch when the stored build
 * already equals the requested one. Otherwise it starts the request and blocks the caller on a
 * latch until the inner listener reports back. The getters then read the stored values, and the
 * video version falls back to the default when none has been stored.
 */
package com.seltaren.universal.helpers;

import com.seltaren.universal.helpers.preferences.G2MSharedPreferences;
import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.services.AndroidEPService;
import com.seltaren.universal.services.IServiceResponseListener;

import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class reponsible for getting the CPV and VPV for a passed in  BuildNumber
 * and storing them in the shared preferences
 */

public class NativeEPBuildMapping
{
    /**
     * Lazily created single instance returned by getInstance.
     */
    private static NativeEPBuildMapping _instance         = null;

    private static CountDownLatch       _checkVersionLatch;

    public static NativeEPBuildMapping getInstance()
    {
        if (_instance == null)
        {
            _instance = new NativeEPBuildMapping();
        }

        return _instance;
    }

    /**
     * @param buildNumber
     * @param responseListener
     * @throws Exception
     */
    private void retrieveAndStoreOrganizerBuildMapping(final int buildNumber, final IServiceResponseListener responseListener) throws Exception
    {
        try
        {
            // The service reports back through this callback. Response code 1 means the raw
            // response is a JSONArray of mapping objects; any other code is treated as a failed
            // fetch.
            AndroidEPService.getAndroidEPService().getBuildNumberMappings(new IServiceResponseListener() {

                @Override
                public void processResponse(int responseCode, Object rawResponse)
                {
                    switch (responseCode)
                    {
                        case 1:

                            try
                            {
                                JSONArray organizerBuildMapping = (JSONArray) rawResponse;
                                // Starts from the default so that a matching entry without a
                                // videoProtocolVersion still stores a usable value.
                                int defaultVideoProtocolVersion = G2MSharedPreferences.getDefaultVideoProtocolVersion();
                                // -1 marks "no entry matched"; preferences are written only when a
                                // match replaces it.
                                int commProtocolVersion = -1;
                                
                                // Scans from the last entry to the first, so when ranges overlap
                                // the later entry wins. For example, with entries [100..200] and
                                // [150..300], build 170 matches index 1 first.
                                for(int i=organizerBuildMapping.length()-1 ; i >= 0 ; i--)
                                {
                                    JSONObject versionData   = organizerBuildMapping.getJSONObject(i);
                                    int endBuildNumber       = versionData.getInt("endBuildNumber");
                                    int startBuildNumber     = versionData.getInt("startBuildNumber");
                                    
                                    // A mapping whose end lies below its start is open-ended and
                                    // matches every build from its start on.
                                    if((buildNumber <= endBuildNumber && buildNumber >= startBuildNumber)
                                       || (endBuildNumber < startBuildNumber && buildNumber >= startBuildNumber))
                                    {
                                        commProtocolVersion = versionData.getInt("commProtocolVersion");
                                        
                                        if(versionData.has("videoProtocolVersion"))
                                        {
                                            defaultVideoProtocolVersion = versionData.getInt("videoProtocolVersion");        
                                            Log.debug("VPV for build number :" + buildNumber + "is :" + defaultVideoProtocolVersion);
                                        }
                                        
                                        // Stops at the first match, so earlier overlapping entries
                                        // are never considered.
                                        break;
                                    }
                                }
                               
                                // On no match nothing is written, including the build number. The
                                // next setOrganizerBuildMapping call for the same build therefore
                                // fetches again.
                                if(commProtocolVersion != -1)
                                {
                                    G2MSharedPreferences.setCommProtocolVersion(commProtocolVersion);
                                    G2MSharedPreferences.setVideoProtocolVersion(defaultVideoProtocolVersion);
                                    G2MSharedPreferences.setOrganizerBuildVersion(buildNumber);
                                }
                                else
                                {
                                    // No mapping matched; the default protocols stay in use
                                    Log.error("no mapping found for buildNumber so the default  protocols will be used " +
                                              buildNumber);
                                    responseCode = 1;
                                }

                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                                Log.error("Unable to unmarshall build number Mappings");
                                // A cast or JSON failure (wrong response type, missing key) is
                                // reported to the caller as code 2.
                                responseCode = 2;
                            }
                            break;
                        default:
                            // Report the failure so the caller is still notified
                            Log.error("Unable to get build mumber mappings");
                            responseCode = 2;
                            break;
                    }
                    // The caller gets the outcome code with a null payload; on success it reads
                    // the results back from shared preferences.
                    responseListener.processResponse(responseCode, null);
                }
            });
        }
        catch(Exception e)
        {
            Log.error("Unable to get build mumber mappings");
            // Covers a failure to start the request itself; in that case the callback never runs.
            throw new Exception("Could not fetch build number mappings", e);
        }
    }
    
    public int getCommProtocolVersion()
    {
        return G2MSharedPreferences.getCommProtocolVersion();        
    }
    
    public int getVideoProtocolVersion()
    {
        int videoProtocolVersion = G2MSharedPreferences.getVideoProtocolVersion();
        
        if(videoProtocolVersion <= 0) //not seen vpv before so set it to the default and return that.
        {
            videoProtocolVersion = G2MSharedPreferences.getDefaultVideoProtocolVersion();
        }
        return videoProtocolVersion;
    }
    
    public void setOrganizerBuildMapping(final int buildNumber)
    {
        // For example, if build 500 is stored and 500 is requested, no fetch is made.
        if (G2MSharedPreferences.getOrganizerNativeBuildVersion() != buildNumber)
        {
            try
            {
                Log.debug("build mappings fetch complete");

                // A fresh single-count latch per fetch, captured by the inner listener so that
                // each callback releases the latch its own caller waits on.
                final CountDownLatch latch = new CountDownLatch(1);
                _checkVersionLatch = latch;
                
                retrieveAndStoreOrganizerBuildMapping(buildNumber, new IServiceResponseListener() {
                    
                    @Override
                    public void processResponse(int responseCode, Object response)
                    {
                        switch(responseCode)
                        {
                            case 1:
                                // Reads the values back through the getters, so it logs what was
                                // actually stored.
                                Log.debug("BuildNumber Mapping: New Mapping got : CPV -->"
                                          + NativeEPBuildMapping.this.getCommProtocolVersion()+ "for build :"+buildNumber +" VPV -->  " 
                                         + NativeEPBuildMapping.this.getVideoProtocolVersion());
                                break;
                            case 2:
                                break;
                            default:
                                break;
                                
                        }
                        
                        //release the latch
                        latch.countDown();
   
                    }
                });
              
                // wait for the mapping fetch to finish
                Log.debug("Awaiting the completion of the  build version to BuildNumber Mapping  fetch process");
                
                // Blocks the calling thread until the callback counts down, so stored values are
                // in place, or the failure is logged, before this method returns.
                latch.await();

            
            }
            catch (Exception e)
            {
                // Reached when the request could not be started; the await is skipped in that
                // case.
                Log.error("NativeEPBuildMapping: Error updating build mapping", e);
            }
        }
        else
        {
            
            Log.debug("BuildNumber Mapping: We already have the mappings for "+buildNumber);
        }
    }

}
