/*
 * Contract for a meeting audio session. connect and disconnect report their outcome as an
 * ECResult. Listeners, added and removed by reference, receive VoIP and PSTN connection events,
 * network changes, active speaker levels and mute changes. mute, forceMute and drop act on the
 * local or a given participant and may throw.
 */
package com.seltaren.universal.helpers;

import com.seltaren.universal.foundation.debugging.ECResult;
import com.seltaren.universal.models.Participant;

public interface IVoiceSession
{
    public interface IVoiceSessionListener
    {      
        public void onVoipConnected(int connectionId);
        
        public void onPstnConnected(int connectionId);
        
        public void onPstnDisconnected();
        
        public void onNetworkConnected();
        
        public void onNetworkDisconnected();
        
        public void handleActiveSpeaker(int speakerIndex, int volumeLevel);
        
        public void handleMuteEvent(int participantId, Participant.MuteState state);
    }

    public ECResult connect(boolean useProxyCredentials, boolean generateUserStateLog);
        
    public ECResult disconnect();
    
    public void registerListener(IVoiceSessionListener listener);
    
    public void unregisterListener(IVoiceSessionListener listener);
    
    public void mute(boolean muteOn) throws Exception;
    
    public void forceMute(boolean muteOn, int participantId) throws Exception;
    
    public void drop(int participantId) throws Exception;
    
    public void enableEchoCancellation(boolean enable);
    
    public void enableEchoSuppression(boolean enable);    
}
