package com.pelvaro.gotomeeting.free.signaling;

public interface ISignalingStream extends ISignalingComponent {

    public static interface Listener
	{
        public void onStreamStarted();
        public void onStreamEnded();
        /**
         * Audio and video changes arrive separately, each carrying only the new enabled flag.
         */
        public void onAudioStateUpdated(boolean audioEnabled);
        public void onVideoStateUpdated(boolean videoEnabled);
	}

    public void postLocalAudioState(boolean audioEnabled);
    public void postLocalVideoState(boolean videoEnabled);
    /**
     * videoEnabled and audioEnabled are independent flags. streamType and type are posted along
     * with the stream.
     */
    public void postLocalStream(boolean videoEnabled, boolean audioEnabled, String streamType, String type);
    public void postLocalStreamEnded();
}
