/*
 * Callbacks a shared space makes per object name: removal, local change, remote change and a reset
 * of the whole space.
 */
package unnamed;

public interface SharedSpaceListener
	{
	public void onObjectRemoved (String name, int participantId);
	
	public void onLocalObjectChanged (String name, int participantId, XmlStruct container);
	
	public void onRemoteObjectChanged (String name, int participantId, XmlStruct container);
	
	public void onSpaceReset ();
	}
