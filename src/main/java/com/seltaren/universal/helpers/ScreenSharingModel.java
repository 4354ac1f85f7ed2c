package com.seltaren.universal.helpers;

import com.seltaren.platform.MCAPI.IChannelListener;
import com.seltaren.platform.MCAPI.IMChannel;
import com.seltaren.universal.helpers.screencapture.rendering.TiledImageInfo;
import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.models.MeetingModel;
import com.seltaren.universal.util.IObserver;

/**
 * Singleton that receives screen images from the current presenter's channel. Session events
 * arrive only between init and dispose.
 */
public class ScreenSharingModel implements IScreenSharingModel
{
    /**
     * Presenter changes are ignored until joinSucceeded sets _inSession, and again after dispose
     * clears it.
     */
    private class SessionListener extends MSessionListener
    {
        boolean _inSession = false;
        
        public synchronized void dispose()
        {
            _inSession = false;
        }

        @Override
        public void joinSucceeded()
        {
            Log.debug("ScreenSharingModel.joinSucceeded()");
            _inSession = true;
            // A presenter ID of 0 means there is no presenter, so nothing is joined.
            int currentPresenter = MeetingModel.getInstance().getSessionInfo()
                            .getPresenterId();
            // If there is a presenter go ahead and change the presenter
            // setittings
            if (currentPresenter != 0)
            {
                presenterChanged(currentPresenter);
            }
        }

        /*
         * Screen Sharing relies on the presenter ID to operate but could be
         * expanded to perform tasks with different family IDs.
         */
        @Override
        public synchronized void presenterChanged(int presenter)
        {
            Log.debug("ScreenSharingModel.presenterChanged()");
            if (_inSession)
            {
                // Stop must come first: joinCurrentPresenterChannel skips the join while the old
                // channel is still set, so the new presenter's channel would never be joined.
                stopScreenSharing();
                startScreenSharing();
            }
        }
    }

    // Singleton
    private static IScreenSharingModel _instance;

    public static synchronized IScreenSharingModel getInstance()
    {
        if (_instance == null)
        {
            _instance = new ScreenSharingModel();
        }
        return _instance;
    }

    /*
     * Responsible for getting spans from the channel and decompressing them.
     */
    private IImageEpochProcessor          _imageEpochProcessor;
    private IImageEpochProcessorFactory   _iepFactory;
    private SessionListener               _sessionListener;
    private IObserver<TiledImageInfo>     _observer;
    // Channel where spans are coming from.
    private IMChannel                     _screenSharingChannel;
    private IScreenSharingModel.Listener  _listener;

    private ScreenSharingModel()
    {
        _sessionListener = new SessionListener();
        _iepFactory = new ImageEpochProcessorFactory();
    }

    /*
     * Joins the channel when screen sharing starts. Since screen sharing is
     * governed by the presenter channel this method joins the presenter channel
     * and starts listening for spans.
     */
    private void joinCurrentPresenterChannel(int presenter)
    {
        Log.debug("ScreenSharingModel.joinCurrentPresenterChannel() presenter: "
                        + presenter);
        // If the _imageEpochProcessor hasn't been created yet create it.
        if (_imageEpochProcessor == null)
        {
            // Create new image epoch processor
            _imageEpochProcessor = _iepFactory.create();
            // An observer and listener registered earlier are attached to each new processor, so
            // they carry over across stop/start cycles.
            if (_observer != null)
            {
                _imageEpochProcessor.addObserver(_observer);
            }

            if (_listener != null)
            {
                _imageEpochProcessor.registerEventListener(_listener);
            }

        }

        // Join the presenter channel (channel 15, type 1)
        if (_screenSharingChannel == null)
        {
            // The processor is the channel listener. On a failed subscribe this stays null, and
            // the next start tries again.
            _screenSharingChannel = joinChannel(15,
                            presenter, 1,
                            _imageEpochProcessor);
        }
    }

    private synchronized void startScreenSharing()
    {
        Log.debug("ScreenSharingModel.startScreenSharing()");
        int currentPresenter = MeetingModel.getInstance()
                        .getSessionInfo()
                        .getPresenterId();

        // If there is a presenter go ahead and join the presenter broadcast channel
        if (currentPresenter != 0)
        {
            joinCurrentPresenterChannel(currentPresenter);
        } 
    }

    private synchronized void stopScreenSharing()
    {
        Log.debug("ScreenSharingModel.stopScreenSharing()");
        if (_screenSharingChannel != null)
        {
            // Does the IMChannel unsubscribe delete the span observer if one is
            // currently subscribed?
            _screenSharingChannel.unsubscribe();
            // Cleared so the next start joins again instead of reusing the old channel.
            _screenSharingChannel = null;
        }

        if (_imageEpochProcessor != null)
        {
            if (_listener != null)
            {
                _imageEpochProcessor.unregisterEventListener();
            }
            if (_observer != null)
            {
                _imageEpochProcessor.removeObserver(_observer);
            }
            // Dropped so the next join builds a fresh processor from the factory.
            _imageEpochProcessor = null;
        }
    }

    @Override
    public synchronized void addScreenSharingObserver(
                    IObserver<TiledImageInfo> observer)
    {
        Log.debug("ScreenSharingModel.addObserver()");
        // Only one observer is kept. A new one replaces the field, but a previous one stays
        // attached to the current processor.
        _observer = observer;
        if (_imageEpochProcessor != null)
        {
            _imageEpochProcessor.addObserver(_observer);
        }
    }

    @Override
    public void dispose()
    {
        Log.debug("ScreenSharingModel.dispose()");
        // Sharing stops before the session listener is removed.
        _sessionListener.dispose();
        stopScreenSharing();
        MCSConnector.getInstance().unregisterListener(_sessionListener);
    }

    @Override
    public void init()
    {
        // Registration happens here, not in the constructor, so presenter events only flow after
        // init.
        MCSConnector.getInstance().registerListener(_sessionListener);
        Log.debug("ScreenSharingModel.ScreenSharingModel() instantiated");
    }

    @Override
    public boolean isScreenSharing()
    {
        // False when no processor exists, for example before any presenter channel was joined.
        if (_imageEpochProcessor != null)
        {
            return _imageEpochProcessor.isScreenSharing();
        }
        return false;
    }

    /**
     * Returns null when the session cannot provide the channel. The listener is subscribed only to
     * a channel that was obtained.
     */
    public IMChannel joinChannel(int channelId, int family, int channelType,
                    IChannelListener listener)
    {
        IMChannel channel = null;

        // get the channel from the main session
        channel = MCSConnector.getInstance().getSession().subscribe(family, channelId, channelType);

        // Subscribe to the channel and listen for channel changes.
        if (channel != null)
        {
            channel.subscribe(listener);
            Log.info("ScreensharingModel: Subscribed to channel " + channelId
                            + " anchor " + family + " type " + channelType + ".");
        }
        else
        {
            Log.error("ScreensharingModel: Subscribing to channel " + channelId
                            + " anchor " + family + " type " + channelType
                            + " failed.");
        }
        return channel;
    }

    @Override
    public synchronized void registerEventListener(IScreenSharingModel.Listener listener)
    {
        // Stored so processors created later also receive it.
        this._listener = listener;
        // If the _imageEpochProcessor has already been created hook-up the listener.
        if (_imageEpochProcessor != null)
        {
            _imageEpochProcessor.registerEventListener(this._listener);
        }
    }

    @Override
    public synchronized void removeScreenSharingObserver(
                    IObserver<TiledImageInfo> observer)
    {
        Log.debug("ScreenSharingModel.removeObserver()");
        // Clears the field whatever observer is passed, while the processor removes only the one
        // passed.
        _observer = null;
        if (_imageEpochProcessor != null)
        {
            _imageEpochProcessor.removeObserver(observer);
        }
    }

    @Override
    public void unregisterEventListener()
    {
        // Cleared so processors created later get no listener.
        this._listener = null;
        if (_imageEpochProcessor != null)
        {
            _imageEpochProcessor.unregisterEventListener();
        }
    }
}
