package com.seltaren.platform.transportLayer;

import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.foundation.colException.COLException;
import com.seltaren.platform.schedulingLayer.ITimerDriver;
import com.seltaren.foundation.scheduler.TimerTask;
import com.seltaren.foundation.utils.DataBuffer;
import com.seltaren.foundation.utils.TextUtil;

/**
 *  Handles Client/Session Cloud Join protocol.
 *  <ol>
 *  <li>Sends a join request
 *  <li>Reads a connect response (parse instance of ConnectResponse)
 *  </ol>
 *  @see ConnectRequest
 *  @see ConnectResponse
 */
public class JoinHandler extends AbstractAtomicStack implements ITimerDriver
{
  /**
   * Compared byte for byte with the first bytes of the response.
   */
  public static final byte[] JOIN_SIGNATURE = "JOIN".getBytes();
  public static final int DEFAULT_TIMEOUT = 20000;

  private ConnectRequest _req = null;
  private boolean _sendRequest = false;
  private DataBuffer _inData = null;
  private ISession _session;
  private TimerTask _timer;

  /**
   *  JoinHandler Constructor.
   *  Note: Caller should call init() to start protocol.
   *  @param parent Parent stack entry
   */

  public JoinHandler(IStack parent, ISession session)
  {
    super(0, parent);
    _session = session;
    // Uses the 20000 ms default period unless init() is given a positive timeout.
    _timer = new TimerTask(this, DEFAULT_TIMEOUT, true);
  }

  public void init(ConnectRequest req, int joinTimeout)
  {
    _req = req;
    _sendRequest = true;
    if (joinTimeout > 0)
    {
      _timer.setPeriod(joinTimeout, true);
    }
    _timer.start();
  }

  public void handleInBound(int signalType)
  {
    // close
    if (signalType == 4)
    {
      _disableTimer();
    }
  }

  /**
   * Handles incoming packets from parent stack.
   * Parses connect response from the data received and if successful
   * removes itself from the stack.
   */
  public void push(PacketList pktLst)
  {
    try
    {
      while(0 < pktLst.getPacketCount())
      {
        Packet pkt = pktLst.shift();
        // _inData is created in pull(), so the request has to be pulled before a response is
        // pushed.
        _inData.append(pkt.payload);
      }
    }
    catch (Exception e) { throw new COLException(this, "push", e); }

    ConnectResponse resp = _parseJoinResponse();

    // The response is not complete yet. The data is kept and parsed again from the start on the
    // next push.
    if (resp == null) return;
    if (Log.isLevelActive(10))
    {
      Log.debug("JoinHandler: response=" +
        TextUtil.toHex(_inData, 0, _inData.getPosition(), " "));
    }
    Log.info("JoinHandler: join result=" + resp.resultCode);
   	_disableTimer();   // Deactivate timeout

    // remove join handler stack entry and connect session to device
    this.getTopStack().setBottomStack(getBottomStack());
    this.getBottomStack().setTopStack(getTopStack());

    _session.handleConnect(_req, resp);

    // 2000: join succeeded
    if (resp.resultCode == ConnectResponse.eNoError)
    {
      // success - signal upper layers
      _parent.handleOutBound(1);
      // post any unconsumed data
      if (_inData.available() > 0)
      {
        Packet pkt = new Packet(_inData);
        pktLst.push(pkt);
        getTopStack().push(pktLst);
      }
      _inData = null;
    }
  } // push()


  /**
   * Sends the join request to the peer once.
   */
  public void pull(PacketList pktLst)
  {
    if (_sendRequest)
    {
      _inData = new DataBuffer();
      // Cleared so the request is sent only once.
      _sendRequest = false;
      pktLst.push(_createRequest());
    }
  }

  private Packet _createRequest()
  {
    DataBuffer buf = new DataBuffer();
    try
    {
      buf.write(JOIN_SIGNATURE);
      _req.serialize(buf);
    } catch (Exception e)
    {
      throw new COLException(this, "_createRequest", e);
    }

    buf.rewind();

    return (new Packet(buf));
  }

  private void _disableTimer()
  {
    if (_timer != null)
    {
      _timer.cancel();
    }
  }

  /**
   * Join time out routine.
   */
  public void driveTimeout()
  {
    Log.error( "JoinHandler._joinTimeOut() : join timed out");
    try
    {
      synchronized (_sessionLock)
      {
		// Runs on the timer's thread, so it takes the session lock and reports code 5.
		_session.handleDisconnect(5);
      }
    }
    catch(Exception e)
    {
      Log.error( "got exception in JoinHandler:_timerHandler() : " + e);
    }
  }


  private ConnectResponse _parseJoinResponse()
  {
    ConnectResponse resp = null;

    // Fewer than 4 bytes: not enough to check the signature, so keep waiting.
    if (_inData.getLength() < JoinHandler.JOIN_SIGNATURE.length)
    {
      return (resp);
    }

    resp = new ConnectResponse();
    _inData.rewind();
    byte[] signature = new byte[JoinHandler.JOIN_SIGNATURE.length];
    try
    {
      _inData.readFully(signature);
    }
    catch (Exception e)
    {
      throw new COLException(this, "JoinHandler._parseJoinResponse() : " + e);
    }

    // A bad signature yields a finished response with code 2025, rather than waiting for more
    // data.
    if (!TextUtil.compare(signature, JoinHandler.JOIN_SIGNATURE))
    {
      Log.error("JoinHandler._parseJoinResponse() : bad signature " +
          java.util.Arrays.toString(signature));
      // 2025: syntax error
      resp.resultCode = ConnectResponse.eBadProtocol;
      return resp;
    }
    else
    {
      // Read rest of JoinResponse
      try
      {
        if(resp.deserialize(_inData) == false)
        {
          //OK so we don't have a full response yet
          resp = null;
          return (resp);
        }
        else
        {
         return (resp);
        }
      }
      catch (Exception e)
      {
        Log.error("JoinHandler._parseJoinResponse() : " + e.toString());
      }
      // Reached only when deserialize throws; the response is then returned with code 2025.
      resp.resultCode = ConnectResponse.eBadProtocol;
    }

    return (resp);
  } //_parseJoinResponse()
}
