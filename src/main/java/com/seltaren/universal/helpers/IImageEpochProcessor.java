package com.seltaren.universal.helpers;

import com.seltaren.platform.MCAPI.IChannelListener;
import com.seltaren.universal.helpers.screencapture.rendering.TiledImageInfo;
import com.seltaren.universal.util.IObservable;

/**
 * Provides a flexible communication abstract for IImageEpochProcessor.
 * 
 */
public interface IImageEpochProcessor extends IObservable<TiledImageInfo>, IChannelListener
{
	public boolean isScreenSharing();
    /**
     * Only one listener at a time. The implementation throws on a second registration and holds
     * the listener weakly.
     */
    public void registerEventListener(Listener listener);
    /**
     * The current listener gets onScreenSharingStopped before it is removed.
     */
    public void unregisterEventListener();

    /** Defines an interface for listening to an IImageEpochProcessor. */
    public interface Listener
    {
        /** Event fired when the IImageEpochProcessor begins screen sharing. */
        void onScreenSharingStarted();
        /** Event fired when the IImageEpochProcessor stops screen sharing. */
        void onScreenSharingStopped();
    }
}
