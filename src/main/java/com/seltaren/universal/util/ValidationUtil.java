package com.seltaren.universal.util;

import java.util.regex.Pattern;

public class ValidationUtil {
	private static final int MEETING_ID_SIZE = 9;
	private static final int USER_ID_MIN_SIZE = 9;
	private static final int WEBINAR_KEY_MIN_SIZE = 10;

	public enum Result {
		VALID,
		INVALID_DOMAIN,
		ILLEGAL_CHARS,
		ILLEGAL_FORMAT
	}

	public static Result validateEmail(String email) {
		// empty is valid
		if (email == null || "".equals(email.trim())) {
			return Result.VALID;
		}
		email = email.trim();

		// No at sign or multiple at signs
		if (email.indexOf('@') == -1 || (email.indexOf('@') != email.lastIndexOf('@'))) {
			return Result.ILLEGAL_FORMAT;
		}

		final String emailPrefixPattern = "^[_-]*[A-Za-z0-9]+[_A-Za-z0-9-]*(\\.[A-Za-z0-9]+[_A-Za-z0-9-]*)*@.*$";
		if (!email.matches(emailPrefixPattern)) {
			return Result.ILLEGAL_CHARS;
		}

		// the domain must end with a top-level domain of at least two letters
		final String domainPattern = "^.*@[A-Za-z0-9][A-Za-z0-9-]*(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$";
				

		if (!email.matches(domainPattern)) {
			return Result.INVALID_DOMAIN;
		}

		return Result.VALID;
	}

	/**
	 * A valid full name has a minimum of two words after trimming.
	 */
	public static boolean validateFullName(String fullName) {
		if (fullName == null) {
			return false;
		}
		fullName = fullName.trim();
		// Whitespace of any length splits words. A blank name trims to "", which splits into one
		// element and fails.
		String[] split = fullName.split("\\s+");
		return split.length >= 2;
	}

	/**
	 * Exactly nine digits.
	 */
	public static boolean validateMeetingID(String meetingID) {
		if (meetingID == null) {
			return false;
		}
		// Leading zeros count, so "000000001" is valid.
		return Pattern.matches("^\\d{" + MEETING_ID_SIZE + "}$", meetingID);
	}

	/**
	 * Nine digit numbers, or more.
	 */
	public static boolean validateUserID(String userID) {
		// Unlike validateMeetingID, a null userID is not checked here and reaches Pattern.matches.
		return Pattern.matches("^\\d{" + USER_ID_MIN_SIZE + ",}$", userID);
	}

	/**
	 * Ten digit numbers, or more.
	 */
	public static boolean validateWebinarKey(String key) {
		return Pattern.matches("^\\d{" + WEBINAR_KEY_MIN_SIZE + ",}$", key);
	}

}
