/*
 * Holds an auto-subscribe policy code with a list of channel ids and writes them out: a policy
 * byte, a channel count as a short, each channel's group and id, then, for policy 5 only, a
 * properties byte and two count-prefixed ACL sets.
 */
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
  // which requires properties >= 0.
  public int properties;
  public IntSet readACL;
  public IntSet writeACL;


  public AutoSubscribe(int policy) {
    this.policy = policy;
    // -1 marks properties as unset; writeTo throws for policy 5 while it stays negative, so it
    // must be assigned before writing.
    this.properties = -1;
    this.readACL = null;
    this.writeACL = null;
  }

  public void addChannel(ChannelId channel) {
    // Stores a copy, so later changes to the caller's ChannelId do not alter this list.
    channels.addElement(new ChannelId(channel));
  }

  public void writeTo(DataOutput output)
          throws IOException {

    // Only the low eight bits of policy reach the stream.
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
      if (properties < 0) {
        throw new CryptoException(this, "invalid auto subscribe "
                + "parameters for eSelfPart policy");
      }

      // Only the low eight bits of properties are written.
      output.writeByte((byte) properties);

      // A null ACL is written as a zero count followed by no values.
      output.writeShort((readACL != null) ? readACL.size() : 0);
      if (readACL != null) {
        readACL.serializeValues(output);
      }

      output.writeShort((writeACL != null) ? writeACL.size() : 0);
      if (writeACL != null) {
        writeACL.serializeValues(output);
      }
    }
  }
}
