package com.seltaren.platform.device;

import com.seltaren.foundation.utils.DataBuffer;

/**
 * Provide a interface, and define the behavior for device levels.
 * <code>IDeviceFactory</code> creates devices, which might display more
 * configuration and control behavior. However, a client of the device level
 * must only depend on this interface.
 *
 * <p>
 * It assumes a event-based programming model. Responses are reported through
 * an <code>IDeviceListener</code> object registered with
 * <code>setListener()</code>.
 *
 * @see IDeviceFactory, IDeviceListener
 */
public interface IDevice {

    /**
     * Close the device and release all resources associated with it.
     * After returning from this method, services should not hold any
     * reference to this object.
     */
    void cleanup();

    /**
     * Close the device.
     */
    void close();

    /**
     * Checks whether there's buffered data to be read.
     *
     * @return <code>true</code> if there's buffered data;
     *         <code>false</code> if not.
     */
    boolean hasInputData();

    /**
     * Checks whether there are buffers from <code>send()</code> not yet
     * written to underlying transport.
     *
     * @return <code>true</code> if there's buffered data;
     *         <code>false</code> if not.
     */
    boolean hasOutputData();

    /**
     * Tells whether the device is currently open.
     *
     * @return <code>true</code>, if the device is currently open;
     *         <code>false</code> otherwise.
     */
    boolean isOpen();

    /**
     * Starts or re-starts the device operation.
     */
    void open();

    /**
     * Causes <code>reader</code> thread to wake up and check for input data
     * immediately.
     */
    void read();

    /**
     * Checks for incoming data on the device, and adds all data from this
     * device into the specified data buffer. If no data is available this
     * method returns immediately, leaving the specified buffer unchanged.
     * This method is thread-safe.
     *
     * @param recvBuf    Target data buffer.
     */
    void recv(DataBuffer recvBuf);

    /**
     * Sends the specified data buffer over the transport. This method is
     * thread-safe.
     *
     * @param sndBuf    Data buffer to send.
     */
    void send(DataBuffer sndBuf);

    /**
     * See <code>AbstractDevice.setConnectionId</code>.
     *
     * @param   connectionId
     *          Cookie/tag to identify the logical connection.
     */
    void setConnectionId(Object connectionId);

    /**
     * Causes the <code>IDeviceListener</code> to be notified of certain
     * <code>IDevice</code> events.
     *
     * @param listener The listener to be notified with device events.
     */
    void setListener(IDeviceListener listener);

    /**
     * Causes <code>writer</code> thread to wake up and check for output data
     * immediately.
     */
    void write();
}
