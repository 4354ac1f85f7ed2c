/*
 * Loads the JNI library and hands out one shared engine, created on the first successful call to
 * create.
 */
package com.pelvaro.video;

/**
 *  Creates the singleton Citrix video engine.
 */

public final class VcEngineFactory
{
    /**
     * Must run before create, because VcEngine's constructor calls native methods that need this
     * library loaded.
     */
    public static void initialize() throws UnsatisfiedLinkError
    {
        try
        {
            // Load the .so - might throw UnsatisfiedLinkError
            System.loadLibrary("vcenginejni");
        }
        catch (UnsatisfiedLinkError ex)
        {
           throw ex;
        }
    }

    public static IVcEngine create(IVcEngineCallbackHandler handler, VcEngineConfig cfg) throws CitrixApiException
    {
        synchronized(VcEngineFactory.class)
        {
            // Only the first successful call's handler and config are used; if the constructor
            // throws, _instance stays null and the next call tries again.
            if (_instance == null)
                _instance = new VcEngine(handler, cfg);
        }

        return _instance;
    }

    private static volatile IVcEngine _instance = null;
};
