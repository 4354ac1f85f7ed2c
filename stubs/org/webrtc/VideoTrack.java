// Plain stand-in for the WebRTC media engine (org.webrtc): the served builds carry only native code.
// Renderers are kept; no frames are produced, so none is called.
package org.webrtc;

import java.util.LinkedList;

public class VideoTrack extends MediaStreamTrack {

    private final LinkedList<VideoRenderer> _renderers = new LinkedList<>();

    VideoTrack(String id) {
        super(id);
    }

    public void addRenderer(VideoRenderer renderer) {
        _renderers.add(renderer);
    }

    public void removeRenderer(VideoRenderer renderer) {
        _renderers.remove(renderer);
    }

    @Override
    public void dispose() {
        _renderers.clear();
        super.dispose();
    }
}
