/*
 * Holds one participant's activity, liveness and role for the session roster, and renders them as
 * a short line of text.
 */
package com.seltaren.platform.MCAPI;

/**
 * The roster state of a participant.
 **/
public class ParticipantState {

	public static final int eUnknown = 0;
	public static final int eRoleParticipant = 272; //'P';
	public static final int eRoleSuperuser = 273; //'S';
	public static final int eRoleAuthor = 274; //'A';
	
	static public char b2c(boolean b) { return b?'T':'F'; }
	/**
	 * Example: active true, live false, role 273 prints "active=T live=F role=S"; any other role
	 * prints '?'.
	 */
	static public char r2c(int r) { 
		char role= '?';
		switch (r) {
		case eRoleAuthor:role='A';break;
		case eRoleParticipant:role='P';break;
		case eRoleSuperuser:role='S';break;
		}
		return role;
	}
	public boolean isActive = false;
	public boolean isLive = false;
	public int role = eUnknown;
	
	public String toString() { return "active="+b2c(isActive)+" live="+b2c(isLive)+" role="+r2c(role); }
}
