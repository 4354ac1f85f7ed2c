package com.seltaren.platform.sessionLayer;

import com.seltaren.foundation.colException.COLException;

import java.io.DataInput;
import java.io.IOException;

/**
 *  MCSElement is the client side representation of an MCS server
 */
public class MCSElement {

	/**
	 * Values for state
	 */
	public final static int eInvalid = 0;
	public final static int eBooting = 1;
	public final static int eOnline = 2;
	public final static int eDraining = 3;
	public final static int eDead = 4;

	/**
	 * Load role values
	 */
	public final static int eNoLoad = 0;
	public final static int eStandbyLoad = 1;
	public final static int eActiveLoad = 2;

	/**
	 * Server identifier
	 */
	public int serverId;

	/**
	 * MCS server name
	 */
	public String serverName;

	/**
	 * MCS server state
	 */
	public int state;

	/**
	 * MCS capacity 
	 */
	public int capacity;

	/**
	 * MCSLoadBalancingRole
	 */

	public int loadBalancingRole;
	public int ffoRole;

	/**
	 * MCS external server definition
	 */
	public ServerDefinition externalAddresses;


	/**
	 * Deserializes object.
	 * @param is DataInput instance to read from
	 */
	public static MCSElement create(int protocolVersion, DataInput is) {
		MCSElement el = new MCSElement();
		try {
		  el.deserialize(protocolVersion, is);
		} catch (Exception e) {
			// Any failure, including the COLException from deserialize, is wrapped again with the
			// partly filled element as context.
			throw new COLException(el, "create", e);
		}
		return el;
	}

	/**
	 * Deserializes object.
	 * @param is DataInput instance to read from
	 */
	public void deserialize(int protocolVersion, DataInput is) {
		try {
			serverId = is.readInt();

			// Versions above 17 add the server name and send state and both roles as single bytes;
			// older versions send no name, so serverName stays null, and use four-byte ints.
			if (protocolVersion > 17) {
				serverName       = ServerDefinition.deserializeString(is);
				state            = is.readByte();
				capacity         = is.readInt();
				loadBalancingRole= is.readByte();
				ffoRole          = is.readByte();
			}
			else {
				state            = is.readInt();
				capacity         = is.readInt();
				loadBalancingRole= is.readInt();
				ffoRole          = is.readInt();
			}

			// The address block follows the role fields, so it must be read last.
			externalAddresses = ServerDefinition.create(protocolVersion, is);

		} catch (IOException e) {
			throw new COLException(this, "deserialize", e);
		}
	}

	/**
	 * Returns a String that represents the value of this object.
	 *
	 */
	public String toString() {
		return "MCSElement[" + serverId + "]: name=" + serverName +
			" state=" + state + " " + externalAddresses;
	}
}
