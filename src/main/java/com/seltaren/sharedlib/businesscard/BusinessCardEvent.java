/*
 * Carries one participant's card to listeners; BusinessCardMgr dispatches it as
 * BUSINESS_CARD_CHANGE whenever a card is stored or its state or role changes.
 */
package com.seltaren.sharedlib.businesscard;

import com.seltaren.foundation.event.Event;

/**
 * An event that distributes business card information
 */
public class BusinessCardEvent extends Event
{
    public static String BUSINESS_CARD_CHANGE = "BusinessCardChange";
    public int participant;
    public IBusinessCard businessCard;

    public BusinessCardEvent(String type, int participant, IBusinessCard businessCard)
    {
        super(type);
        this.participant = participant;
        this.businessCard = businessCard;
    }
}
