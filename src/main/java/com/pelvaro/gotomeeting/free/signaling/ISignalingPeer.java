package com.pelvaro.gotomeeting.free.signaling;

import com.pelvaro.gotomeeting.free.datamodel.stream.IDataModelStream;

public interface ISignalingPeer extends ISignalingComponent {

    public static interface Listener
	{
        public void onPeerConnected();
        public void onPeerDisconnected();
        /**
         * publisherId names the peer that added the stream. Type and StreamType are separate
         * IDataModelStream enums.
         */
        public void onStreamAdded(String publisherId, IDataModelStream.Type type, IDataModelStream.StreamType streamType);
        public void onSuccessfullyPosted();
	}

    public void listenForStreams();
	public void postLocalPeer();
    public void postLocalPeerLeft();
}
