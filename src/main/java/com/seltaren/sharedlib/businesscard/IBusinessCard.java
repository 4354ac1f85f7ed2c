package com.seltaren.sharedlib.businesscard;

import com.seltaren.foundation.utils.ECContainer;

/**
 * Interface that describes a business card.
 */
public interface IBusinessCard
{
    /**
     * @return
     * true if the business card in the valid state
     */
    boolean getIsReadyToPublish();

    /**
     * @return the current state of the card
     */
    BusinessCardState getState();

    /**
     * @return the name of the person who owns the card
     */
    String getName();

    /**
     * @param id the Id number of the person who owns the card
     */
    public void setId(int id);

    /**
     * @param newState new state
     */
    void setState(BusinessCardState newState);
    
    /**
     * @param newRole new business card role
     */ 
    void setRole(String newRole);
    
    /**
     * Populates the business card using the given <code>ECContainer</code>
     *
     * @param con the data used to create the business card
     */
    void fromContainer(ECContainer con);

    /**
     * @return an <code>ECContainer</code> that represents the business card
     */
    ECContainer toContainer();
}
