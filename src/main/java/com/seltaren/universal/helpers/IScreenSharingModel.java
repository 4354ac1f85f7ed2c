package com.seltaren.universal.helpers;

import com.seltaren.universal.helpers.screencapture.rendering.TiledImageInfo;
import com.seltaren.universal.util.IObserver;

/**
 * The model for the Screen Sharing tab.
 */
public interface IScreenSharingModel
{
    /** Defines an interface for listening to an IScreenSharingModel. */
    public interface Listener extends IImageEpochProcessor.Listener
    {
    }

    /** Adds an IObserver to the IScreenSharingModel. */
    void addScreenSharingObserver(IObserver<TiledImageInfo> observer);

    /** Performs any necessary cleanup. */
    void dispose();

    /** Performs any necessary initialization. */
    void init();

    /** Determines whether any sharing participants exist in the meeting. */
    boolean isScreenSharing();

    /** Registers an event listener with the IScreenSharingModel. */
    void registerEventListener(Listener listener);

    /** Removes an IObserver from the IScreenSharingModel. */
    void removeScreenSharingObserver(IObserver<TiledImageInfo> observer);

    /** Unregisters an event listener from the IScreenSharingModel. */
    void unregisterEventListener();
}
