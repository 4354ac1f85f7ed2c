/*
 * Reads server redirection data from a DataInput: address lists and a port list, each prefixed by
 * a non-negative int count. Each string is read as a short followed by a modified-UTF-8 string,
 * with one trailing NUL removed. The version decides how many address lists are consumed, and only
 * the last one read is kept.
 */
package unnamed;

import java.io.DataInput;
import java.io.IOException;
import java.util.Vector;

// Server redirection data
//
public class ServerDefinition
{
  // Addresses
  public String[] addresses;

  // Ports
  public int[] ports;

  public static ServerDefinition read(int version, DataInput input) throws IOException {

    ServerDefinition sd = new ServerDefinition();

    // The first address list is read and discarded.

    readStringArray(input);
    // For version 17 and below this second list is kept; above 17 a third list follows and
    // replaces it.
    sd.addresses = readStringArray(input);
    if (version > 17) {
      // Newer versions send another list, which replaces the previous one
      sd.addresses = readStringArray(input);
    }
    sd.ports = readIntArray(input);

    return sd;
  }


  public static String[] readStringArray(DataInput input)
          throws IOException {

    String[] array;

    // A negative count throws IOException; a count of zero yields an empty array.
    int length = readLength(input);
    Vector list = new Vector();

    for (int i=0; i<length; i++) {
        list.addElement(readString(input));
    }

    array = new String[list.size()];
    list.copyInto(array);

    return array;
  }

  // A string is preceded by a short that should be zero;
  // a trailing NUL character is dropped.
  public static String readString(DataInput input)
          throws IOException {

    String string;

    // A non-zero value is only logged; it never becomes part of the string.
    int tmp = input.readShort();
    if(tmp != 0) {
      Log2.warn("ServerDefinition: discard non-zero high bits");
    }
    String s = input.readUTF();

    // Only one trailing NUL is stripped, so a string ending in two NULs keeps the first; an empty
    // string is returned as is.
    int n = s.length() - 1;
    if (n >= 0 && s.charAt(n) == 0) {
      string = s.substring(0, n);
    } else {
      string = s;
    }

    return string;
  }

  public static int[] readIntArray(DataInput input)
          throws IOException {

    int[] array;

    int length = readLength(input);
    Vector list = new Vector();

    for (int i = 0; i < length; i++) {
        list.addElement(Integer.valueOf(input.readInt()));
    }

    array = new int[list.size()];
    // Unboxes the collected values into the result array in read order.
    for (int i = 0; i < array.length; i++) {
        array[i] = ((Integer) list.elementAt(i)).intValue();
    }
    return array;
  }

  private static int readLength(DataInput input)
          throws IOException {
    int length = input.readInt();
    if (length < 0) {
      throw new IOException("ServerDefinition: invalid array length " + length);
    }
    return length;
  }

  @Override
  public String toString()
  {

    String s = "addresses: " + Text2.join(addresses);
    s += " ports:";

    // Each port is appended after a space, so ports 80 and 443 end the text with " ports: 80 443".
    for (int i = 0; i < ports.length; i++) {
      s += " " + ports[i];
    }

    return s;
  }
}
