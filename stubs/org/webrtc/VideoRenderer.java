// Plain stand-in for the WebRTC media engine (org.webrtc): the served builds carry only native code.
// No frames are produced, so a renderer's callbacks are never called.
package org.webrtc;

public class VideoRenderer {

    public interface Callbacks {
        void renderFrame(I420Frame frame);

        boolean canApplyRotation();
    }

    /** One video frame in I420 (YUV 4:2:0) planes. */
    public static class I420Frame {
        public final int width;
        public final int height;

        public I420Frame(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    private final Callbacks _callbacks;

    public VideoRenderer(Callbacks callbacks) {
        _callbacks = callbacks;
    }
}
