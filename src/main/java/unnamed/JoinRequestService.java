/*
 * Declares asynchronous join, leave and end operations that report their outcome through a
 * ResponseCallback rather than a return value. The variants address a meeting by status object,
 * service name, meeting id, or id plus key.
 */
package unnamed;

public interface JoinRequestService {
  public void join(MeetingStatus meeting, ResponseCallback callback);
  
  public void leave(String serviceName, ResponseCallback callback);
  
  public void end(String serviceName, ResponseCallback callback);
  
  public void joinById(String meetingId, ResponseCallback callback);
  
  public void joinWithKey(String meetingId, String joinKey, ResponseCallback callback);
  
  public void leaveWithKey(String keyName, String meetingId, ResponseCallback callback);
  
  public void endWithKey(String keyName, String meetingId, ResponseCallback callback);
  
  public void joinWithKeyAndToken(String meetingId, String webinarKey, String name, ResponseCallback callback);
}
