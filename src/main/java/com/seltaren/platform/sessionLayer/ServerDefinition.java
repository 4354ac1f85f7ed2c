package com.seltaren.platform.sessionLayer;

import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.foundation.utils.TextUtil;

import java.io.DataInput;
import java.io.IOException;
import java.util.Vector;

/**
 *  ServerDefinition is the class describing the addresses and ports
 *  of a server.  
 */
public class ServerDefinition {

    /**
     * Host addresses to access the server
     */
	public String[] addresses;

	/**
	 * Ports to access the server
	 */
	public int[] ports;
	
	/**
	 * Factory method to create a ServerDefinition object and 
	 * deserialize it from DataInput
	 * @param is DataInput instance to read from
	 * @return ServerDefinition instance
	 */
	public static ServerDefinition create(int protocolVersion, DataInput is) throws IOException {
		ServerDefinition sd = new ServerDefinition();
		// This list must still be consumed to keep the later fields aligned.
		ServerDefinition.deserializeStrings(is); // skipped
		sd.addresses = ServerDefinition.deserializeStrings(is);

		if (protocolVersion > 17) {
			sd.addresses = ServerDefinition.deserializeStrings(is);
		}

		sd.ports = ServerDefinition.deserializeInts(is);
		return sd;
	}

	/**
	 * Deserializes array of strings from DataInput 
	 * @param is DataInput instance to read from
	 * @return Array of strings
	 */ 
	public static String[] deserializeStrings(DataInput is) throws IOException {
		// The count comes first as a four-byte int; zero yields an empty array.
		int len = readLength(is);
		Vector list = new Vector();
		for (int i = 0; i < len; i++)
				list.addElement(ServerDefinition.deserializeString(is));
		String[] args = new String[list.size()];
		list.copyInto(args);
		return args;
	}

	/**
	 * Reads an element count from DataInput
	 * @param is DataInput instance to read from
	 * @return Non-negative element count
	 */
	private static int readLength(DataInput is) throws IOException {
		int len = is.readInt();
		// Negative counts are rejected so the loops and array sizes never see them.
		if (len < 0)
			throw new IOException("Invalid element count: " + len);
		return len;
	}

	/**
	 * Deserializes string from DataInput 
	 * @param is DataInput instance to read from
	 * @return string value
	 */ 
	public static String deserializeString(DataInput is) throws IOException {
		// high bits
		if (is.readShort() != 0)
			Log.warn("ServerDefinition: discard non-zero high bits");
		// Each string is a two-byte prefix, expected zero, followed by readUTF's own
		// length-prefixed modified UTF-8.
		String val = is.readUTF();

		// trim trailing blanks and control characters
		int i;
		// Trailing chars at or below 0x20, spaces and controls, are dropped. Example: "host \n"
		// becomes "host", and an all-blank string becomes empty.
		for (i = val.length() - 1; i >= 0 && val.charAt(i) < 0x21; i--);
		i++;
		if (i != val.length()) { // if there are blanks
			if (i > 0)
				val = val.substring(0, i);
			else
				val = "";
		}

		return val;
	}


	/**
	 * Deserializes array of integers from DataInput 
	 * @param is DataInput instance to read from
	 * @return Array of integers
	 */ 
	public static int[] deserializeInts(DataInput is) throws IOException {
		int len = readLength(is);
		Vector list = new Vector();
		for (int i = 0; i < len; i++)
			list.addElement(new Integer(is.readInt()));
		int[] ports = new int[list.size()];
		for (int i = 0; i < ports.length; i++)
			ports[i] = ((Integer)list.elementAt(i)).intValue();
		return ports;
	}

	/**
	 * Constructs string representation of the ServerDefinition object
	 * @return String representing ServerDefinition instance
	 */
	public String toString() {
		String s = "addresses: " + TextUtil.arrayToString(addresses) + " ports:";
		// Expects ports to be set, as create always does.
		for (int i = 0; i < ports.length; i++)
			s = s + " " + ports[i];
		return s;
	}
}
