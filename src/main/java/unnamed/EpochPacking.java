/*
 * Packs an 8-bit channel ID into bits 56 to 63 of a long and a 32-bit ICV into bits 24 to 55, and
 * unpacks them.
 */
package unnamed;

public class EpochPacking {

	public static long packEpoch(int chid, int icv) {
		return ((long) (chid) << 56) | ((long) (icv) << 24) & 0xFFFFFFFFFFFFFFL;
	}

	public static int unpackChannel(long epochIcv) {
		return (int) ((epochIcv >> 56) & 0xFFL);
	}

	public static int unpackEpoch(long epochIcv) {
		return (int) ((epochIcv >> 24) & 0xFFFFFFFFL);
	}
	
}
