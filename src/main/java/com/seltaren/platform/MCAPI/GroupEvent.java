/*
 * Reports the member IDs of a session group in a "groupMembers" event, holding them in a new
 * IntegerSet built from the given set.
 */
package com.seltaren.platform.MCAPI;

import com.seltaren.foundation.utils.IntegerSet;

public class GroupEvent extends MSessionEvent {

public static final int ePresenters = 5;
public static final int eE2ESecInit = 6;

public int id;
public IntegerSet members;

public GroupEvent(IMSessionState session, int id, IntegerSet members)
{
    super(session, "groupMembers");
    this.id = id;
    this.members = new IntegerSet(members);
}

};
