/*
 * Declares join entry points taking a session id, token and PIN. The options variant adds
 * language, audio slot, phone and audio settings.
 */
package unnamed;

import java.util.Map;

public interface MeetingJoinListener {
  public void joinMeeting(String sessionId, AuthTokenInfo authToken, String pinNumber, ResponseCallback callback);
  
  public void joinMeetingWithOptions( String sessionId, AuthTokenInfo authToken, String pinNumber, 
      String languageCode, int audioSlot,  String phoneNumber, Map<String,String> audioSettings,
      ResponseCallback callback);
}
