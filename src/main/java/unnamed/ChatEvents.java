/*
 * Declares the callback that hands each parsed chat container to its consumer.
 */
package unnamed;

public interface ChatEvents {

	public static interface ContainerListener {
		public void onContainer(int participantId, int channelType, XmlStruct container);
	}
}
