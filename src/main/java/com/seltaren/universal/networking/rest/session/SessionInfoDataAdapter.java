/*
 * Turns a session-info JSON object into a SessionInfo. setSessionInfo reads the tokens and
 * required session fields, then builds StripeMember and NetworkConnection lists from the nested
 * arrays. From those it derives the role, role token, server endpoint, participant id, session key
 * and user id, and getSessionInfo returns the result. Any parsing or lookup failure along the way
 * is logged and surfaces as an IOException.
 */
package com.seltaren.universal.networking.rest.session;

import android.util.Base64;
import android.webkit.URLUtil;

import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.networking.rest.ISessionInfo;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SessionInfoDataAdapter
{
	/**
	 * Role codes stored through setRole once the adapter has chosen which token to decode.
	 */
	private static final int ROLE_ATTENDEE = 0;
	private static final int ROLE_PANELIST = 1;
	private static final int ROLE_ORGANIZER = 2;

	private ISessionInfo _sessionInfo;

	public ISessionInfo getSessionInfo()
	{
		return _sessionInfo;
	}

	public void setSessionInfo(JSONObject json) throws IOException
	{
		try
		{
			// The new object is assigned before parsing, so after a failure getSessionInfo returns
			// this partly filled object rather than the previous one.
			_sessionInfo = new SessionInfo();

			// Each pair of alternative keys is tried in order: attendeeRoleToken wins over
			// attendeeToken, and delegationToken wins over DT.
			if (json.has("attendeeRoleToken"))
			{
				_sessionInfo.setAttendeeRoleToken(json.getString("attendeeRoleToken"));
			}
			else if (json.has("attendeeToken"))
			{
				_sessionInfo.setAttendeeRoleToken(json.getString("attendeeToken"));
			}

			if (json.has("organizerToken"))
			{
				_sessionInfo.setOrganizerToken(json.getString("organizerToken"));
			}

			if (json.has("delegationToken"))
			{
				_sessionInfo.setDelegationToken(json.getString("delegationToken"));
			}
			else if (json.has("DT"))
			{
				_sessionInfo.setDelegationToken(json.getString("DT"));
			}

			// These four keys are required. JSONObject's getters throw when one is missing or has
			// the wrong type, and the catch turns that into an IOException.
			_sessionInfo.setSessionId(json.getString("sessionId"));

			_sessionInfo.setSessionSecret(json.getString("sessionSecret"));

			_sessionInfo.setCommProtocolVersion(json.getInt("commProtocolVersion"));

			_sessionInfo.setNativeEPVersion(json.getInt("nativeEPVersion"));

			List<StripeMember> stripeMembers = new LinkedList<StripeMember>();

			if (json.has("stripeMembers"))
			{
				JSONArray jsonStripeMembers = json.getJSONArray("stripeMembers");
				for (int i = 0, lim = jsonStripeMembers.length(); i < lim; i++)
				{
					StripeMember member = new StripeMember();
					JSONObject jsonStripeMember = jsonStripeMembers.getJSONObject(i);
					member.setParticipantId(jsonStripeMember.getLong("participantId"));

					List<NetworkConnection> networkConnections = new LinkedList<NetworkConnection>();

					// the list of servers is keyed either by "servers" or by "networkConnections"
					JSONArray jsonMemberServers = null;

					if (jsonStripeMember.has("servers"))
					{
						jsonMemberServers = jsonStripeMember.getJSONArray("servers");
					}
					else
					{
						// When neither key is present, getJSONArray throws and the whole parse
						// fails.
						jsonMemberServers = jsonStripeMember.getJSONArray("networkConnections");
					}

					for (int j = 0, lim2 = jsonMemberServers.length(); j < lim2; j++)
					{
						NetworkConnection netConn = new NetworkConnection();
						JSONObject jsonMemberServer = jsonMemberServers.getJSONObject(j);

						netConn.setIpAddress(jsonMemberServer.getString("ipAddress"));
						netConn.setName(jsonMemberServer.getString("name"));
						netConn.setDnsName(jsonMemberServer.getString("dnsName"));

						List<Integer> ports = new LinkedList<Integer>();
						JSONArray jsonMemberServerPorts = jsonMemberServer.getJSONArray("ports");

						for (int k = 0, lim3 = jsonMemberServerPorts.length(); k < lim3; k++)
						{
							ports.add(jsonMemberServerPorts.getInt(k));
						}

						netConn.setPorts(ports);

						networkConnections.add(netConn);
					}

					member.setNetworkConnections(networkConnections);
					stripeMembers.add(member);
				}

				_sessionInfo.setStripeMembers(stripeMembers);
			}

			// Extract the role token from either the organizer or the attendee token
			byte[] untokenizedAuthToken;

			// The organizer token takes precedence. If neither token is set, the attendee getter
			// returns null and the call throws.
			if (_sessionInfo.getOrganizerToken() == null)
			{
				// The text is URL-decoded first, then Base64-decoded with flags 0
				// (Base64.DEFAULT).
				untokenizedAuthToken = Base64.decode(URLUtil.decode(_sessionInfo.getAttendeeRoleToken().getBytes()), 0);
				_sessionInfo.setRole(ROLE_ATTENDEE);
			}
			else
			{
				untokenizedAuthToken = Base64.decode(URLUtil.decode(_sessionInfo.getOrganizerToken().getBytes()), 0);
				_sessionInfo.setRole(ROLE_ORGANIZER);
			}

			// Peel off the high order byte which signifies the role
			byte[] untokenizedRoleToken = new byte[untokenizedAuthToken.length - 1];
			// A decoded token of 17 bytes leaves a 16-byte role token. An empty decoded token
			// makes the array size -1, which throws.
			System.arraycopy(untokenizedAuthToken, 1, untokenizedRoleToken, 0, (untokenizedAuthToken.length - 1));
			_sessionInfo.setRoleToken(untokenizedRoleToken);

			// Now extract server info from the first stripe member, connection and port
			StripeMember sm = _sessionInfo.getStripeMembers().get(0);
			NetworkConnection nc = sm.getNetworkConnections().get(0);
			// Only the first member, first connection and first port are used, and an empty list
			// at any level throws IndexOutOfBoundsException. The port goes through toString
			// because setServerPort parses text.
			_sessionInfo.setServerPort((nc.getPorts().get(0)).toString());
			_sessionInfo.setServerIP(nc.getIpAddress());

			// intValue narrows the long id to fit the Integer field, while the user id below keeps
			// the full long value.
			_sessionInfo.setParticipantId(sm.getParticipantId().intValue());

			// Get the session id as a long
			_sessionInfo.setSessionKey(Long.parseLong(_sessionInfo.getSessionId()));

			// Set the user id simply as Long.toString(participantId)
			_sessionInfo.setUserId(Long.toString(sm.getParticipantId()));

		}
		catch (Exception e)
		{
			Log.error("Could not construct SessionInfo object", e);
			throw new IOException("Could not construct Domain objects");
		}
	}
}
