/*
 * Follows the current presenter's screen-sharing channel. When the session joins or the presenter
 * changes, it tears down the image channel and reopens it for the presenter id read from
 * conference info. The UI supplies one listener and one observer, kept in fields and attached to
 * the image channel whenever it exists or is recreated. reset() registers the inner
 * PresenterListener with MeetingConnector to receive join and presenter events; start() stops
 * sharing, clears the joined flag and unregisters it. Mutating methods synchronize on this object,
 * and PresenterListener.onPresenterChanged on the listener.
 */
package unnamed;

public class ScreenSharingModel implements ImageChannelHandle {
	private static ImageChannelHandle instance;

	private PresenterListener presenterListener = new PresenterListener();

	private ImageChannel screenSharer;
	private Channel2 presenterChannel;
	private ImageChannelProvider engineFactory = new ImageChannelFactory();

	/**
	 * A single observer slot: addObserver replaces it and removeObserver clears it.
	 */
	private Observer<TiledImageInfo> observers;

	private ImageChannelListener sharingListener;

	private ScreenSharingModel() {
	}

	/**
	 * Builds the image channel lazily and attaches the stored observer and listener, then opens
	 * the presenter channel; a second call while the channel is open does nothing.
	 */
	private void joinPresenterChannel(int presenterId) {
		Log2.debug("ScreenSharingModel.joinCurrentPresenterChannel() presenter: " + presenterId);

		if (screenSharer == null) {
			screenSharer = this.engineFactory.createImageChannel();
			if (observers != null) {
				screenSharer.addObserver(observers);
			}
			if (sharingListener != null) {
				screenSharer.registerListener(sharingListener);
			}
		}
		if (presenterChannel == null) {
			presenterChannel = subscribeChannel(15, presenterId, 1, screenSharer);
		}
	}

	public static synchronized ImageChannelHandle getInstance() {
		if (instance == null) {
			instance = new ScreenSharingModel();
		}

		return instance;
	}

	private synchronized void startScreenSharing() {
		Log2.debug("ScreenSharingModel.startScreenSharing()");
		int currentPresenter = MeetingInfoModelImpl.getInstance().getConferenceInfo()
				.getTimeoutValue();
		// Zero means no presenter, so nothing is opened.
		if (currentPresenter != 0) {
			// Create engine and add it to the channel
			joinPresenterChannel(currentPresenter);
		}
	}

	private synchronized void stopScreenSharing() {
		Log2.debug("ScreenSharingModel.stopScreenSharing()");

		if (presenterChannel != null) {
			// Detaches the channel from the image channel before dropping the reference.
			presenterChannel.clearListener();
			presenterChannel = null;
		}

		if (screenSharer != null) {
			if (sharingListener != null) {
				screenSharer.purgeDeadReferences();
			}
			if (observers != null) {
				screenSharer.removeObserver(observers);
			}
			screenSharer = null;
		}
	}

	/**
	 * Opens a channel on the current session and attaches the listener. getSession throws
	 * IllegalStateException without a session; a null channel is logged and returned to the
	 * caller.
	 */
	public Channel2 subscribeChannel(int protocolType, int channelId, int channelType,
			ChannelListener2 listener) {
		Channel2 channel = MeetingConnector.getInstance().getSession()
				.openChannel(channelId, protocolType, channelType);

		if (channel != null) {
			channel.setListener(listener);
			Log2.info("ScreensharingModel: Subscribed to channel " + protocolType + " anchor "
					+ channelId + " type " + channelType + ".");
		}
		else {
			Log2.error("ScreensharingModel: Subscribing to channel " + protocolType + " anchor "
					+ channelId + " type " + channelType + " failed.");
		}
		return channel;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see unnamed.ImageChannelHandle#start()
	 */
	@Override
	public void start() {
		Log2.debug("ScreenSharingModel.dispose()");
		stopScreenSharing();
		this.presenterListener.reset();
		MeetingConnector.getInstance().removeListener(this.presenterListener);
	}

	class PresenterListener extends ResumableTask {
		/**
		 * Gates restarts: presenter changes before the first onSessionJoined, or after reset, are
		 * ignored.
		 */
		boolean joined = false;

		private PresenterListener() {
		}

		@Override
		public void onSessionJoined() {
			Log2.debug("ScreenSharingModel.joinSucceeded()");
			joined = true;
			// get the current presenter
			int currentPresenter = MeetingInfoModelImpl.getInstance().getConferenceInfo()
					.getTimeoutValue();
			// Reuses onPresenterChanged so the first join goes through the same stop-then-start
			// path.
			if (currentPresenter != 0) {
				onPresenterChanged(currentPresenter);
			}
		}

		@Override
		public synchronized void onPresenterChanged(int newPresenter) {
			Log2.debug("ScreenSharingModel.presenterChanged()");
			// Only restart if we were already joined
			if (joined) {
				// Tearing down first leaves both fields null, so joinPresenterChannel builds fresh
				// objects for the presenter now in conference info.
				stopScreenSharing();
				startScreenSharing();
			}
		}

		public void reset() {
			joined = false;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see unnamed.ImageChannelHandle#addListener
	 * (unnamed.ImageChannelHandle.ImageChannelListener)
	 */
	@Override
	public synchronized void addListener(ImageChannelListener listener) {
		// Replaces any earlier listener; it is also attached to any image channel created later.
		sharingListener = listener;
		if (screenSharer != null) {
			screenSharer.registerListener(sharingListener);
		}
	}

	@Override
	public synchronized void addObserver(Observer<TiledImageInfo> o) {
		Log2.debug("ScreenSharingModel.addObserver()");
		observers = o;
		if (screenSharer != null) {
			screenSharer.addObserver(observers);
		}
	}

	@Override
	public synchronized void removeObserver(Observer<TiledImageInfo> o) {
		Log2.debug("ScreenSharingModel.removeObserver()");
		// Clears the field whatever observer is passed, but removes only o itself from the image
		// channel.
		observers = null;
		if (screenSharer != null) {
			screenSharer.removeObserver(o);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see unnamed.ImageChannelHandle#isReady()
	 */
	@Override
	public boolean isReady() {
		// False until an image channel exists and reports ready.
		return screenSharer != null && screenSharer.isReady();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see unnamed.ImageChannelHandle#stop()
	 */
	@Override
	public void stop() {
		// Clears the stored listener so image channels created later are built without it.
		sharingListener = null;
		if (screenSharer != null) {
			screenSharer.purgeDeadReferences();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see unnamed.ImageChannelHandle#reset()
	 */
	@Override
	public void reset() {
		MeetingConnector.getInstance().addListener(this.presenterListener);

		Log2.debug("ScreenSharingModel.ScreenSharingModel() instantiated");
	}
}
