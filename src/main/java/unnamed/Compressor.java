/*
 * Contract for compressing and restoring byte arrays; either direction may fail with IOException.
 */
package unnamed;

import java.io.IOException;

public interface Compressor {
	public byte[] compress(byte[] buf) throws IOException;
	
	public byte[] decompress(byte[] buf) throws IOException;
}
