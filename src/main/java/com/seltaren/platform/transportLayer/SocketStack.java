/*
 * Bottom layer of a transport stack that moves packets between an IDevice and the stack above it.
 * Device events arrive in handleDeviceEvent, which tracks the connection and reports upward to the
 * parent. init registers this object as listener, creates a push task and a pull task that drive
 * this object, opens the device and schedules them. drivePush receives one buffer and pushes it to
 * the top stack, and drivePull sends the top stack's packets to the device. After each drive,
 * _reschedule queues each task that can run again; the tasks exist only after init.
 */
package com.seltaren.platform.transportLayer;

import com.seltaren.foundation.basicLogger.TCLog;
import com.seltaren.foundation.utils.DataBuffer;
import com.seltaren.platform.device.DeviceEvent;
import com.seltaren.platform.device.IDevice;
import com.seltaren.platform.device.IDeviceListener;
import com.seltaren.platform.schedulingLayer.IScheduler;
import com.seltaren.platform.schedulingLayer.tasks.PullTask;
import com.seltaren.platform.schedulingLayer.tasks.PushTask;

import java.io.IOException;

public class SocketStack extends AbstractAtomicStack implements IDeviceStack, IDeviceListener {
    public SocketStack( IDevice device, IScheduler scheduler ) {
        _device = device;
        _connected = false;

        _scheduler = scheduler;
    }

    public void setParent( IStack parent ) {
        _parent = parent;
    }

    public void setBottomStack( IStack stack ) {
        // Nothing sits below this layer: a non-null stack is logged and ignored, and a null one is
        // accepted silently.
        if (stack != null)
            TCLog.warn( "SocketStack.setBottomStack() : no bottom stack" );
    }

    public void handleInBound( StackEvent evt ) {
        // A close from above marks the connection down, logs the traffic totals, and closes and
        // cleans up the device; the parent is not told here, unlike on a close from the device.
        if (evt.equals( StackEvent.CLOSE )) {
            _connected = false;

            TCLog
                .info( "SocketStack.handleInBound(): Closing, sent=" + _sendBytes + " in " +
                       _sendPkts + " packets, received=" + _recvBytes );

            if (_device != null) {
                _device.close();
                _device.cleanup();
            }
        }
        else if (evt.equals( StackEvent.NOTIFY )) {
            _handleNotification();
        }
    }

    public void handleDeviceEvent( DeviceEvent evt ) {
        if (evt == DeviceEvent.NOTIFY) {
            _handleNotification();
        }
        else if (evt == DeviceEvent.CONNECT) {
            _connected = true;

            // _parent is dereferenced without a check, so setParent must be called before the
            // device connects.
            _parent.handleOutBound( StackEvent.SOCKETREADY );
        }
        else if ((evt == DeviceEvent.ERROR) || (evt == DeviceEvent.IO_ERROR)) {
            _raiseError();
        }
        else if (evt == DeviceEvent.SECURITY_ERROR) {
            _parent.handleOutBound( StackEvent.SECURITYERROR );
        }
        else if ((evt == DeviceEvent.CLOSE) && _connected) {
            _connected = false;

            _parent.handleOutBound( StackEvent.CLOSE );
        }
        else {
            TCLog.debug( "SocketStack.handleDeviceEvent() : ignore event " + evt );
        }
    }

    public int init() {
        int returnValue;

        if (_device == null) {
            TCLog.error( "SocketStack.init() : device is not set yet" );
            returnValue = 2002;
        }
        else {
            _device.setListener( this );

            // Both tasks drive this object, so the scheduler calls back into drivePush and
            // drivePull.
            _pullTask = new PullTask( this );
            _pushTask = new PushTask( this );

            _device.open();

            // Until the device connects, canPush and canPull are false, so this call normally
            // queues nothing and returns 2000.
            returnValue = _reschedule();
        }
        return returnValue;
    }

    private void _handleNotification() {
        // A failure to schedule is handled as a stack error.
        if (_reschedule() != 2000) {
            TCLog.debug( "SocketStack.reschedule(): error " );
            _raiseError();
        }
    }

    private int _reschedule() {
        boolean isFail = false;
        int result = 2000;

        // A task is queued only when it has work and is in eInit or eComplete, so a task already
        // scheduled or running is not queued twice.
        if (canPush() && _pushTask.isSchedulable()) {
            result = _scheduler.schedule( _pushTask );
            if (result != 2000) {
                isFail = true;
            }
        }

        // result keeps the last schedule code, so when both fail the log shows the pull task's
        // code.
        if (canPull() && _pullTask.isSchedulable()) {
            result = _scheduler.schedule( _pullTask );
            if (result != 2000) {
                isFail = true;
            }
        }

        int returnValue;

        // Any failure gives 2001, even if one of the two tasks was queued.
        if (isFail == true) {
            TCLog.error( "SocketStack._reschedule: failed to schedule one "
                + "or more tasks: " + result );
            returnValue = 2001;
        }
        else {
            returnValue = 2000;
        }
        return returnValue;
    }

    public boolean canPush() {
        // Pushing moves data upward and needs a connection, a top stack and input waiting on the
        // device.
        return _connected && (getTopStack() != null) && _device.hasInputData();
    }

    public boolean canPull() {
        // Pulling is allowed only while the device holds no unsent output, so new packets are
        // taken from above only after earlier writes have drained.
        return _connected && (getTopStack() != null) && !_device.hasOutputData();
    }

    public void drivePush() {
        if (!canPush()) {
            return;
        }

        try {
            // An exception while receiving raises a stack error and ends this drive without
            // rescheduling.
            _extractPackets( _pushList );
        }
        catch (Exception e) {
            TCLog.debug( "SocketStack.drivePush(): error copying buffer - " + e );
            _raiseError();
            return;
        }

        if (getTopStack() != null) {
            // The same _pushList instance is passed up on every drive.
            getTopStack().push( _pushList );
        }

        // Rescheduling lets another buffer be read if the device still has input.
        _reschedule();
    }

    public void read() {
        _device.read();
    }

    public void write() {
        _device.write();
    }

    private void _extractPackets( PacketList packetList ) throws IOException {
        // Each call receives one buffer, wraps it as a single packet, and then asks the device to
        // read again for the next data.
        DataBuffer buf = new DataBuffer();
        _device.recv( buf );
        _recvBytes += buf.getLength();
        Packet packet = new Packet( buf );
        packetList.push( packet );
        _device.read();
    }

    public void drivePull() {
        if (!canPull() || (_device == null)) {
            return;
        }

        // The top stack fills _pullList with packets to send; an empty list sends nothing but
        // still reschedules.
        getTopStack().pull( _pullList );

        if (!_pullList.empty()) {
            try {
                _injectPackets( _pullList );
            }
            catch (IOException e) {
                TCLog.error( "SocketStack.drivePull: failed to inject packets" );
                _raiseError();
            }
        }
        _reschedule();
    }

    private void _injectPackets( PacketList packetList ) throws IOException {
        Packet pkt;

        // shift removes each packet, so the loop drains the list until shift returns null.
        while ((pkt = packetList.shift()) != null) {
            // Example: a 12-byte header with a 100-byte payload adds 112 to _sendBytes and 1 to
            // _sendPkts.
            int length = pkt.header.available();
            _sendBytes += length;
            _device.send( pkt.header );

            if (pkt.payload != null) {
                // sending advances the payload, so its position is restored afterwards
                int position = pkt.payload.getPosition();
                length = pkt.payload.available();
                _sendBytes += length;
                _device.send( pkt.payload );
                pkt.payload.setPosition( position );
            }
            _sendPkts++;
        } // end while

        // A single write after the loop flushes everything the sends above queued.
        _device.write();
    } // end _injectPackets

    private IDevice _device = null;
    private boolean _connected = false;
    /**
     * Traffic totals, which are reported only in the close log.
     */
    private int _sendPkts = 0;
    private int _sendBytes = 0;
    private int _recvBytes = 0;

    /**
     * Reused lists: _pushList carries received packets up, and _pullList collects packets from
     * above to send.
     */
    private PacketList _pushList = new PacketList();
    private PacketList _pullList = new PacketList();

    private PullTask _pullTask;
    private PushTask _pushTask;
    private IScheduler _scheduler;
}
