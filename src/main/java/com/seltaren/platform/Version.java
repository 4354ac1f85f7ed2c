/*
 * Builds the version text by joining major, minor and build as "V1.5.149" and then adding the
 * build description.
 */
package com.seltaren.platform;

public class Version {

public final static int major = 1;

public final static int minor = 5;

public final static int build = 149;

public final static String desc = "V" + Version.major + "." + Version.minor + "."
    + Version.build + " " + BuildInfo.desc;

}
