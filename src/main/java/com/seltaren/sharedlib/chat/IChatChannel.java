/*
 * Lifecycle contract for a chat channel, plus a listener that receives decoded containers tagged
 * with their stream and channel number.
 */
package com.seltaren.sharedlib.chat;

import com.seltaren.foundation.utils.ECContainer;

public interface IChatChannel {
    public interface Listener {
        public void onReceive(int stream, int channelNum, ECContainer container);
    };
    
    public void start();
    public void send();
    public void dispose();
}
