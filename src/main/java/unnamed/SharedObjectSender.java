/*
 * Contract for sending keyed XML data and registering listeners on a numbered slot.
 */
package unnamed;

public interface SharedObjectSender
	{
	public static interface SharedObjectListener
		{
		public void onObject (int slot, String key, XmlStruct data);
		}
	
	public void send (String key, XmlStruct data);
	
	public void addListener (int slot, SharedObjectListener listener);
	}
