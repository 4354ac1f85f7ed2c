package unnamed;

/** Opens, looks up and closes channels.
 */
public interface ChannelManager extends ChannelInfo {
	public Channel2 openChannel(int targetId, int channelId, int receiveSize);
	/**
	 * Single-set variant; openChannelWithEpochs takes separate sending and receiving sets.
	 */
	public Channel2 openChannelWithEpoch(int targetId, int channelType, IntSet epochIds);
	/** Opens a channel with the given epoch sets
	 * for sending and for receiving.
	 */
	public Channel2 openChannelWithEpochs(int targetId, IntSet epochLo, IntSet epochHi);

	public void closeAll();

	/**
	 * channelType uses the numbering of ChannelTypes.toChannelType.
	 */
	public void setChannelParams(int channelType, int maxSize);
	void setChannelEpoch(int channelType, IntSet epochLo);
	void addListener(TransportType listener);
	void setHandler(SessionParams commHandler);
	Channel2 getChannel(int targetId, int channelId);
	public void removeChannel(int targetId);
}
