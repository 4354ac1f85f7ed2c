package com.seltaren.sharedlib;

/**
 * With these values desc reads "V1.2.105 " followed by BuildInfo.desc.
 */
public class Version
{
    // The build number
    public final static int build = 105;

    // The major version number
    public final static int major = 1;
    
    // The minor version number
    public final static int minor = 2;

    // the complete description of this version
    public final static String desc =
        "V" + major + "." + minor + "." + build + " " + BuildInfo.desc;
}
