package com.seltaren.platform.sessionLayer;

import com.seltaren.foundation.colException.COLException;

import java.io.DataInput;
import java.io.DataOutput;

/**
 *  ParticipantElement is the class for describing the properties of participant 
  *  in the session.
 */
public class ParticipantElement {

	/**
	 * Identification constants for participant.
	 */
	public final static int eInvalid = 0;
	public final static int eMCS = 1;
	public final static int eMGW = 2;
	public final static int eEGW = 3;
	public final static int eInfrastructure = 4;
	public final static int eEP = 5;
	public final static int eVGW = 6;
	public final static int eVCB = 7;

	public final static int eLive = 0;
	public final static int eIdle = 1;
	public final static int eLeaving = 2;
	public final static int eGone = 3;

	public final static int eActive = 1;
	public final static int eDismissed = 2;
	public final static int eClean = 3;

	public final static int eParticipant = 1;
	public final static int eAuthor = 2;
	public final static int eSuperuser = 3;
	public final static int eBroker = 4;
	
	public final static int eSessionEnd = 0;
	public final static int eTimeout = 1; 

	public final static int eKeep = 0;
	public final static int eDismiss = 1;


	/**
	 * Identifier of the participant
	 */
	public int pid = eInvalid;
	
	/**
	 * Entity of the participant
	 */
	public int entity = eEP;
	
	/**
	 * State of the participant
	 */
	public int state = eLive;
	
	/**
	 * Role of the participant
	 */
	public int role = 0;
	
	/**
	 * Identification of the reason the participant was dismissed
	 */
	public int dismissal = eSessionEnd;

	/**
	 * Liveness meter 
	 */	
	public int liveness = 0;
		
	/**
	 * Number of interactions in the session
	 */
	public int interactions = 0;
	

	/**
	* Time participant joined the session
	 */
	public int joinTime = 0;

	/**
	 * Time participant left the session
	 */
	public int leaveTime = 0;
	
	/**
	 * Reason the participant left the session
	 */
	public int leaveReason = 0;

	
	/**
	 * Create method for factory, constructing ParticipantElement object 
	 * @param is DataInput to read from
	 * @param scheme Channel scheme
	 * @return Participant element
	 */
	public static ParticipantElement create(int protocolVersion, DataInput is, int scheme) {
		ParticipantElement el = new ParticipantElement();
		try {
			el.deserialize(protocolVersion, is, scheme);
		} catch (Exception e) {
			throw new COLException(el, "create()", e);
		}
		return el;
	}

	/**
	 * Serializes object.
	 * @param os DataOutput to write to
	 * @param scheme Channel scheme
	 */
	public void serialize(int protocolVersion, DataOutput os, int scheme) throws Exception {
		// Scheme 0 writes nothing, and deserialize then leaves every field at its default.
		if (scheme != 0) {
			os.writeInt(pid);
			// Versions above 17 pack small fields into single bytes and always send liveness and
			// both times; interactions follows only for scheme 3.
			if (protocolVersion > 17) {
				os.writeByte(entity);
				os.writeByte(state);
				os.writeByte(role);
				// Reserved slot, written as zero and read back and discarded.
				os.writeByte(0);
				os.writeByte(dismissal);
				os.writeByte(liveness);
				os.writeInt(joinTime);
				os.writeInt(leaveTime);
				os.writeByte(leaveReason);
				if (scheme == 3)
					os.writeInt(interactions);
			}
			else {
				os.writeInt(entity);
				os.writeInt(state);
				os.writeInt(role);
				os.writeInt(0);
				os.writeInt(dismissal);
				// Older versions: scheme bit value 2 adds liveness, bit value 1 adds interactions,
				// and scheme 3 alone adds the join, leave and reason fields. Example: scheme 2
				// sends pid, five ints and liveness.
				if ((scheme & 2) > 0)
					os.writeInt(liveness);
			
				if ((scheme & 1) > 0)
					os.writeInt(interactions);
			
				if (scheme == 3) {
					os.writeInt(joinTime);
					os.writeInt(leaveTime);
					os.writeInt(leaveReason);
				}
			}
		
		}
	}


	/**
	 * Deserializes object.
	 * @param is DataInput to read from
	 * @param scheme Channel scheme
	 */
	public void deserialize(int protocolVersion, DataInput is, int scheme) throws Exception {
		// Field order and widths must mirror serialize exactly for each version and scheme.
		if (scheme != 0) {
			pid = is.readInt();
			if (protocolVersion > 17) {
				// readByte sign-extends, so byte values above 127 arrive negative.
				entity = is.readByte();
				state = is.readByte();
				role = is.readByte();
				is.readByte();
				dismissal = is.readByte();
				liveness = is.readByte();
				joinTime = is.readInt();
				leaveTime = is.readInt();
				leaveReason = is.readByte();
				if (scheme == 3)
					interactions = is.readInt();
			}
			else {
				entity = is.readInt();
				state = is.readInt();
				role = is.readInt();
				is.readInt();
				dismissal = is.readInt();
			
				if ((scheme & 2) > 0)
					liveness = is.readInt();
			
				if ((scheme & 1) > 0)
					interactions = is.readInt();
			
				if (scheme == 3) {
					joinTime = is.readInt();
					leaveTime = is.readInt();
					leaveReason = is.readInt();
				}
			}
		}
	}
}
