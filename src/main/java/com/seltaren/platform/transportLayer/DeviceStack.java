package com.seltaren.platform.transportLayer;

import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.foundation.scheduler.Schedule;
import com.seltaren.foundation.scheduler.Scheduler;
import com.seltaren.foundation.scheduler.Task;
import com.seltaren.foundation.utils.DataBuffer;
import com.seltaren.platform.device.IDevice;
import com.seltaren.platform.device.IDeviceListener;

import java.io.IOException;

/**
 * This transport layer stack entry represents an underlying device.
 * It manages all communication with the device (which is message
 * oriented).
 *
 */
public class DeviceStack extends AbstractAtomicStack implements IDeviceListener
{
  //using the singleton to remove the need to pass this around
  private Scheduler _scheduler = Scheduler.getScheduler();
  /**
   * Set to null when the stack closes, so later paths check it for null before use.
   */
  private IDevice _device;  // Low level transport device
  private boolean _connected = false;
  private boolean _active = false;
  /**
   * Set when a pull retry (signal 3) could not be scheduled, and cleared once a write-ready event
   * lets the pull be scheduled.
   */
  private boolean _wantPull = false; // pause scheduling (pull callbacks) on full output queue
  private int _sendPkts = 0;
  private int _sendBytes = 0;
  private int _recvBytes = 0;

  // TODO: max packet size ?
  private PacketList _pushList = new PacketList();
  private PacketList _pullList = new PacketList();
  private final PullTask _pullTask = new PullTask();
  private final PushTask _pushTask = new PushTask();
  /**
   * Bit set of device events, written only under _eventLock and emptied in _handleEvents.
   */
  private int _events = 0;  // received device events to be handled
  private Object _eventLock = new Object();

  private class PullTask extends Task
  {
    public PullTask()
    {
      super(2,"pull");
    }

    protected boolean _execute()
    {
      drivePull();
      return true;
    }
  }

  private class PushTask extends Task
  {
    public PushTask()
    {
      super(3,"push");
    }

    // Stays queued while input or events are left: a device thread that reported them while this
    // task ran could not queue it.
    public boolean isPersistent()
    {
      return canPush();
    }

    protected boolean _execute()
    {
      drivePush();
      return true;
    }
  }

  public DeviceStack(IDevice device)
  {
    _device = device;
    _device.setListener(this);
    _addSchedule(_pullTask);
    _addSchedule(_pushTask);
  }

  private void _addSchedule(Task task)
  {
    // The scheduler is shared by every stack, so each task type is registered once, however many
    // DeviceStacks exist.
    if (!_scheduler.hasSchedule(task.type))
      _scheduler.registerSchedule(new Schedule(task));
  }

  public boolean init()
  {
    _active = true;
    _device.open();
    return true;
  }

  /**
   * Sets this stack's parent
   */
  public void setParent(IStack parent)
  {
    _parent = parent;
  }

  /**
   * Sets the connection ID for this device
   * @param data
   */
  public void setConnectionId(Object data)
  {
    _device.setConnectionId(data);
  }

  public void setBottomStack(IStack bottom)
  {
    // nop
    if (bottom != null) Log.warn("DeviceStack: bottom stack cannot be set");
  }

  /**
   * Handle signals we receive from the stack.
   */
  public void handleInBound(int code)
  {
    switch (code)
    {
      case 4: // close
        _active = false;
        _connected = false;
        Log.info("DeviceStack.handleInBound(): Closing, sent="+
            _sendBytes+" in "+_sendPkts+" packets, received="+_recvBytes);
        if (_device != null)
        {
          _device.cleanup();
        }
        _device = null;
        _pullTask.cancel();
        _pushTask.cancel();
        break;
      case 3: // retry pulling, remember if it could not be scheduled
        // A false result is kept, so the next write-ready event (bit 8) retries the pull.
        _wantPull = !_schedulePull();
        break;
    }
  }

  /**
   * Queues device events to be handled later in the push/pull context.
   * @param events new events to be queued
   */
  public void handleDeviceEvent(int events)
  {
    synchronized (_eventLock)
    {
      // Events are merged by OR, so the same event raised twice before handling is handled once.
      _events |= events;
    }
    // Handling is left to the push task rather than done on the calling thread.
    _schedulePush();
  }

  /**
   * This method is synchronous, called from the scheduler thread.
   */
  private void _handleEvents()
  {
    int events;
    synchronized (_eventLock)
    {
      // The events are taken and cleared in one locked step, so events arriving during handling
      // wait for the next pass.
      events = _events;
      _events = 0;
    }
    // connected
    if ((events & 2) != 0)
    {
      _connected = true;
      // push event for higher layers blocked on connect
      if (_active && _parent != null)
      {
        _parent.handleOutBound(2);
      }
    }
    // data to read
    if ((events & 4) != 0)
    {
      _schedulePush();
    }
    // ready to write
    if ((events & 8) != 0)
    {
      if (_wantPull && _schedulePull())
      {
        _wantPull = false;
      }
    }
    if (_device != null)
    {
      _device.read();
    }
    // closing events
    if ((events & 0x701) != 0 && _active && _parent != null)
    {
      // push event for higher layers
      _active = false;
      _connected = false;
      boolean refused = (events & 0x400) != 0;
      _parent.handleOutBound((refused)? 7 : 4);
    }
    // TODO: deal with throttle/unthrottle ?
  }

  private boolean _schedulePull()
  {
    boolean ok = true;
    // Returns false both when pulling is not possible now and when scheduling fails; either way
    // the caller retries later.
    if (_active && _parent != null && canPull())
    {
      // A refusal is a fault only if the task is still unqueued: the device's reader and writer,
      // the scheduler and the senders may queue it at the same time.
      if (_pullTask.isSchedulable() && !_scheduler.schedule(_pullTask) && _pullTask.isSchedulable())
      {
        _raiseError("DeviceStack: unable to schedule pull.");
        ok = false;
      }
    }
    else
    {
      ok = false;
    }
    return ok;
  }

  private void _schedulePush()
  {
    if (_active && _parent != null && canPush())
    {
      if (_pushTask.isSchedulable() && !_scheduler.schedule(_pushTask) && _pushTask.isSchedulable())
      {
        _raiseError("DeviceStack: unable to schedule push.");
      }
    }
  }

  public boolean canPush()
  {
    // pending events are handled in drivePush()
    if (_events != 0)
    {
      return true;
    }

    return (_connected && getTopStack() != null && _device.hasInputData());
  }

  public void drivePush()
  {
    synchronized (_sessionLock)
    {
      if (canPush())
      {
        if (_connected && _device.hasInputData())
        {
          try
          {
            _extractPackets(_pushList);
          }
          catch (Exception e)
          {
            _raiseError("DeviceStack error copying buffer: "+e);
            // Returning here skips _handleEvents for this pass.
            return;
          }

          if (getTopStack() != null)
          {
            getTopStack().push(_pushList);
          }
        }

        // Events are handled after received data has been passed up, so data read before a close
        // reaches the upper layers first.
        _handleEvents();
      }
    }
  }

  private void _extractPackets(PacketList pushList) throws IOException
  {
    /*
     * !! Could require a data structure like a deque !!
     * !! to linearize the buffers properly.           !!
     */
    DataBuffer buf = new DataBuffer();
    // Each call yields exactly one packet, holding whatever a single recv returned.
    _device.recv(buf);
    _recvBytes += buf.getLength();
    Packet pkt = new Packet(buf);
    pushList.push(pkt);

    _device.read();
  }

  public boolean canPull()
  {
    boolean ok = (_connected && getTopStack() != null);
    if (ok)
    {
      // Nothing is pulled while the device still has queued output, which holds the upper layers
      // back.
      ok = !_device.hasOutputData();
    }
    return (ok);
  }

  public void drivePull()
  {
    synchronized (_sessionLock)
    {
      if (canPull())
      {
        getTopStack().pull(_pullList);

        if ((_device != null) && (!_pullList.empty()))
        {
          try
          {
            _injectPackets(_pullList);
          }
          catch (IOException e)
          {
            _raiseError("DeviceStack failed to inject packets: " + e);
          }
        }
      }
    }
  }

  private void _injectPackets(PacketList pullList) throws IOException
  {
    for(;;)
    {
      Packet pkt = pullList.shift();
      if (pkt == null)
      {
        break;
      }
      _sendPkts++;
      _sendBytes += pkt.header.available();
      _device.send(pkt.header);
      if ((pkt.payload != null) && pkt.payload.available()!=0)
      {
        // The payload position is restored after sending, so the same payload still reads from
        // where it started.
        int ppos = pkt.payload.getPosition();
        _sendBytes += pkt.payload.available();
        _device.send(pkt.payload);
        pkt.payload.setPosition(ppos);
      }
    }
    // force direct write (rather than wait for WRITE_EVT)
    _device.write();
  }
}
