/*
 * Compresses byte arrays and restores them with java.util.zip. compress deflates at best
 * compression and decompress inflates the result. Each one drains its output through a 1024-byte
 * buffer into a ByteArrayOutputStream. The two work as a pair: decompress expects the zlib-wrapped
 * stream that Deflater writes by default.
 */
package com.seltaren.foundation.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class Compressor {

    public static byte[] compress(byte[] uncompressed_bytes) throws IOException {
        // Need some streams
        Deflater compreser = new Deflater(Deflater.BEST_COMPRESSION);
        compreser.setInput(uncompressed_bytes);
        compreser.finish();
        // The input length is only a starting size; the stream grows if the output is larger.
        ByteArrayOutputStream out_stream = new ByteArrayOutputStream(uncompressed_bytes.length);
        byte[] buffer = new byte[1024];

        // Compress the array
        while (!compreser.finished()) {
            // Each call yields 0 to 1024 bytes. The finish() call above is what lets finished()
            // become true once all input has been flushed.
            int count = compreser.deflate(buffer);
            out_stream.write(buffer, 0, count);
        }
        // end() releases the native zlib memory held by the Deflater.
        compreser.end();
        out_stream.close();
        return out_stream.toByteArray();
    }

    public static byte[] decompress(byte[] wad) throws IOException {
        // Need output stream
        Inflater uncompressor = new Inflater();
        uncompressor.setInput(wad, 0, wad.length);
        ByteArrayOutputStream out_stream = new ByteArrayOutputStream(wad.length);
        byte[] peices = new byte[1024];
        // Uncompress the array.
        while (!uncompressor.finished()) {
            try {
                int count = uncompressor.inflate(peices);
                // Without this check, truncated input would make inflate return 0 forever and the
                // loop would never end. Once input is exhausted or a preset dictionary is
                // required, no further progress is possible.
                if (count == 0 && !uncompressor.finished()
                        && (uncompressor.needsInput() || uncompressor.needsDictionary())) {
                    uncompressor.end();
                    throw new IOException("Incomplete compressed data");
                }
                out_stream.write(peices, 0, count);
            } catch (DataFormatException e) {
                uncompressor.end();
                throw new IOException(e.toString());
            }

        }
        uncompressor.end();
        out_stream.close();
        byte[] result = out_stream.toByteArray();
        return result;
    }

}
