/*
 * Adds read access to a remote stream's audio and video state, plus a listener that receives its
 * events keyed by stream id.
 */
package com.pelvaro.gotomeeting.free.datamodel.stream;

public interface IDataModelRemoteStream extends IDataModelStream
{
    interface Listener
    {
        void onStreamAudioStateUpdated(String streamId, boolean enabled);
        void onStreamEnded(String streamId);
        void onStreamStarted(String streamId, Type type);
        void onStreamVideoStateUpdated(String streamId, boolean enabled);
    }

    boolean getAudioStateEnabled();
    boolean getVideoStateEnabled();
}
