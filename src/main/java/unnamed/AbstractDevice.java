package unnamed;

import com.seltaren.foundation.utils.DataBuffer;

import java.io.IOException;
import java.util.Vector;

/**
 * Base class for converting synchronous API of an I/O device object to an asynchronous one.
 * Startup and shutdown of worker threads are managed by this class to support reading and
 * writing I/O as two separate streams.
 */
public abstract class AbstractDevice implements Device {
	/**
	 * reportEvent reads this once into a local, so nulling it during shutdown stops further
	 * callbacks.
	 */
	private DeviceListener listener = null;
	private Vector outgoing = new Vector();
	private DataBuffer incoming = new DataBuffer();
	private ReaderThread readerThread = null;
	private WriterThread writerThread = null;
	/**
	 * The reader pauses while the buffered input is above this limit.
	 */
	private final int readThreshold;

	public AbstractDevice(int maxRead) {
		readThreshold = maxRead;
	}

	@Override
	public void close() {
		shutdownThreads();
	}

	public final void shutdownThreads() {
		listener = null; // avoid callback during shutdown

		resetDevice();
		stopThread(writerThread, outgoing);
		writerThread = null;
		stopThread(readerThread, incoming);
		readerThread = null;
	}

	@Override
	public void write(DataBuffer packet) {
		synchronized (outgoing) {
			if (packet.g() > 0) {
				outgoing.addElement(packet);
			}
		}
	}

	@Override
	public void read(DataBuffer incomingData) {
		// hands the buffered input to the caller and restores its position
		int incomingPos = incomingData.f();
		try {
			synchronized (incoming) {
				incoming.a();
				incomingData.a(incoming);
				incoming.e();
			}
		} catch (Exception err) {
			handleException(err);
		}
		incomingData.b(incomingPos);
	}

	@Override
	public void setListener(DeviceListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean isReadable() {
		synchronized (incoming) {
			return incoming.g() > 0;
		}
	}

	@Override
	public boolean isWritable() {
		synchronized (outgoing) {
			return !outgoing.isEmpty();
		}
	}

	@Override
	public void flush() {
		// wake the writer thread
		synchronized (outgoing) {
			outgoing.notifyAll();
		}
	}

	@Override
	public void reset() {
		// notify read thread in case it is blocked
		synchronized (incoming) {
			incoming.notifyAll();
		}
	}

	@Override
	public void setSessionId(Object id) {
	}

	// Friend Methods
	protected void startThreads() {
		writerThread = new WriterThread();
		writerThread.start();
		readerThread = new ReaderThread();
		readerThread.start();
	}

	protected abstract int readDevice(byte[] data);

	protected abstract int writeDevice(DataBuffer packet);

	protected abstract void resetDevice();

	protected void handleException(Exception ex) {
		// IOException maps to event 4, SecurityException to 5, and anything else to 3.
		Log2.debug("AbstractDevice: _handleException(): " + ex);
		if (ex instanceof IOException) {
			reportEvent(4);
		} else if (ex instanceof SecurityException) {
			reportEvent(5);
		} else {
			reportEvent(3);
		}
	}

	protected void reportEvent(int eventCode) {
		DeviceListener l = listener;
		if (l != null) {
			// Listener exceptions are logged so they cannot end the calling worker thread.
			try {
				l.onEvent(eventCode);
			} catch (Exception e) {
				Log2.fatal("AbstractDevice: report event " + eventCode + ", got exception " + e);
			}
		}
	}

	private void stopThread(DeviceThread thread, Object queue) {
		if (thread != null) {
			Log2.debug("AbstractDevice: signaling to stop thread " + thread.getName());
			// The notify wakes a thread waiting on its queue so it sees running false. A thread
			// blocked inside device I/O is not woken by this.
			thread.running = false;
			synchronized (queue) {
				queue.notifyAll();
			}
		}
	}

	// Worker threads, clients will set thread.running = false to stop...
	abstract class DeviceThread extends Thread {
		public volatile boolean running = true;

		public DeviceThread(String name) {
			super(name);
		}

		@Override
		public void run() {
			Log2.info("AbstractDevice: starting thread " + getName());
			try {
				// Ends when running is cleared, processOnce returns false, or processOnce throws.
				while (running && processOnce())
					;
			} catch (Exception err) {
				// An exception after stop was requested is not reported.
				if (running) {
					handleException(err);
				}
			}
			Log2.info("AbstractDevice: terminating thread " + getName());
		}

		// should return false to terminate or throw exception
		protected abstract boolean processOnce() throws Exception;

	}

	class WriterThread extends DeviceThread {
		private Vector pending = new Vector();

		public WriterThread() {
			super("writer");
		}

		@Override
		protected boolean processOnce() throws Exception {
			boolean moreOut = true;
			int index = 0;
			synchronized (outgoing) {
				if (outgoing.isEmpty()) {
					outgoing.wait();
					// Woken with nothing queued, for example by flush or stop, it returns so the
					// loop rechecks running.
					if (outgoing.isEmpty()) {
						return moreOut;
					}
				}
				// pending list is reliably empty, shift packets to it.
				// Moving lets write() keep queuing while this thread writes without holding the
				// lock.
				for (index = 0; index < outgoing.size(); index++) {
					pending.addElement(outgoing.elementAt(index));
				}
				outgoing.removeAllElements();
				index = 0;
			}
			while (running && moreOut && (index < pending.size())) {
				DataBuffer data = (DataBuffer) pending.elementAt(index);
				while (running && moreOut && (data.g() > 0)) {
					int count = writeDevice(data);
					// A positive count advances the buffer, 0 retries after 500 ms, and a negative
					// count reports event 4 and ends the thread.
					if (count > 0) {
						data.skipBytes(count);
					} else if (count == 0) {
						sleep(500); // retry pause
					} else {
						reportEvent(4);
						moreOut = false;
					}
				}
				++index;
			}
			// Also drops unsent buffers after a stop or a write error.
			pending.removeAllElements();
			return moreOut;
		}
	}

	class ReaderThread extends DeviceThread {
		/**
		 * Up to 20 * 1024 = 20480 bytes per readDevice call.
		 */
		byte[] readBuffer = new byte[20 * 1024];

		public ReaderThread() {
			super("reader");
		}

		@Override
		protected boolean processOnce() throws Exception {
			boolean moreIn = false;
			// A closed device returns false, which ends the thread.
			if (isOpen()) {
				synchronized (incoming) {
					// BUFFER LIMIT: wait until client reads the current
					// packet.
					if (incoming.b() > readThreshold) {
						incoming.wait();
						// Still above the limit after waking, it returns so the loop waits again
						// unless stopped.
						if (incoming.b() > readThreshold) {
							return true;
						}
					}
				}
				int readCount = readDevice(readBuffer);
				// A count of 0 loops again. A negative count reports event 0 and ends the thread.
				// A positive count is appended and reported as event 2.
				if (readCount == 0) {
					moreIn = true;
				} else if (readCount < 0) {
					Log2.debug("AbstractDevice: error reading from device.");
					reportEvent(0);
				} else {
					synchronized (incoming) {
						incoming.write(readBuffer, 0, readCount);
					}
					reportEvent(2);
					moreIn = true;
				}
			}
			return moreIn;
		}
	}
}
