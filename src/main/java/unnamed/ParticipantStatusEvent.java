package unnamed;

/**
 * Session event with participant status data.
 */
public class ParticipantStatusEvent extends SessionEvent2 {
        public IntKeyMap participants = new IntKeyMap();
        
        public ParticipantStatusEvent (ChannelInfo source, IntKeyMap participants)
        {
            super (source, "participantStatus");
            // The map is shared, not copied, so later status updates show through this event.
            this.participants = participants; 
        }
        
        @Override
        public String toString() {
			return super.toString() + " [participant=" + participants + "]";
        }
    }
