/*
 * Decodes one compressed screen composition into a caller-supplied ARGB int array.
 * decodeComposition reads a header byte whose top three bits pick the composition type: a solid
 * fill, a bitmap decoded through SmpcLayerDecoder and BitmapFactory, a zlib-compressed
 * palette-indexed layer, or that indexed layer merged with a strip of 16x16 bitmap tiles chosen by
 * a block map. The byte arrays, the pixel cache and the LayerBuffer are instance state that grows
 * on demand and is reused from call to call. The native methods write the final pixels.
 */
package com.seltaren.shared.smpc;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.seltaren.foundation.utils.DataBuffer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.zip.InflaterInputStream;

import unnamed.SmpcFormatException;
import unnamed.SmpcLayerDecoder;

public class SMPCDecompressor {
    private final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    private int[] pixelCache = new int[0];
    private LayerBuffer layer;
    private DataBuffer bitmapBuffer;
    private byte[] scratch;
    private byte[] tempStorage;
    private byte[] colorMapBytes;

    public SMPCDecompressor() {
        layer = new LayerBuffer();
        bitmapBuffer = new DataBuffer();
        scratch = new byte[0];
        // Handed to BitmapFactory as inTempStorage, so every decode reuses this 32 KB array
        // instead of allocating its own.
        tempStorage = new byte[32 * 1024];
        colorMapBytes = new byte[0];
        decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        decodeOptions.inTempStorage = tempStorage;
    }

    /**
     * Rounds up to the next multiple of 16 so widths cover whole 16-pixel blocks. For example, 100
     * has remainder 4 and becomes 112, while 96 is returned unchanged.
     */
    public static int alignToMultipleOf16(int x) {
        int rem = x % 16;
        return (rem == 0) ? x : x + (16 - rem);
    }

    public static int alignToBlockSize16(int y) {
        int rem = y % 16;
        return (rem == 0) ? y : y + (16 - rem);
    }

    /**
     * Consumes every remaining byte of source. The bytes are copied into scratch, expanded by
     * SmpcLayerDecoder into bitmapBuffer, and that output is decoded by BitmapFactory as
     * ARGB_8888. Width and height are used only by the layer decoder.
     */
    protected Bitmap decodeBitmap(int width, int height, DataBuffer source) throws Exception {
        bitmapBuffer.rewind();


        if (scratch.length < source.remaining())
            scratch = new byte[source.remaining()];

        source.readFully(scratch, 0, source.remaining());
        SmpcLayerDecoder.decode(bitmapBuffer, scratch, width, height);

        return BitmapFactory.decodeByteArray(bitmapBuffer.getBytes(), 0, bitmapBuffer.remaining(), decodeOptions);
    }

    /**
     * Reads an indexed layer in this order: one byte holding the color count minus one, three RGB
     * bytes per color, an unsigned short giving the compressed block length, then zlib data. It
     * fills the shared layer's palette, colorDepth and pixels.
     */
    protected LayerBuffer readLayerData(LayerBuffer layer, int width, int height, DataBuffer source, int paletteIndex0) throws Exception {
        // n ranges from 1 to 256. Two colors give 1 bit per pixel, 3 to 4 give 2, 5 to 16 give 4,
        // and 17 to 256 give 8. A single color is rejected.
        int n = source.readUnsignedByte() + 1;
        int colorMapLength = n * 3;

        // Keep the bit depth at the closest multiple of powers of 2
        if (n > 16)
            layer.colorDepth = 8;
        else if (n > 4)
            layer.colorDepth = 4;
        else if (n > 2)
            layer.colorDepth = 2;
        else if (n > 1)
            layer.colorDepth = 1;
        else
            throw new SmpcFormatException("Invalid number of colors in the color map");

        // Color map
        layer.palette = new int[n];

        if (colorMapBytes.length < colorMapLength)
            colorMapBytes = new byte[colorMapLength];

        source.readFully(colorMapBytes, 0, colorMapLength);
        for (int i = 0; i < n; i++) {
            int idx = i * 3;
            int color = 0xFF000000 |
                    (colorMapBytes[idx] & 0xFF) << 16 |
                    (colorMapBytes[idx + 1] & 0xFF) << 8 |
                    (colorMapBytes[idx + 2] & 0xFF);

            // A palette color equal to paletteIndex0 becomes 0, which is fully transparent. Built
            // colors always have alpha 0xFF, so when paletteIndex0 is 0, as for type 2, nothing is
            // replaced.
            if (color == paletteIndex0)
                layer.palette[i] = 0;
            else
                layer.palette[i] = color;
        }

        // Compressed data
        if (source.remaining() <= 0)
            throw new IOException("Synthetic layer payload cannot have a 0 length");

        // This is the length of the compressed block. After inflating, it moves the read position
        // to just past the block, because every remaining byte is copied out below.
        int remainingBytes = source.readUnsignedShort();
        int startPos = source.getPosition();
        // Each row gets width divided by pixels per byte, plus one extra byte. For example, width
        // 112 at 2 bits is 4 pixels per byte, giving 28 + 1 = 29 bytes per row, so height 32 needs
        // 928 bytes.
        int inflatedSize = ((width / (8 / layer.colorDepth)) + 1) * height;
        int len = source.remaining();
        byte[] bytes = new byte[len];
        source.readFully(bytes, 0, len);
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
        InflaterInputStream inflater = new InflaterInputStream(dis);
        layer.ensureCapacity(inflatedSize);

        // Check for EOF to prevent infinite loop if stream claims to have more data
        try {
            // InflaterInputStream.read can return fewer bytes than asked, so reading repeats until
            // inflatedSize bytes are in layer.pixels.
            for (int count = 0; inflatedSize > count; ) {
                int read = inflater.read(layer.pixels, count, inflatedSize - count);
                if (read == -1)
                    throw new IOException(String.format("EOF reached on inflator, but more data expected (read %d, expected %d).", count, inflatedSize));

                count += read;

            }
        } finally {
            inflater.close();
        }

        source.setPosition(startPos + remainingBytes);
        return layer;
    }

    protected void drawSolid(int layerBuffer[], int x, int y, int rgba) {
        drawARGB(layerBuffer, 0, x, x, y, rgba);
    }

    protected void drawBitmapLayer(int[] layerBuffer, int width, int height, DataBuffer buffer) throws Exception {
        final Bitmap bitmap = decodeBitmap(width, height, buffer);
        // Copies the bitmap at its own width and height using width as the row stride, then
        // recycles the bitmap to free its pixel memory at once.
        bitmap.getPixels(layerBuffer, 0, width, 0, 0, bitmap.getWidth(), bitmap.getHeight());
        bitmap.recycle();
    }

    protected void drawRawIndexedLayer(int[] layerBuffer, int width, int height, DataBuffer buffer, int paletteIndex0) throws Exception {
        drawIndexedLayer(layerBuffer, width, height, buffer, paletteIndex0);
    }

    /**
     * Stride and height are first rounded up to multiples of 16, so the block count comes out
     * whole. The read position is put back only when the draw call returns normally; if it throws,
     * the buffer stays where decoding stopped.
     */
    public void decodeComposition(int[] layerBuffer, DataBuffer buffer, int stride, int height) throws Exception {
        stride = alignToMultipleOf16(stride);
        height = alignToBlockSize16(height);

        // Store the start position because drawing functions change it
        int start = buffer.getPosition();

        // Check data
        int b = buffer.readUnsignedByte();
        int paletteIndex0 = 0;
        // The top three header bits select the type, giving a value from 0 to 7. For example, 0x60
        // gives 3, and values 4 through 7 are rejected below.
        int compositionType = b >>> 5;

        // Only the solid and merged types carry an RGB color after the header, and it is made
        // opaque. For types 1 and 2, paletteIndex0 stays 0.
        if (compositionType == 3 || compositionType == 0) {
            int r = buffer.readUnsignedByte();
            int g = buffer.readUnsignedByte();
            int bb = buffer.readUnsignedByte();
            paletteIndex0 = 0xFF000000 | (r << 16) | (g << 8) | bb;
        }

        // Call the appropriate drawing function
        switch (compositionType) {
            case 0:
                drawSolid(layerBuffer, stride, height, paletteIndex0);
                break;
            case 1:
                drawBitmapLayer(layerBuffer, stride, height, buffer);
                break;
            case 2:
                drawRawIndexedLayer(layerBuffer, stride, height, buffer, paletteIndex0);
                break;
            case 3:
                drawMergedLayer(layerBuffer, stride, height, buffer, paletteIndex0);
                break;
            default:
                throw new SmpcFormatException("Invalid composition type: " + compositionType);
        }

        // Restore saved position
        buffer.setPosition(start);
    }

    /**
     * Unpacks one bit per block, lowest bit first, from as many bytes as needed. For example, 10
     * blocks read two bytes, using all 8 bits of the first and the two lowest bits of the second.
     * The number of set bits must equal naturalBlocks, or the map is rejected.
     */
    protected boolean[] readBlockMap(int totalBlocks, DataBuffer source, int naturalBlocks) throws Exception {
        if (totalBlocks <= 0)
            throw new SmpcFormatException("Invalid number of blocks in the block map");

        int counter = 0;
        int j = 0;
        boolean[] blockMap = new boolean[totalBlocks];

        do {
            int bi = source.readUnsignedByte();

            for (int i = 0; i < 8; i++) {
                if (j >= totalBlocks)
                    break;

                blockMap[j++] = (((bi >> i) & 0x01) == 1 ? true : false);

                if (blockMap[j - 1])
                    counter++;
            }
        } while (j < totalBlocks);

        if (counter != naturalBlocks)
            throw new SmpcFormatException("Invalid number of natural blocks");

        return blockMap;
    }

    protected void drawMergedLayer(int layerBuffer[], int width, int height, DataBuffer buffer, int paletteIndex0) throws Exception {
        LayerBuffer layer = readLayerData(this.layer, width, height, buffer, paletteIndex0);

        // There are between 1 and 256 tiles. The block map covers width*height/256 blocks, so
        // 320x240 gives 20*15 = 300. The bitmap that follows is naturalBlocks*16 pixels wide and
        // 16 high, and it consumes the rest of the buffer.
        int naturalBlocks = buffer.readUnsignedByte() + 1;
        boolean[] blockMap = readBlockMap(width * height / 16 / 16, buffer, naturalBlocks);
        Bitmap bitmap = decodeBitmap(naturalBlocks * 16, 16, buffer);

        int pixelsCount = bitmap.getWidth() * bitmap.getHeight();
        if (pixelCache.length < pixelsCount)
            pixelCache = new int[pixelsCount];

        bitmap.getPixels(pixelCache, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

        // Becomes 0 when palette entry 0 was cleared to transparent because it matched
        // paletteIndex0. The native merge receives it as naturalFlag.
        int recurse = 1;
        if (layer.palette[0] == 0)
            recurse = 0;

        decompressIndexedLayerMergeLayers(layerBuffer, 0, width, pixelCache, width, height, bitmap.getWidth(), recurse, blockMap, layer.pixels, layer.palette, layer.colorDepth);
        bitmap.recycle();
    }

    protected void drawIndexedLayer(int[] layerBuffer, int width, int height, DataBuffer buffer, int paletteIndex0) throws Exception {
        LayerBuffer layer = readLayerData(this.layer, width, height, buffer, paletteIndex0);
        decompressIndexedLayer(layerBuffer, 0, width, layer.pixels, width, height, layer.palette, layer.colorDepth);
    }

    protected native void drawARGB(int[] layerBuffer, int offset, int stride, int width, int height, int color);

    protected native void decompressIndexedLayer(int[] layerBuffer, int offset, int stride, byte[] data, int width, int height, int[] palette, int bpp);

    protected native void decompressIndexedLayerMergeLayers(int[] layerBuffer, int offset, int stride, int[] mergeData, int mergeWidth, int height, int mergeStride, int naturalFlag, boolean[] blockMap, byte[] rawIndexData, int[] palette, int bpp);

    /**
     * Holds the most recently read indexed layer. A single instance is reused, so each read
     * overwrites its contents.
     */
    class LayerBuffer {
        public int colorDepth;
        public int[] palette;
        public byte[] pixels;

        public LayerBuffer() {
            pixels = new byte[32 * 1024];
        }

        /**
         * Grows to exactly maxLength, keeping the old bytes, and never shrinks.
         */
        public void ensureCapacity(int maxLength) {
            if (pixels.length < maxLength) {
                byte[] original = pixels;
                pixels = new byte[maxLength];
                System.arraycopy(original, 0, pixels, 0, original.length);
            }
        }
    }
}
