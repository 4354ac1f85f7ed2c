/*
 * Records the timestamp and update id of the last value accepted from one participant;
 * SharedSettings uses it to reject older updates.
 */
package unnamed;

public class ParticipantUpdate {

	private long timestamp;
	private int updateId; //local update id
	
	public ParticipantUpdate(long timestamp, int updateId) {
		this.timestamp = timestamp;
		this.updateId = updateId;
	}
	
	public long getTimestamp() {
		return this.timestamp;
	}
	
	public int getUpdateId() {
		return this.updateId;
	}
	
	public void incrementUpdateId() {
		this.updateId++;
	}
}
