package unnamed;

/**
 * One layer in a chain linked to its upper and bottom stacks.
 */
public interface Stack2 {
	public void push(PacketQueue queue);
	public void onEvent(int evt);
	public void setBottomStack(Stack2 dst);
	public void setUpperStack(Stack2 dst);
	// Drain and fill the given PacketQueue
	public void pull(PacketQueue arg1);
	public void raiseEvent(int e);
	 // Access the next Stack2 in the chain
	public Stack2 getBottomStack();

}
