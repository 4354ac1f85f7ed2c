package unnamed;

/** Identifies a channel manager.
 */
public interface ChannelInfo extends Subscriptions {
	public String getName();
	public int getId();
	/**
	 * Both times are longs whose units the implementation sets.
	 */
	long getCreatedTime();
	public long getExpiryTime();
}
