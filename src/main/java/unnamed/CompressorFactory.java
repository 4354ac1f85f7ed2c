/*
 * Supplies Compressor instances; SharedObjectPacket asks for a new one on every encode and decode.
 */
package unnamed;

public interface CompressorFactory {
	public Compressor createCompressor();
}
