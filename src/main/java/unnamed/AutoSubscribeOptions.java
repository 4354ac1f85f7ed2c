/*
 * Collects one auto-subscribe entry per policy and an optional flow control block, and writes them
 * as nested sections. Each section is a tag byte followed by a two-byte length. serialize reserves
 * an outer length, then writes tag 1 and a tag 0 section holding the version, flags and each
 * subscription as its own tag 0 section. When options is set, it also writes a tag 1 section that
 * wraps a tag 0 section with the flow values. Every beginLengthPrefix call is paired with an
 * endLengthPrefix call that back-patches the reserved field.
 */
package unnamed;

import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.foundation.utils.DataBuffer;

import java.util.Vector;

// Aggregates the auto-subscribe channel policies and flow control options
// and serializes them as length-prefixed sections.
public class AutoSubscribeOptions {
	public Vector subscriptions = new Vector();
	public FlowControlOptions options = null;
	public int version = 2;
	public int flags = 0;

	/**
	 * Searches linearly and returns the first entry with this policy, or appends a new one, so
	 * entries added only through here stay unique per policy.
	 */
	public AutoSubscribe findOrAddSubscription(int policy) {
		AutoSubscribe subscription;

		for (int i = 0; i < subscriptions.size(); i++) {
			subscription = (AutoSubscribe) subscriptions.elementAt(i);
			if (subscription.policy == policy) {
				return subscription;
			}
		}

		subscription = new AutoSubscribe(policy);
		subscriptions.addElement(subscription);
		return subscription;
	}

	// Write the content of this object into the passed in data buffer,
	// prefixed with its length.
	public void serialize(DataBuffer output) throws Exception {
		int[] sizeOffsets = beginLengthPrefix(output);
		writeHeaderSection(output);
		endLengthPrefix(output, sizeOffsets);
	}

	private void writeHeaderSection(DataBuffer output) throws Exception {
		output.writeByte(1);
		writeOptionsSection(output);
		writeExtension(output);
	}

	private void writeOptionsSection(DataBuffer output) throws Exception {
		output.writeByte(0);
		int[] sizeOffsets = beginLengthPrefix(output);
		writeVersionFields(output);
		endLengthPrefix(output, sizeOffsets);
	}

	private void writeVersionFields(DataBuffer output) throws Exception {
		output.writeByte(version);
		output.writeByte(flags);
		writeSubscriptions(output);
	}

	private void writeSubscriptions(DataBuffer output) throws Exception {
		final int size = subscriptions.size();
		for (int i = 0; i < size; i++) {
			output.writeByte(0);
			AutoSubscribe autoSub = (AutoSubscribe) subscriptions.elementAt(i);
			int[] sizeOffsets = beginLengthPrefix(output);
			autoSub.writeTo(output);
			endLengthPrefix(output, sizeOffsets);
			// Logs the buffer position after each subscription section has been closed.
			Log.debug("_serializeAutoSubscribeOptions():!" + output.getPosition());
		}
	}

	private void writeExtension(DataBuffer output) throws Exception {
		if (options != null) {
			output.writeByte(1);
			int[] sizeOffsets = beginLengthPrefix(output);
			writeExtensionBody(output);
			endLengthPrefix(output, sizeOffsets);
		}
	}

	private void writeExtensionBody(DataBuffer output) throws Exception {
		if (options != null) {
			output.writeByte(0);
			int[] sizeOffsets = beginLengthPrefix(output);
			options.write(output);
			endLengthPrefix(output, sizeOffsets);
		}
	}

	// Reserve a 2-byte length field; returns {section start, length field offset}.
	private int[] beginLengthPrefix(DataBuffer output) throws Exception {
		int lenOffset = output.getPosition();
		output.writeShort(0);
		// The first element is the offset just past the reserved field, so the measured length
		// never counts the two length bytes.
		return new int[] { output.getPosition(), lenOffset };
	}

	// Fill in the reserved length field with the size of the written section.
	private void endLengthPrefix(DataBuffer output, int[] sizeOffsets)
			throws Exception {
		final int endPosition = output.getPosition();
		final int lenOffset = sizeOffsets[1];
		final int sectionOffset = sizeOffsets[0];
		// Example: the field is at 10, the body starts at 12 and ends at 20, so 8 is written at
		// 10. The position then returns to 20 so later writes append rather than overwrite.
		output.setPosition(lenOffset);
		output.writeShort(endPosition - sectionOffset);
		output.setPosition(endPosition);
	}
}
