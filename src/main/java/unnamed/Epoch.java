/*
 * Epoch header on the channel side: a stream ID plus sets of packet IDs, converted to and from the
 * Epoch2 message form with copies of those sets.
 */
package unnamed;

public class Epoch {
	
	private int streamId;
	private int epochNumber;
	
	public IntSet workingSet; ///< IDs of the packets covered by this epoch.
	public IntSet aliveSet;
	
	public static Epoch fromEpoch(Epoch2 source) {
		Epoch next = new Epoch(source.streamId());
		next.epochNumber = source.epochNumber();
		if (source.workingSet != null) {
			next.workingSet = new IntSet(source.workingSet); 
		}
		return next;
	}
	
	public Epoch(int streamId) {
		this.epochNumber = 0;
		workingSet = null;
		aliveSet = null;
		init(streamId, null, null);
	}
	
	public Epoch2 toMessage(int epochCounter) {
		// A positive epochCounter overrides the stored epochNumber, which is 0 unless fromEpoch
		// set it; for example, toMessage(7) gives number 7, while toMessage(0) keeps the stored
		// value.
		Epoch2 epoch = new Epoch2(epochCounter > 0 ? epochCounter : epochNumber, this.streamId);
		if (workingSet != null) {
			epoch.workingSet = new IntSet(workingSet);
		}
		if (aliveSet != null) {
			epoch.aliveSet = new IntSet(aliveSet);
		}
		return epoch; 
	}

	private void init(int streamId, IntSet wset, IntSet aliveSet) {
		this.streamId = streamId;
		this.workingSet = wset;
		this.aliveSet = aliveSet;
	}
	
	/* Getters */
	
	public int getStreamId() {
		return streamId;
	}
	
	@Override
	public String toString() {
		return "MEpoch {stream=" + this.streamId + " working:" + this.workingSet + ", alive: " + this.aliveSet + "}";
	}
}
