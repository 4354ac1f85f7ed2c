package unnamed;

/**
 * Receiver of Log2 output; getLogLevel is the lowest level it wants, which feeds Log2's threshold.
 */
public interface LogSink
{
	public int getLogLevel();
	
	// messages are already formatted and guaranteed loggable
	public void write(int level, String formattedMsg);
}
