package com.seltaren.sharedlib.businesscard;

import com.seltaren.foundation.event.IEventDispatcher;
import com.seltaren.sharedlib.shared.IParticipantNameMap;

import java.io.IOException;

/**
 * Interface for a Business Card Mgr
 */
public interface IBusinessCardMgr extends IEventDispatcher, IParticipantNameMap
{
    /**
     * Tells the BusinessCardMgr to stop listening for business card updates.
     */
    public void dispose();

    /**
     * @return the business card for the local participant
     */
    public IBusinessCard getBusinessCard();

    /**
     * @param participantId
     * @return IBusinessCard of given participant
     */
    public IBusinessCard getBusinessCard(int participantId);
    
    /**
     * @return all of the current business cards in an array
     */
    public IBusinessCard[] getAll();

    /**
     * Attempts to publish this business card
     * @throws IOException 
     */
    public void publishIfComplete() throws IOException;
}
