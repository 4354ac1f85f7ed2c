// Plain stand-in for the native common-components library (libCommonComponentsJNI: audio engine, certificates),
// which is not rebuilt: it keeps the certificate choice that the code hands it.
package com.pelvaro.commoncomponents.jni;

public class CommonComponentsJNI {

    private static boolean _useLiveCertificate = true;

    /** Chooses the live (true) or the staging certificate for the engine's connections. */
    public static synchronized void useLiveCertificate(boolean useLiveCertificate) {
        _useLiveCertificate = useLiveCertificate;
    }
}
