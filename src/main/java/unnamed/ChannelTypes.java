/*
 * Maps a CarryPolicy mode to channel type 1 to 4 and back; an unmatched mode gives 0, and an
 * unknown type logs a warning and gives null.
 */
package unnamed;

public class ChannelTypes {

	public static int toChannelType(CarryPolicy policy) {
		return (policy.isPeerMode()) ? 1 :
			(policy.isRemoteMode()) ? 2 :
			(policy.isBothMode()) ? 3 :
			(policy.isLocalMode()) ? 4 :
			0;
	}
	
	public static CarryPolicy toProperties(int channelType) {
		CarryPolicy policy;
		switch (channelType) {
		case 1:
			policy = new CarryPolicy(2);
			break;
		case 2:
			policy = new CarryPolicy(1);
			break;
		case 3:
			policy = new CarryPolicy(3);
			break;
		case 4:
			policy = new CarryPolicy(0);
			break;
		default:
			Log2.warn("MChannelParams.toProperties: unknown channel type " + channelType);
			policy = null;
		}
		return policy;
	}

}
