/*
 * Declares a lookup from an integer participant id to its name.
 */
package com.seltaren.sharedlib.shared;

public interface IParticipantNameMap {

	public String getName(int id);

}
