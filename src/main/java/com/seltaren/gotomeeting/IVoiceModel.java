package com.seltaren.gotomeeting;

import unnamed.OperationResult;
import unnamed.VoiceListener;
import unnamed.VoiceStateSource;

/**
 * Connects to the voice conference and manages its listeners.
 */

public interface IVoiceModel
{

  OperationResult connect();

  OperationResult addListener(VoiceListener voiceListener);

  OperationResult disconnect();

  OperationResult removeListener(VoiceListener voiceListener);

  /**
   * Source of phone state notifications; VoiceModel returns its PhoneStateMonitor.
   */
  VoiceStateSource getPhoneStateSource();
}
