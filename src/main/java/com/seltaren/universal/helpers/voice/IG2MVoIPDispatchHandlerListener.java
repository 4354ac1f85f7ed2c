package com.seltaren.universal.helpers.voice;

import com.seltaren.universal.foundation.debugging.ECResult;
import com.seltaren.universal.models.Participant;

import java.util.List;

/**
 * Listener for @see G2MVoIPDispatchHandler@objc .
 */
public interface IG2MVoIPDispatchHandlerListener {

    /**
     * Handle an organizer mute for the current user of the app.
     * 
     * @param connectionID Connection ID of the user.
     * @param muteState The new mute state for the user.
     * 
     * @return The result of the mute operation.
     */
    public ECResult handleOrganizerMute(int connectionID, Participant.MuteState muteState);

    /**
     * Handle the connection for the current user being dropped from the voice server.
     * 
     * @param connectionIDs The connection IDs for the dropped connection(s).
     */
    public void handleDrop(List<Integer> connectionIDs);

    /**
     * Handle an association for the current user.
     * 
     * @param voipConnectionID Connection ID for the VoIP connection.
     * @param pstnConnectionID Connection ID for the PSTN connection.
     * @param connectionType The current type of connection for the user.
     * 
     * @return The result of handling the association.
     */
    public ECResult handleAssociation(int voipConnectionID, int pstnConnectionID, int connectionType);

    /**
     * Handle the network for the current user of the app disconnecting.
     */
    public void handleNetworkDisconnect();

    /**
     * Handle the network for the current user of the app connecting.
     */
    public void handleNetworkConnect();
    
    /**
     * Called whenever the client is instructed to update its active speakers.
     * @param connectionIDs The connection IDs of the new speakers.
     */
    public void handleSpeakers(List<Integer> connectionIDs);
}
