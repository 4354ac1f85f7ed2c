package com.pelvaro.video;

import android.content.Context;

/**
 * Configurable settings when instantiating a video engine
 */
public class VcEngineConfig
{
    /**
     * The Android context object.
     */
    public Context context;

    /**
     * Value for max CPU load
     */
    public int maxCpuLoad = 50;

    /**
     * Value for max upstream
     */
    public int maxUpStream = 100000;

    /**
     * Value for max downstream
     */
    public int maxDownStream = 100000;

    /**
     * Flag for using the live certificate
     */
    public boolean useLiveCert = true;

    /**
     * Specifies the root path of the app
     */
    public String appPath = "";

    /**
    * Specifies the participant id
    */
    public String participantId = "";

}
