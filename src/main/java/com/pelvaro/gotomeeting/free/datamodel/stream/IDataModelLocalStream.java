/*
 * Adds the calls that publish the local stream and switch its audio and video.
 */
package com.pelvaro.gotomeeting.free.datamodel.stream;

public interface IDataModelLocalStream extends IDataModelStream
{
    void postLocalStream();

    void setAudioState(Boolean enabled);
    void setVideoState(Boolean enabled);
}
