package unnamed;

/**
 * Session event that also carries its source and the source's name.
 */
public class SessionEvent2 extends SessionEvent {
		public ChannelInfo source;
		public String sourceName;
		
		public SessionEvent2 (ChannelInfo source, String event)
		{
			super (event);
			this.source = source;
			// The name is captured at construction, so it reflects the source's state at that
			// moment.
			this.sourceName = source.getName();
		}
	}
