package unnamed;

public interface ChannelListener
{
	/**
	 * canHandle and onMessage take an Epoch2, but onRequest takes an int epoch.
	 */
	boolean canHandle(ChannelId id, Epoch2 epoch);
	
	void onMessage(ChannelId id, Epoch2 epoch);
	
	void onRequest(DataPacket request, int epoch);
	
	void onChannelEvent(int type, DataPacket data, int channelId);
}
