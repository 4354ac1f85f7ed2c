package com.seltaren.platform.sessionLayer;

import com.seltaren.foundation.colException.COLException;
import com.seltaren.foundation.utils.IntegerSet;
import com.seltaren.platform.routingLayer.DeliveryProperties;
import com.seltaren.platform.transportLayer.ChannelUUId;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 *  P2PChannelElement is a derived from ChannelElement, which contains
 *  peer-to-peer flow control and channel metadata.
 */  
public class P2PChannelElement extends ChannelElement {

	/**
	 * Flow control status of a channel participant.
	 */ 
	public P2PChannelFlow leftFlow = new P2PChannelFlow();

	/**
	 * Flows are written and read left then right, and their toByte values feed hashCode and
	 * equals.
	 */
	public P2PChannelFlow rightFlow = new P2PChannelFlow();

	private boolean _advertise;


	/**
	 * Constructor without operator groups.
	 */
	public P2PChannelElement(ChannelUUId chuu, DeliveryProperties prop, boolean ad) {
		super(chuu, prop, null, null);

		_advertise = ad;
	}

	/**
	 * Constructor creating an object of this class, initializing some
	 * of its fields.
	 * @param chuu Global identifier of the channel
	 * @param prop Set of channel properties
	 * @param ad Flag indicates if the channel should be advertised
	 * @param localGroup Integer set of local channel operators
	 * @param remoteGroup Integer set of remote channel operators
	 */
	public P2PChannelElement(ChannelUUId chuu, DeliveryProperties prop, boolean ad,
							IntegerSet localGroup, IntegerSet remoteGroup) {
		super(chuu, prop, localGroup, remoteGroup);

		_advertise = ad;
	}

	/**
	 * Factory method, creates P2PChannelElement and initializes it from DataInput
	 *  @param is DataInput instance to read from
	 */ 
	public static ChannelElement create(int protocolVersion, DataInput is) {
		// Channel id and properties start null and are filled in by deserialize.
		P2PChannelElement el = new P2PChannelElement(null, null, false);
		try {
			el.deserialize(protocolVersion, is);
		} catch (IOException e) {
			throw new COLException(el, "create()", e);
		}
		return el;
	}

	/**
	 * Sets the flows either to request their local values or to
	 * accept them as remote values.
	 * @param on True to request the local flows, false to accept them
	 */
	public void makeRequest(boolean on) {
		
		// Request mode puts the local value in request and 0 in remote; accept mode puts it in
		// remote and 0 in request. Example: local 2 gives request 2, remote 0, or remote 2,
		// request 0.
		leftFlow.remote = (on ? 0 : leftFlow.local);
		leftFlow.request = (on ? leftFlow.local : 0);
		rightFlow.remote = (on ? 0 : rightFlow.local);
		rightFlow.request = (on ? rightFlow.local : 0);
	}

	/**
	 * Checks if there are pending requests by the channel flow operators.
	 */
	public boolean isRequest() {
		// A flow whose local value is 0 never counts as a request, because its request field stays
		// 0.
		return leftFlow.request != 0 || rightFlow.request != 0;
	}

	/**
	 * Checks if the channel is to be advertised. 
	 */
	public boolean isAdvertised() {
		return _advertise;
	}

	/**
	 * Serializes object.
	 * @param os DataOutput instance.
	 */ 
	public void serialize(int protocolVersion, DataOutput os) throws IOException {
		super.serialize(protocolVersion, os);
		leftFlow.serialize(os);
		rightFlow.serialize(os);
		// The trailer is one flag byte and one reserved zero byte; deserialize must read the same
		// two bytes.
		os.writeByte(_advertise ? 1 : 0);
		os.writeByte(0);	// reserved byte
	}

	/**
	 * Deserializes object.
	 * @param is DataInput instance to read from
	 */
	public void deserialize(int protocolVersion, DataInput is) throws IOException {
		super.deserialize(protocolVersion, is);
		leftFlow.deserialize(is);
		rightFlow.deserialize(is);
		// Only bit 0 carries the flag; other bits are ignored.
		_advertise = (is.readByte() & 1) == 1;
		is.readByte();	// reserved byte
	}

	/**
	 * Returns a hash code value for the object, for indexing.
	 * @return Returns a hash code value for the object.
	 */
	public int hashCode() {
		// Left flow byte is shifted into bits 8 and up and right flow byte kept low, then mixed
		// with the base hash; leaving _advertise out still gives equal objects equal hashes.
		return super.hashCode()
			^ (leftFlow.toByte() << 8 | rightFlow.toByte());
	}

	/**
	 * Indicates whether some other object is "equal to" this one.
	 * @param obj Object to compare to
	 * @return Returns true is objects are equal to each other.
	 */
	public boolean equals(Object obj) {
		return obj instanceof P2PChannelElement
				&& super.equals(obj)
				&& _advertise == ((P2PChannelElement)obj)._advertise
				&& leftFlow.toByte() == ((P2PChannelElement)obj).leftFlow.toByte()
				&& rightFlow.toByte() == ((P2PChannelElement)obj).rightFlow.toByte();
	}

	/**
	 *  String representation of the P2PChannelElement
	 * @return Returns a string representation of the object.
	 */
	public String toString() {
		return getChuu() + " Left: " + leftFlow +
				" Right: " + rightFlow +
				" advertise: " + (_advertise ? 'Y' : 'N');
	}

}
