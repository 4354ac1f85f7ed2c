/*
 * Session event of type PARTICIPANT_STATUS that carries an int-keyed table of participant status.
 * The constructor replaces the default empty table with the caller's table, and toString appends
 * that table.
 */
package com.seltaren.platform.MCAPI;

import com.seltaren.foundation.utils.IntKeyedHashtable;

/**
 * Session event with participant status data.
 */
public class ParticipantStatusEvent extends MSessionEvent {
        public IntKeyedHashtable participants = new IntKeyedHashtable();
        
        public ParticipantStatusEvent (IMSessionState session, IntKeyedHashtable participants)
        {
            super (session, PARTICIPANT_STATUS);
            this.participants = participants; 
        }
        
        @Override
        public String toString() {
			return super.toString() + " [participant=" + participants + "]";
        }
    }
