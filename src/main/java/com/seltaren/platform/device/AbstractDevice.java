package com.seltaren.platform.device;

import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.foundation.utils.DataBuffer;
import com.seltaren.foundation.utils.TextUtil;

import java.io.IOException;
import java.util.Vector;

/**
 * Abstract base class for IDevice implementations. This class includes a
 * thread for writing data to the device and another for reading data. Concrete
 * subclasses implement it by providing a <code>_closeDevice()</code>
 * method, and developing <code>_send()</code> and <code>_recv()</code>
 * methods for each IDevice implementation. The <code>_send()</code> and
 * <code>_recv()</code> methods indicate how many bytes were sent or
 * received; the I/O threads manage buffering and signaling to the user when
 * processing progresses.
 *
 * <p>
 * At a minimum, concrete subclass must implement <code>IDevice.open()</code>
 * to set up the communication channel. Upon a successful end, this method
 * must call <code>_beginThreads()</code> and report success via the
 * listener. Upon failure, it should pass the exception to
 * <code>_handleException()</code>.
 *
 * @see IDeviceListener
 */
public abstract class AbstractDevice implements IDevice {

    /** Writer sleeps this long when the transport accepts no data. */
    private static final int _waitToWriteMs = 500;
    /**
     * Prefix to identify logging statements related to this class.
     */
    public static final String logLabel = "AbstractDevice: ";
    /**
     * <code>IDeviceListener</code> that receives events reported by this
     * <code>IDevice</code>.
     */
    private IDeviceListener _listener = null;
    /**
     * Queue, accepted <code>send</code> data buffers are made available
     * to <code>WriterThread</code>.
     */
    private Vector _outQueue = new Vector();
    /**
     * Buffer, data read by <code>ReaderThread</code> is kept here until
     * taken by <code>recv</code>.
     */
    private DataBuffer _inputBuffer = new DataBuffer();
    /** Thread for reading from transport. */
    private ReaderThread _reader = null;
    /** Thread for sending data buffers in the background. */
    private WriterThread _writer = null;
    /** Stop reading while input buffer is this big. */
    private final int _inputBufferFullLength;

    /**
     * Creates a new <code>IDevice</code>.
     *
     * @param inBuffSize    Input buffer length at which reading pauses.
     */
    public AbstractDevice(int inBuffSize) {
        // The value is a pause threshold, not a hard cap. The reader stops only once the buffered
        // length reaches it, and a single read of up to 20 KB can push past it. For example, with
        // a 40 KB threshold and 39 KB buffered, one more read can leave 59 KB.
        _inputBufferFullLength = inBuffSize;
    }

    /**
     * Closes the device via <code>close()</code>.
     */
    public void cleanup() {
        close();
    }

    /**
     * Detaches the listener, closes the transport and terminates the I/O
     * threads.
     */
    public final void close() {
        // The listener is cleared first so that events raised while the transport and threads shut
        // down are dropped by _reportEvent instead of being delivered.
        _listener = null;
        // The transport is closed before the threads are stopped, so a reader blocked inside _recv
        // gets an error and can leave before the join below.
        this._closeDevice();

        // Each thread is stopped using the monitor it waits on: the queue for the writer and the
        // input buffer for the reader.
        _stopThread(_writer, _outQueue);
        _writer = null;

        _stopThread(_reader, _inputBuffer);
        _reader = null;
    }

    /**
     * Sends the specified data buffer over the transport. The data buffer is
     * queued, not copied. Therefore caller must ensure that the buffer
     * contains all data to be sent to the other end and is not modified
     * while queued. This method is thread-safe.
     *
     * @param sndBuf    Data buffer to send.
     */
    public void send(DataBuffer sndBuf) {
        // Empty buffers are dropped silently. Non-empty ones are queued by reference. This method
        // does not notify the writer, so queued data waits until write() or close() wakes it.
        synchronized (_outQueue) {
            if (sndBuf.available() > 0) {
                _outQueue.addElement(sndBuf);
            }
        }

        if (Log.isLevelActive(4)) {
            // The hex dump covers the current position through the available bytes. It is built
            // only when level 4 is active.
            Log.verbose("Device: sending " + TextUtil.toHex(sndBuf, sndBuf.getPosition(), sndBuf.available(), " "));
        }
    }

    /**
     * Checks for incoming data on the device, and adds all data from this
     * device into the specified data buffer. If no data is available this
     * method returns immediately, leaving the specified buffer unchanged.
     * This method is thread-safe.
     *
     * @param recvBuf    Target data buffer.
     */
    public void recv(DataBuffer recvBuf) {
        // The caller's position is restored afterwards, so the caller reads the appended bytes
        // from where it was before.
        int savedPos = recvBuf.getPosition();

        try {
            synchronized (_inputBuffer) {
                // Rewinding makes append copy everything buffered since the last reset. The reset
                // then empties the buffer, and notifyAll wakes a reader paused on a full buffer.
                _inputBuffer.rewind();
                recvBuf.append(_inputBuffer);

                _inputBuffer.reset();
                _inputBuffer.notifyAll();
            }
        } catch (Exception e) {
            // A failed append is reported to the listener, and the caller's position is still
            // restored.
            _handleException(e);
        }

        recvBuf.setPosition(savedPos);
    }

    /**
     * Causes the <code>IDeviceListener</code> to be notified of certain
     * <code>IDevice</code> events.
     *
     * @param listener The listener to be notified with device events.
     */
    public void setListener(IDeviceListener listener) {
        _listener = listener;
    }

    /**
     * Checks whether device has input data accepted but not yet processed.
     *
     * @return <code>true</code> if there's available data,
     *         <code>false</code> if not.
     */
    public boolean hasInputData() {
        synchronized (_inputBuffer) {
            return (_inputBuffer.getLength() > 0);
        }
    }

    /**
     * Checks whether device has continuing output operations in background.
     * This is used typically before shutting down the service.
     *
     * @return <code>true</code> if there are pending send ops,
     *         <code>false</code> if not.
     */
    public boolean hasOutputData() {
        synchronized (_outQueue) {
            return (!_outQueue.isEmpty());
        }
    }

    /**
     * Causes <code>WriterThread</code> to wake up and check for output data
     * immediately.
     */
    public void write() {
        synchronized (_outQueue) {
            _outQueue.notifyAll();
        }
    }

    /**
     * Causes <code>ReaderThread</code> to wake up if it is waiting for the
     * input buffer to drain.
     */
    public void read() {
        synchronized (_inputBuffer) {
            _inputBuffer.notifyAll();
        }
    }

    /**
     * Connection to an end-point is usually handled with an abstract
     * identifier. Override this method to do something with this identifier
     * object, other than ignoring it.
     *
     * @param   connectionId
     *          Cookie/tag to identify the logical connection.
     */
    public void setConnectionId(Object connectionId) {
    }

    /**
     * Call this only once the transport is usable. The reader ends as soon as isOpen() is false.
     */
    protected void _beginThreads() {
        _writer = new WriterThread();
        _writer.start();

        _reader = new ReaderThread();
        _reader.start();
    }

    /**
     * Should be called by subclass implementation whenever an exception/error
     * occurs during the device operations.
     *
     * @param exception    Thrown exception, if any.
     */
    protected void _handleException(Exception exception) {
        // Exceptions map to events by type: IOException gives 512, SecurityException gives 1024,
        // and anything else gives 256.
        Log.debug(logLabel + "_handleException(): " + exception);
        if (exception instanceof IOException) {
            _reportEvent(512);
        } else if (exception instanceof SecurityException) {
            _reportEvent(1024);
        } else {
            _reportEvent(256);
        }
    }

    /**
     * Reports the specified event to the <code>IDeviceListener</code>. Any
     * exception raised by the listener is caught here. This prevents a
     * listener from interrupting the transport library with a fatal/incorrect
     * action.
     *
     * @param event    Event code.
     * @see IDevice
     */
    protected void _reportEvent(int event) {
        // A local copy is taken so that close() clearing _listener cannot null it between the
        // check and the call.
        IDeviceListener l = _listener;
        if (l != null) {
            try {
                l.handleDeviceEvent(event);
            } catch (Exception e) {
                Log.fatal(logLabel + "report event " + event + ", got exception " + e);
            }
        }
    }

    /**
     * Tells the specified thread to stop; if it is running, notifies the
     * specified monitor and waits for the thread to terminate.
     *
     * @param thread   Thread to stop.
     * @param lock     Synchronized object the thread may be waiting on.
     */
    private void _stopThread(DeviceThread thread, Object lock) {
        if (thread != null) {
            String name = thread.getName();
            Log.debug(logLabel + "signaling to stop thread " + name);
            // The flag is set before the liveness check, so a thread that has not yet entered its
            // loop stops at its first check.
            thread.proceed = false;

            if (!thread.isAlive()) {
                Log.debug(logLabel + "Thread " + name + " not running.");
                return;
            }

            // Without this notify, a thread parked in wait() would never see the cleared flag, and
            // the join below would not return.
            synchronized (lock) {
                lock.notifyAll();
            }

            Log.debug(logLabel + "waiting for thread " + name);
            try {
                // The join has no timeout, so it returns only when the thread leaves run().
                thread.join();
                Log.debug(logLabel + "thread " + name + " ended.");
            } catch (Exception e) {
                Log.warn("Error joining thread " + thread.getName());
            }
        }
    }

    /**
     * Closes the transport operations.
     */
    protected abstract void _closeDevice();

    /**
     * Reads as much data as possible from the transport.
     * Return value indicates the outcome of the reading operation:
     * <br><ul>
     * <li> Positive: as much bytes as placed in the specified buffer.
     * <li> Zero:     nothing was read, do not report error.
     * <li> Negative: error, report to listener and permanently stop the thread.
     * </ul>
     *
     * @param data    Target of the read operation.
     * @return number of bytes read, or a negative number on error
     */
    protected abstract int _recv(byte[] data);

    /**
     * Writes as much data as possible to the transport.
     * Return value indicates the outcome of the writing operation:
     * <br><ul>
     * <li> Positive: as much bytes as sent from the specified buffer.
     * <li> Zero:     nothing was written, do not report error,
     *                  and retry after <code>_waitToWriteMs</code>.
     * <li> Negative: error, report to listener and permanently stop the thread.
     * </ul>
     *
     * @param sndBuf    Data to send.
     * @return number of bytes sent, or a negative number on error
     */
    protected abstract int _send(DataBuffer sndBuf);

    /**
     * Displays the behavior of an internal thread to manage the device safely.
     */
    abstract class DeviceThread extends Thread {

        /**
         * If <code>true</code> the thread should continue running;
         * otherwise it should terminate without any further notification.
         */
        public volatile boolean proceed = true;

        public DeviceThread(String name) {
            super(name);
        }

        public void run() {
            Log.info(logLabel + "starting thread " + getName());

            try {
                // The loop ends when proceed is cleared or when a slice returns false.
                while (proceed && _runSlice()) {
                }
            } catch (Exception exception) {
                // Exceptions raised after a stop request, such as an interrupted wait or a closed
                // stream, are dropped, so close() produces no error event.
                if (proceed) {
                    _handleException(exception);
                }
            }

            Log.info(logLabel + "terminating thread " + getName());
        }

        /**
         * Iterates through the <code>DeviceThread</code> one cycle at a time.
         *
         * @return <code>true</code> to continue, <code>false</code> to stop.
         * @throws Exception
         */
        protected abstract boolean _runSlice() throws Exception;
    }

    /**
     * Thread for sending data buffers in the background.
     */
    class WriterThread extends DeviceThread {

        /** Reusable temporary queue. */
        private Vector _queue = new Vector();

        public WriterThread() {
            super("writer");
        }

        protected boolean _runSlice() throws Exception {
            boolean result = true;

            // Gather data from queue. DataBuffers are not
            // copied, as we trust caller does not use them
            // while submitted to the Device.
            int i;
            synchronized (_outQueue) {
                if (_outQueue.isEmpty()) {
                    // This wait has no timeout. Only write() and the notify in close() wake it.
                    _outQueue.wait();

                    // A wake with nothing queued returns true, and run() then rechecks proceed
                    // before waiting again.
                    if (_outQueue.isEmpty()) {
                        return result;
                    }
                }

                // move all pending data buffers to the batch
                // The buffers are moved so that send() can keep appending to _outQueue while this
                // batch is written outside the lock. _queue is always empty here because it is
                // cleared after every batch.
                for (i = 0; i < _outQueue.size(); i++) {
                    _queue.addElement(_outQueue.elementAt(i));
                }
                _outQueue.removeAllElements();
            }

            // send accumulated data
            for (i = 0; proceed && result && i < _queue.size(); i++) {
                DataBuffer buff = (DataBuffer) _queue.elementAt(i);

                // Partial writes advance the buffer by the count sent. A zero count sleeps 500 ms
                // and retries the same buffer. A negative count reports 512 and ends the thread.
                while (proceed && result && buff.available() > 0) {
                    int sent = _send(buff);
                    if (sent > 0) {
                        buff.skipBytes(sent);
                    } else if (sent == 0) {
                        sleep(_waitToWriteMs);
                    } else {
                        _reportEvent(512);
                        result = false;
                    }
                }
            }

            // cleanup
            _queue.removeAllElements();
            // Buffers in an aborted batch are discarded along with the rest. Event 8 is reported
            // only when the whole batch was sent and nothing new arrived in the meantime.
            if (result && _outQueue.isEmpty()) {
                // signal we're done sending all data
                _reportEvent(8);
            }

            return result;
        }
    }

    /**
     * Thread for reading from transport.
     */
    class ReaderThread extends DeviceThread {

        /** Standard receive window. */
        byte[] buf = new byte[20 * 1024];

        public ReaderThread() {
            super("reader");
        }

        protected boolean _runSlice() throws Exception {
            boolean result = false;

            // Returning false while closed ends the reader thread.
            if (isOpen()) {
                boolean isInFull;
                synchronized (_inputBuffer) {
                    // The full check uses the total length, which recv() resets to zero.
                    isInFull = (_inputBufferFullLength <= _inputBuffer.getLength());
                }

                if (isInFull) {
                    // Input buffer is full. Wait
                    // for it to become available.
                    _reportEvent(4);
                    synchronized (_inputBuffer) {
                        if (_inputBufferFullLength <= _inputBuffer.getLength()) {
                            _inputBuffer.wait();
                        }
                    }
                }

                int nread = _recv(buf);
                // Zero keeps the thread running. A negative count reports event 1, and result
                // stays false, which ends the thread.
                if (nread == 0) {
                    result = true;
                } else if (nread < 0) {
                    Log.debug(logLabel + "error reading from device.");
                    _reportEvent(1);
                } else {
                    synchronized (_inputBuffer) {
                        _inputBuffer.write(buf, 0, nread);
                    }
                    // Event 4 is reported outside the lock, after the data is already readable.
                    _reportEvent(4);
                    result = true;
                }
            }

            return result;
        }
    }
}
