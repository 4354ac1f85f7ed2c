package com.pelvaro.commoncomponents.jni;

/**
 * Stand-in for the native image scaler of the CommonComponentsJNI library,
 * which can't be had: the same call, done in plain Java.
 */
public class ImageScalerJNI {

    /**
     * Halves an ARGB image in both directions; each pixel of the result is the
     * mean of a 2x2 block, channel by channel.
     */
    public void downScaleBy2(int[] source, int width, int height, int[] destination) {
        int halfWidth = width / 2;
        for (int y = 0; y < height / 2; y++) {
            for (int x = 0; x < halfWidth; x++) {
                int i = 2 * y * width + 2 * x;
                int[] block = {source[i], source[i + 1], source[i + width], source[i + width + 1]};
                int pixel = 0;
                for (int shift = 0; shift < 32; shift += 8) {
                    int sum = 0;
                    for (int p : block) {
                        sum += (p >>> shift) & 0xff;
                    }
                    pixel |= (sum / 4) << shift;
                }
                destination[y * halfWidth + x] = pixel;
            }
        }
    }
}
