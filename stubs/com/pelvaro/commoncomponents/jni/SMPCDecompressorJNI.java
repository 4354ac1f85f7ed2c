package com.pelvaro.commoncomponents.jni;

/**
 * Stand-in for the native SMPC tile decoder of the CommonComponentsJNI
 * library, which can't be had: the calls that SMPCDecompressor makes, done in
 * plain Java. An indexed layer holds width * bpp / 8 bytes a row, the first
 * pixel in the high bits of a byte; its indexes pick colours of the palette.
 */
public class SMPCDecompressorJNI {

    private static final int BLOCK = 16;

    /** Fills width x height pixels with one colour. */
    public void drawARGB(int[] layer, int offset, int stride, int width, int height, int color) {
        for (int y = 0; y < height; y++) {
            java.util.Arrays.fill(layer, offset + y * stride, offset + y * stride + width, color);
        }
    }

    /** Writes the palette colours of an indexed layer. */
    public void decompressIndexedLayer(int[] layer, int offset, int stride, byte[] data, int width, int height,
            int[] palette, int bpp) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                layer[offset + y * stride + x] = palette[index(data, width, bpp, x, y)];
            }
        }
    }

    /**
     * Writes an indexed layer over natural pixels. The blocks marked in the
     * block map (16x16, row by row) take, in turn, the next block of the
     * natural strip (blocks side by side); there the natural pixel shows where
     * the layer's colour is transparent.
     */
    public void decompressIndexedLayerMergeLayers(int[] layer, int offset, int stride, int[] natural,
            int width, int height, int naturalStride, int naturalFlag, boolean[] blockMap, byte[] data,
            int[] palette, int bpp) {
        int blocksPerRow = width / BLOCK;
        int naturalBlock = 0;
        int[] naturalLeft = new int[blockMap.length];
        for (int b = 0; b < blockMap.length; b++) {
            naturalLeft[b] = blockMap[b] ? BLOCK * naturalBlock++ : -1;
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int color = palette[index(data, width, bpp, x, y)];
                int left = naturalLeft[(y / BLOCK) * blocksPerRow + x / BLOCK];
                if (left >= 0 && (color >>> 24) == 0) {
                    color = natural[(y % BLOCK) * naturalStride + left + x % BLOCK];
                }
                layer[offset + y * stride + x] = color;
            }
        }
    }

    private static int index(byte[] data, int width, int bpp, int x, int y) {
        int bit = (y * width + x) * bpp;
        int shift = 8 - bpp - bit % 8;
        return ((data[bit / 8] & 0xff) >> shift) & ((1 << bpp) - 1);
    }
}
