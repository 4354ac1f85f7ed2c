/*
 * Contract for a startable stream that delivers keyed XML data, tagged with a slot, to listeners
 * registered by key.
 */
package unnamed;

public interface SharedObjectStream
	{
	public static interface StreamListener
		{
		public void onObject (int slot, String key, XmlStruct data);
		}
	
	public void start ();
	
	public void stop ();
	
	public void addListener (String key, StreamListener l);
	
	public void deliver (int slot, String key, XmlStruct data);
	}
