/*
 * Chat operations for private and group messages, plus start and dispose; listeners receive each
 * incoming message as a ChatMessageEvent with its text and sender details.
 */
package com.seltaren.sharedlib.chat;

public interface IG2MChat {
    
    public void start();
    public void sendToOrganizers(String s);
    public void send(String s, int participantId);
    public void sendToAll(String s);
    public void sendToPresenters(String s);
    public void sendToPanelists(String s);
    public void dispose();
    
    public interface Listener {
        /* return object containing message and meta-info */
        public void onReceive(ChatMessageEvent chatObj);
    }
    
}
