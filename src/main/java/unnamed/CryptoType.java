package unnamed;

public class CryptoType {
	
	/**
	 * AesHmacCrypto compares these by identity, so only these instances select a cipher or MAC.
	 */
	public static final CryptoType NO_CIPHER = new CryptoType(1, 0, 0);
	
	public static final CryptoType AES_CTR = new CryptoType(1, 1, 2);
	
	public static final CryptoType NO_MAC = new CryptoType(3, 0, 0);
	
	public static final CryptoType HMAC_SHA1 = new CryptoType(3, 1, 1);
	
	private int family;
	private int keyed;
	private int tagBytes;
	
	public CryptoType(int family, int keyed, int tagBytes) {
		this.family = family;
		this.keyed = keyed;
		this.tagBytes = tagBytes;
	}

	
}
