package unnamed;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Auto subscribe policy with its channels.
 */
public class AutoSubscribe {

  public Vector channels = new Vector();
  public int policy;

  // These three parameters are only written for policy 5,
  // which requires index >= 0.
  public int index;
  public IntSet first;
  public IntSet second;


  public AutoSubscribe(int policy) {
    this.policy = policy;
    this.index = -1;
    this.first = null;
    this.second = null;
  }

  public void addChannel(ChannelId channel) {
    // Stores a copy, so later changes to the caller's ChannelId are not seen.
    channels.addElement(new ChannelId(channel));
  }

  public void writeTo(DataOutput output)
          throws IOException {

    output.writeByte(policy);
    output.writeShort(channels.size());

    ChannelId channel;
    Enumeration e = channels.elements();
    while (e.hasMoreElements()) {
      channel = (ChannelId) e.nextElement();
      if (channel != null) {
        channel.write(output);
      }
    }

    if (policy == 5) {
      if (index < 0) {
        throw new CryptoException(this, "invalid auto subscribe "
                + "parameters for eSelfPart policy");
      }

      // Only the low eight bits of index are written.
      output.writeByte((byte) index);

      // A null set is written as a zero count with no values after it.
      output.writeShort((first != null) ? first.size() : 0);
      if (first != null) {
        first.serializeValues(output);
      }

      output.writeShort((second != null) ? second.size() : 0);
      if (second != null) {
        second.serializeValues(output);
      }
    }
  }
}
