package com.seltaren.platform.transportLayer;

import com.seltaren.foundation.colException.COLException;
import com.seltaren.foundation.utils.DataBuffer;

import java.io.DataOutput;

/**
 * This class extends the packet stack interface to messages that are
 * framed (delimited) over a streamed transport.
 *
 */
public class FramingStack extends AbstractAtomicStack
{
  /**
   * Frame layout: a 4-byte total size that counts the whole frame, then a 1-byte header length,
   * then the header bytes and the payload.
   */
  public final static int HDR_SIZE_FIELD_LEN = 1; // 1 byte header size
  public final static int PKT_SIZE_FIELD_LEN = 4; // 32 bits packet size
  public final static int FULL_HDR_LEN = HDR_SIZE_FIELD_LEN + PKT_SIZE_FIELD_LEN;
  public final static int MAX_PKT_LEN = 1024 * 1024;

  private PacketList _unframed = new PacketList();  // raw framed packet data pushed
  private PacketList _pushList = new PacketList();
  private DataBuffer _tmp = new DataBuffer();
  /**
   * Zero means the size field has not been read yet. Otherwise this is the size of the frame whose
   * body is awaited, and it carries over between push calls.
   */
  private int _curPktSize = 0;
  private PacketList _pullList = new PacketList();

  public FramingStack(IStack parent)
  {
    super(FULL_HDR_LEN, parent);
  }

  /**
   * Handle signals we receive from the stack.
   */
  @Override
  public void handleInBound(int code)
  {
    // silently ignore signals here.
  }

  public void push(PacketList pktList)
  {
    try
    {
      _push(pktList);
    }
    catch (Exception e)
    {
      _raiseError("FramingStack error pushing packets: " + e);
      return;
    }

    if (!_pushList.empty())
    {
      getTopStack().push(_pushList);
    }
  }

  private void _push(PacketList pktList) throws Exception
  {
    // queue incoming packets
    while (0 != pktList.getPacketCount())
    {
      Packet inPkt = pktList.shift();
      _unframed.push(inPkt);
    }

    // Counts the bytes over all queued packets, so a frame may span several received packets.
    int available = _unframed.getBytesAvailable();

    while (available>0)
    {
      // read the frame size if needed
      if (0 == _curPktSize)
      {
        if (available < PKT_SIZE_FIELD_LEN)
        {
          // wait for the whole frame size to be present
          return;
        }

        // read the packet size value
        int pktSize = _getPktSize(_unframed);
        if (pktSize == 0)
        {
          throw new Exception("Zero frame size");
        }
        // Any exception thrown here reaches push(), which raises an error and forwards nothing.
        if (pktSize < FULL_HDR_LEN || pktSize > MAX_PKT_LEN)
        {
          throw new Exception("Invalid frame size " + pktSize);
        }
        _curPktSize = pktSize;
        available = _unframed.getBytesAvailable();
      }

      // test if there are enough bytes to describe the full packet
      if (available < _curPktSize - PKT_SIZE_FIELD_LEN)
      {
        // wait for remaining packet data
        return;
      }

      // packet of size n is present - create a new packet from given size
      DataBuffer databuf = new DataBuffer();
      _coalesce(_unframed, _curPktSize - PKT_SIZE_FIELD_LEN, databuf);

      // check packet type
      int headlen = databuf.readByte();
      if (headlen == 0)
      {
        throw new Exception("Zero header frame");
      }

      // Reset so the next pass reads a new size field.
      _curPktSize = 0;
      Packet outpkt = new Packet(databuf);
      _pushList.push(outpkt);
      available = _unframed.getBytesAvailable();
    }
  }

  public void pull(PacketList pktList)
  {
    getTopStack().pull(_pullList);

    for(;;)
    {
      Packet pkt = _pullList.shift();
      if (pkt == null)
      {
        break;
      }
      // The packet is also the serializer argument, because _serializeHeader needs its payload
      // length.
      _appendHeader(pkt, pkt);
      pktList.push(pkt);
    }
  }

  protected void _serializeHeader(DataOutput header, Object arg)
  {
    Packet outPkt = (Packet)arg;
    DataBuffer tmpData = (DataBuffer)header;
    // Example: 8 bytes available and a 100-byte payload give header_bytes 3 and size 108.
    int header_bytes = tmpData.available() - FULL_HDR_LEN;
    int size = header_bytes + FULL_HDR_LEN;
    if (outPkt.payload!=null)
    {
      size += outPkt.payload.available();
    }

    if (size > MAX_PKT_LEN)
    {
      throw new COLException(this,"Invalid packet length "+size);
    }
    try
    {
      header.writeInt(size);
      header.writeByte(header_bytes);
    } catch (Exception e) { throw new COLException(this, "write header", e); }
  }

/* @todo make _peek / _coalesce built-in data buffer functions (so that they can run over linear buffer if possible) */
  private int _getPktSize(PacketList pktList) throws Exception
  {
    _coalesce(pktList, FramingStack.PKT_SIZE_FIELD_LEN, _tmp);
    return _tmp.readInt();
  }

  /**
   * Moves count bytes off the front of src, across packet boundaries, and shifts away each packet
   * it drains. With fewer bytes queued it copies what is there, so callers check the available
   * bytes first.
   */
  private void _coalesce(PacketList src, int count, DataBuffer dest) throws Exception
  {
    dest.reset();
    while ((0 < src.getPacketCount()) && (0 < count))
    {
      Packet headpkt = src.front();

      DataBuffer srcdatabuf = headpkt.payload;
      int datalen = srcdatabuf.available();

      int number_to_transfer = 0;

      if (datalen < count)
      {
        number_to_transfer = datalen;
      }
      else
      {
        number_to_transfer = count;
      }

      count -= number_to_transfer;
      dest.append(srcdatabuf, number_to_transfer);

      // if we "read" all the data in the buffer free it.
      if (number_to_transfer == datalen)
      {
        src.shift();
      }
      else
      {
        // else skip past what we transferred
        srcdatabuf.skipBytes(number_to_transfer);
      }
    }

    dest.rewind();
  }
}
