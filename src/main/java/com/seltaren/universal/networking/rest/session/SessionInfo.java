/*
 * Plain holder for the values of one session-info response, exposed through the ISessionInfo
 * interface. SessionInfoDataAdapter creates it and fills it through the setters. It first stores
 * tokens and ids straight from the JSON, then derived values such as role, role token, server
 * address, participant id, session key and user id. Nothing here validates or copies its inputs,
 * and the getters return the stored references, including the role token array and the stripe
 * member list.
 */
package com.seltaren.universal.networking.rest.session;

import com.seltaren.universal.networking.rest.ISessionInfo;

import java.util.List;

public class SessionInfo implements ISessionInfo {
	private String _Amid;
	public String _authToken;
	private String _attendeeRoleToken;
	private Integer _commProtocolVersion;
	private String _delegationToken;
	private Boolean _linkSecParam;
	private String _meetingId;
	private Boolean _bNativeEP;
	private Integer _nativeEPVersion;
	private String _organizerToken;
	private Integer _participantId;
	private Integer _presenterID; 
	/**
	 * Role code set by the adapter: 0 when only an attendee token is available, and 2 when an
	 * organizer token is present.
	 */
	private Integer _role;
	/**
	 * Decoded token bytes with the leading byte removed, so the array is one byte shorter than the
	 * decoded organizer or attendee token.
	 */
	private byte[] _roleToken;	
	private String _serverIP;
	private Integer _serverPort;
	/**
	 * Stays null when the response has no stripeMembers array, and the adapter then fails when it
	 * reads the first member.
	 */
	private List<StripeMember> _stripeMembers;
	private String _sessionId;
	/**
	 * Numeric form of _sessionId, which the adapter parses with Long.parseLong.
	 */
	private Long _sessionKey;
	private String _sessionHost;
	private String _sessionSecret;
	public String _userId;

	public String getAmid() {
		return _Amid;
	}

	public String getAttendeeRoleToken() {
		return _attendeeRoleToken;
	}

	public Integer getCommProtocolVersion() {
		return _commProtocolVersion;
	}

	public String getDelegationToken() {
		return _delegationToken;
	}

	public String getMeetingId() {
		return _meetingId;
	}

	public Boolean isNativeEP() {
		return _bNativeEP;
	}

	public Integer getNativeEPVersion() {
		return _nativeEPVersion;
	}

	public String getOrganizerToken() {
		return _organizerToken;
	}

	public Integer getParticipantId() {
		return _participantId;
	}

	public Integer getPresenterId() {
		return _presenterID;
	}

	public Integer getRole() {
		return _role;
	}

	public byte[] getRoleToken() {
		return _roleToken;
	}

	public String getServerIP() {
		return _serverIP;
	}

	/**
	 * Unboxes the stored Integer, so setServerPort must run first or this throws
	 * NullPointerException.
	 */
	public int getServerPort() {
		return _serverPort;
	}

	public String getSessionId() {
		return _sessionId;
	}

	public Long getSessionKey() {
		return _sessionKey;
	}

	public String getSessionSecret() {
		return _sessionSecret;
	}

	public List<StripeMember> getStripeMembers() {
		return _stripeMembers;
	}

	public String getUserId() {
		return _userId;
	}

	public Boolean isLinkSecParam() {
		return _linkSecParam;
	}

	public void setAmid(String amid) {
		_Amid = amid;
	}

	public void setAttendeeRoleToken(String attendeeRoleToken) {
		this._attendeeRoleToken = attendeeRoleToken;
	}

	public void setCommProtocolVersion(Integer pCommProtocolVersion) {
		_commProtocolVersion = pCommProtocolVersion;
	}

	public void setDelegationToken(String delegationToken) {
		this._delegationToken = delegationToken;
	}

	public void setLinkSecParam(Boolean pLinkSecParam) {
		_linkSecParam = pLinkSecParam;
	}

	public void setMeetingId(String pMeetingID) {
		_meetingId = pMeetingID;
	}

	public void setNativeEP(Boolean bNativeEP) {
		this._bNativeEP = bNativeEP;
	}

	public void setNativeEPVersion(Integer pNativeEPVersion) {
		_nativeEPVersion = pNativeEPVersion;
	}

	public void setOrganizerToken(String organizerToken) {
		this._organizerToken = organizerToken;
	}

	public void setParticipantId(Integer participantId) {
		_participantId = participantId;
	}

	public void setPresenterId(Integer presenterID) {
		_presenterID = presenterID;
	}

	public void setRole(Integer pRole) {
		_role = pRole;
	}

	public void setRoleToken(byte[] roleToken) {
		this._roleToken = roleToken;
	}

	public void setServerIP(String serverIP) {
		_serverIP = serverIP;
	}

	/**
	 * Takes text and parses it as a decimal int. The adapter passes the first port's toString, and
	 * non-numeric text throws NumberFormatException.
	 */
	public void setServerPort(String pServerPort) {
		_serverPort = Integer.parseInt(pServerPort);
	}

	public void setSessionId(String sessionId) {
		_sessionId = sessionId;
	}

	public void setSessionKey(Long pSessionKey) {
		_sessionKey = pSessionKey;
	}

	public void setSessionSecret(String pSessionSecret) {
		_sessionSecret = pSessionSecret;
	}

	public void setStripeMembers(List<StripeMember> pStripeMembers) {
		_stripeMembers = pStripeMembers;
	}

	public void setUserId(String userId) {
		this._userId = userId;
	}


}
