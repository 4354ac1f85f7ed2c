/*
 * Declares the publishing operations for shared settings: attendee visibility, chat, capabilities,
 * raised hand, video conference state, and video sharing state, plus a dispose method.
 */
package com.seltaren.universal.miscellaneous;

import com.seltaren.universal.helpers.Capabilities;
import com.seltaren.universal.models.VideoSessionModel;

public interface ISharedSettingsPublisher {

  void publishCanViewAttendeesSharedSetting();

  void publishChatSharedSetting();

  void publishMyCapabilitiesSharedSetting(Capabilities aCapabilities);

  void publishRaiseHand(boolean aRaised);

  void publishVideoConferenceState(VideoSessionModel.EConferenceState aState);
  
  void publishVideoConferenceStateOnConnectionChange(boolean aChecked);

  void publishVideoSharingState(boolean aEnabled);
  
  void dispose();
}
