package com.pelvaro.gotomeeting.free.signaling;

import com.pelvaro.gotomeeting.free.datamodel.stream.IDataModelStream;

public interface ISignalingPeer extends ISignalingComponent {

    public static interface Listener
	{
        public void onPeerConnected();
        public void onPeerDisconnected();
        /**
         * streamId names the stream that the peer added. Type and StreamType are separate
         * IDataModelStream enums.
         */
        public void onStreamAdded(String streamId, IDataModelStream.Type type, IDataModelStream.StreamType streamType);
        public void onSuccessfullyPosted();
	}

    public void listenForStreams();
	public void postLocalPeer();
    public void postLocalPeerLeft();
}
