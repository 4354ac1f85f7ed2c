package com.seltaren.foundation.utils;

/**
 * Utility class to manipulate text format. All functions defined in
 * this class are statics that are easily accessed without any creation
 * of an instance of the class.
 */
public class TextUtil
{

  private TextUtil ()
  {
  }

  /**
   * Read the data from the buffer up to but not including the <eol>.
   */
  public static String readLine (DataBuffer  buffer)
  {
    // Both '\r' and '\n' set eol, so "\r\n", "\n" or a run of blank lines all count as one line
    // end.
    StringBuffer line = new StringBuffer();
    boolean eol = false;
    try {
      for (;;) {
        char ch = buffer.readChar ();
        if (ch == '\r') {
          eol = true;
          continue;
        }
        if (ch == '\n') {
          eol = true;
          continue;
        }
        // A character received after the eol.
        if (eol) {
          // Roll back and stop conversion
          buffer.setPosition (buffer.getPosition () - 2);
          break;
        }
        line.append (ch);
      }
    }
    catch (Exception ex) {
    }
    return line.toString ();
  }

  /**
   * generates a comma separated string from an array of objects.
   *
   * @param a -  array of objects
   */
  public static String arrayToString (Object[] a)
  {
    String s = "";
    for (int i = 0; i < a.length; i++) {
      if (i > 0) {
        s += ", ";
      }
      // A null element appears as "null"; {"a","b"} gives "a, b".
      s = s + a[i];
    }
    return s;
  }

  /**
   * This performs a split into array of string using each character of the
   * string as a separator. Empty parts are left out.
   */
  public static String[] split (String value, String separators)
  {
    // Separator positions from every separator character merge into one sorted list of break
    // indexes.
    IntegerSet schecker = new IntegerSet();
    int length = separators.length();
    for (int i = 0 ; i < length ; ++i) {
      char separator = separators.charAt (i);
      for (int start = value.indexOf (separator) ; start > -1 ;
          start = value.indexOf (separator, ++start)) {
        schecker.add (start);
      }
    }
    // Include the last non-zero length item.
    schecker.add (value.length());

    int[] sourceBreaks = schecker.toArray (true);
    String[] scopy = new String[sourceBreaks.length];
    int charbreak = 0;
    int scpos = 0;
    for (int i = 0 ; i < sourceBreaks.length ; ++i) {
      int srcbreak = sourceBreaks[i];
      // Adjacent breaks or a break at 0 give empty parts, which are skipped: "1,,2" has breaks
      // {1,2,4} and gives "1" and "2"; an empty value gives an empty array.
      if (srcbreak > charbreak) {
        scopy[scpos] = value.substring (charbreak, srcbreak);
        ++scpos;
      }
      charbreak = srcbreak + 1;
    }
    // remove extra allocated.
    String[] result = new String[scpos];
    System.arraycopy (scopy, 0, result, 0, scpos);
    return result;
  }

  /**
   * Verifies that the byte array matches the passed one.
   */
  public static boolean compare (byte[] stocked, byte[] passed)
  {
    if (stocked.length != passed.length) {
      return false;
    }
    for (int i = 0 ; i < stocked.length ; ++i) {
      if (stocked[i] != passed[i]) {
        return false;
      }
    }
    return true;
  }

  /**
   * Converts the set of bytes into a printable hexadecimal string.
   */
  public static String bytesToHex (byte[] array)
  {
    return bytesToHex (array, 0, array.length, "");
  }

  /**
   * Converts the set of bytes into a printable hexadecimal string
   * with an optional prefix and a specific offset and length.
   */
  public static String bytesToHex (byte[] array, int start, int length,
      String prefix)
  {
    // A start past the array gives an empty string.
    if (start >= array.length) {
      return "";
    }

    // Truncate to available.
    int maxDifference = array.length - start;
    // A length of zero or less, or one past the array end, means convert through the end of the
    // array.
    if ( (length <= 0) || (length >= maxDifference)) {
      length = maxDifference;
    }
    int end = start + length;
    // Initialize the array with the required size.
    int prefixlen = 0;
    if (prefix != null) {
      prefixlen = prefix.length();
    }
    // Every byte takes the prefix plus two digits; the leading prefix is dropped on return, so it
    // acts as a separator: {0x0A, 0xFF} with " " gives "0A FF". A null prefix counts as empty.
    char[] printchars = new char[length * (2 + prefixlen)];

    // start replacing the characters in the original
    int position = 0;
    int curval = 0;
    int hexcode = 0x0F;
    for (int i = start; i < end; ++i) {
      // Copy the prefix, if length is > 0.
      if (prefixlen > 0) {
        prefix.getChars (0, prefixlen, printchars, position);
      }
      position += prefixlen;

      // Write the representation of byte for the next 2 chars.
      curval = array[i];
      printchars[position++] = hexDict[ (curval >> 4) & hexcode];
      printchars[position++] = hexDict[curval & hexcode];
    }
    // Generate the string without the first prefix.
    return String.valueOf (printchars, prefixlen, printchars.length - prefixlen);
  }

  /**
   * Converts the hexstring passed into a binary array. The hex string will
   * always be in a most significant byte first (MSB first) order. What this
   * means is if you have "05 02 03", this is to be read as "05", "02", "03".
   */
  public static byte[] hexToBytes (String intstr)
  {
    int blen = intstr.length() / 2;
    // Every byte needs a digit plus either a second digit or a separator, except the leftmost, so
    // length / 2 + 1 slots suffice.
    byte[] b = new byte[blen + 1];

    int base = -1;
    int offset = intstr.length() - 1;
    // Scanning from right to left, filling the output from its end.
    while (offset >= 0) {
      // Pairs form from the right, so "123" gives {0x01, 0x23} and "5 0203" gives {0x05, 0x02,
      // 0x03}; any non-hex character acts as a separator.
      int c = fromHex (intstr.charAt (offset));
      // Case of a separator: flush a pending single digit.
      if (c < 0) {
        if (base >= 0) {
          b[blen] = (byte) base;
          --blen;
          base = -1;
        }
      }
      // Case of the low digit of a pair
      else if (base < 0) {
        base = c;
      }
      // Case of the high digit of a pair
      else {
        // The first digit read in a pair is the low nibble.
        b[blen] = (byte) (base | (c << 4));
        --blen;
        base = -1;
      }
      --offset;
    }

    // If there is a pending single digit at the start, still add it.
    if (base >= 0) {
      b[blen] = (byte) base;
      --blen;
    }
    // Resize the output to the correct length
    int first = blen + 1;
    byte[] bbCopy = new byte[b.length - first];
    for (int i = first, k = 0 ; i < b.length ; ++i, ++k) {
      bbCopy[k] = b[i];
    }


    return bbCopy;
  }

  /**
   * Converts the hexstring passed into a binary array. The hex string will
   * always be in a most significant byte first (MSB first) order. What this
   * means is if you have "05 02 03", this is to be read as "05", "02", "03".
   */
  public static DataBuffer hexToDataBuffer (String intstr)
  {
    byte[] bb = hexToBytes (intstr);
    DataBuffer bout = new DataBuffer();
    try {
      bout.write (bb);
    }
    catch (Exception ex) {
      return null;
    }
    // Position goes back to 0 so reading starts at the first byte.
    bout.setPosition (0);
    return bout;
  }


  /**
   * Digits used to format hexadecimal strings.
   */
  public final static char[] hexDict = {'0', '1', '2', '3', '4', '5', '6', '7',
  '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
  };
  public static int fromHex (int code)
  {
    // Each non-hex range returns its own negative value; callers here test only for a negative
    // result. Upper and lower case digits are both accepted.
    if (code < '0') {
      return -1;
    }
    if (code < '9' + 1) {
      return code - '0';
    }
    if (code < 'A') {
      return -2;
    }
    if (code < 'F' + 1) {
      return code - 'A' + 10;
    }
    if (code < 'a') {
      return -3;
    }
    if (code < 'f' + 1) {
      return code - 'a' + 10;
    }
    return -4;  // Error.
  }

  /**
   * Return a default representation of the string type of the Data
   * Buffer, covering the whole buffer.
   */
  public static String toHex (DataBuffer bb)
  {
    return toHex (bb, 0, bb.getLength(), "");
  }

  /**
   * Returns the hexadecimal representation of the data buffer passed
   * in.  The starting offset and the length of conversion can be
   * specified.  There is an optional string prefix before
   * a format.  The string prefix can be an empty string.
   */
  public static String toHex (DataBuffer bb, int start, int length,
      String prefix)
  {
    // A length of zero or less means the whole buffer length; bytesToHex clips further to the
    // array.
    if (length <= 0) {
      length = bb.getLength();
    }
    byte[] buf = bb.getBuffer();
    return bytesToHex (buf, start, length, prefix);
  }

  /**
   * Return the DataBuffer from a string that is base64 encoded.
   */
  public static DataBuffer fromBase64 (String basestr)
  {
    return Base64.decode (basestr);
  }

  /**
   * Return a base64 string representation of the Data Buffer passed using Base64
   * encoding conventions.
   */
  public static String toBase64 (DataBuffer bb)
  {
    return Base64.encode (bb);
  }

  /**
   * Copies the available bytes without moving the read position.
   */
  public static byte[] copyToBytes (DataBuffer  bb)
  {
    int len = bb.available ();
    byte[] contents = new byte[len];
    // The position is saved and restored, so the buffer is left where it was even when reading
    // fails and null is returned.
    int position = bb.getPosition ();
    try {
      bb.readFully (contents);
    }
    catch (Exception ex) {
      contents = null;
    }
    // Reset position.
    bb.setPosition (position);
    return contents;
  }

}
