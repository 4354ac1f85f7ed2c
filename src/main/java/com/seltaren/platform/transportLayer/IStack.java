package com.seltaren.platform.transportLayer;

/**
 * One layer in a chain linked to its top and bottom stacks.
 */
public interface IStack {
	public void push(PacketList list);
	public void handleInBound(int event);
	public void setBottomStack(IStack bottom);
	public void setTopStack(IStack top);
	public IStack getTopStack();
	public IStack getTopStackUsingId(Object id);
	public void setTopStackUsingId(IStack top, Object id);
	// Drain and fill the given PacketList
	public void pull(PacketList list);
	public void handleOutBound(int event);
	 // Access the next IStack in the chain
	public IStack getBottomStack();

}
