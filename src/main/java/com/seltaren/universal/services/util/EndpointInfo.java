package com.seltaren.universal.services.util;

import com.seltaren.universal.helpers.VersionCheck;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EndpointInfo {

	static final String MAJOR_VERSION_REGEX = "(\\d+).\\d+.\\d+.\\d+";
	static final String MINOR_VERSION_REGEX = "\\d+.(\\d+).\\d+.\\d+";
	static final String PATCH_VERSION_REGEX = "\\d+.\\d+.(\\d+).\\d+";
	static final String BUILD_VERSION_REGEX = "\\d+.\\d+.\\d+.(\\d+)";
	
	public static String getProductBuild(){
		return versionMatcher(BUILD_VERSION_REGEX);
	}

	public static String getProductBuildType(){
		return VersionCheck.getInstance().isReleaseVersion()?"Release":"Development";
	}

	public static String getProductCodeBranch(){
		return "";
	}

	public static String getProductCodeCommit(){
		return "";
	}

	public static String getProductCodeTag(){
		return "";
	}

	public static String getProductIdentity(){
		return "Citrix.GoToMeeting.Mobile.Android";
	}
	
	public static String getProductMajor() {
		return versionMatcher(MAJOR_VERSION_REGEX);
	}

	public static String getProductMinor() {
		return versionMatcher(MINOR_VERSION_REGEX);
	}

	public static String getProductPatch() {
		return versionMatcher(PATCH_VERSION_REGEX);
	}

	public static String getProductVersion(){
		return VersionCheck.getInstance().getVersion();
	}
	public static String getQueueName(){
		return "Citrix.GoToMeeting.Mobile";
	}

	/**
	 * Return the facet of the product version number selected by the given regex.
	 * 
	 * @param versionRegex regex with one capturing group, matched against the complete product version given as four dot separated integers (i.e. "2.1.2.427")
	 * @return string representing the requested facet of the version number, or "Unavailable" if unable to determine it (i.e. "2", "1", or "427")
	 */

	public static String versionMatcher(String versionRegex) {
		// The whole version string must match the pattern. Otherwise, or if the pattern has other
		// than one group, the result stays "Unavailable".
		String retString = "Unavailable";
		String version = getProductVersion();
		Pattern pattern = Pattern.compile(versionRegex);
		Matcher m = pattern.matcher(version);

		if (m.matches()) {
			if (m.groupCount() == 1) {
				retString = m.group(1).toString();
			}
		}
		
		return retString;

	}

} // EndpointInfo CLASS
