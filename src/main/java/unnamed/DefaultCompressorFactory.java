/*
 * Default factory that returns a new DeflateCompressor on each call.
 */
package unnamed;

public class DefaultCompressorFactory implements CompressorFactory {

	@Override
	public Compressor createCompressor() {
		return new DeflateCompressor();
	}

}
