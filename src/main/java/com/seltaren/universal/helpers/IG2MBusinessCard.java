/*
 * Contract for a meeting business card that G2MBusinessCard implements. It exposes a getter and
 * setter for each card field, plus fromContainer and toContainer to convert the card to and from
 * an ECContainer, and getIsReadyToPublish to report whether enough fields are filled in.
 */
package com.seltaren.universal.helpers;

import com.seltaren.foundation.utils.ECContainer;
import com.seltaren.sharedlib.businesscard.BusinessCardState;
import com.seltaren.sharedlib.businesscard.IBusinessCard;

public interface IG2MBusinessCard extends IBusinessCard
{

    /**
     * In G2MBusinessCard, this overwrites the fields that are always present and replaces an
     * optional string only when its key is in the container.
     */
    public void fromContainer(ECContainer card);

    public int getAudioKey();

    public int getConnectionType();

    public String getEmail();

    public String getEndpointType();

    public int getId();

    /**
     * G2MBusinessCard returns true only with a non-zero id and join time and a non-null name and
     * organization.
     */
    public boolean getIsReadyToPublish();

    public long getJoinTime();

    public String getLocation();

    public String getName();

    public String getOrganization();

    public int getPstnConnectionId();

    public String getRole();

    public BusinessCardState getState();

    public long getUserId();

    public int getVoipConnectionId();

    public void setAudioKey(int audioKey);

    public void setConnectionType(int connectionType);

    public void setEmail(String email);
    
    public void setEndpointType(String endpointType);

    public void setId(int id);

    public void setJoinTime(long joinTime);
    
    public void setLocation(String location);    

    public void setName(String name);

    public void setOrganization(String organization);    
    
    public void setPstnConnectionId(int pstnConnectionId);    
    
    public void setRole(String role);

    public void setState(BusinessCardState state);

    public void setUserId(long userId);

    public void setVoipConnectionId(int connectionId);

    /**
     * G2MBusinessCard writes every container field; the id, role and state are not included.
     */
    public ECContainer toContainer();

}
