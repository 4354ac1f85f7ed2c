/*
 * Groups one participant id with its server connections and ranks members by the summed
 * reachability of those connections.
 */
package com.seltaren.universal.networking.rest.session;

import java.util.List;

public class StripeMember implements Comparable<StripeMember> {
	private Long _participantId;

	private List<NetworkConnection> _networkConnections;

	/**
	 * Uses the same higher-first ordering as NetworkConnection, with a null argument ranked last.
	 */
	public int compareTo(StripeMember sm) {
		return (sm == null ? -1 : (sm.getReachability() - this.getReachability()));
	}

	public List<NetworkConnection> getNetworkConnections() {
		return _networkConnections;
	}

	public Long getParticipantId() {
		return _participantId;
	}

	/**
	 * Adds up each connection's score, so scores of 2 and 3 give 5. The connections must be set
	 * first, or the loop throws NullPointerException.
	 */
	public int getReachability() {
		int p = 0;
		for (NetworkConnection nc: _networkConnections)
			p += nc.getReachability();

		return p;
	}

	public void setNetworkConnections(List<NetworkConnection> networkConnections) {
		_networkConnections = networkConnections;
	}

	public void setParticipantId(Long participantId) {
		_participantId = participantId;
	}

	@Override
	public String toString() {
		return "ID: " + _participantId + "; Servers: " + _networkConnections.toString();
	}
}
