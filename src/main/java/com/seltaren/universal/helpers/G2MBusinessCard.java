/*
 * Holds one participant's business card as plain fields and converts it to and from an ECContainer
 * keyed by the string constants below. fromContainer reads each key into its field and then logs
 * the result, while toContainer writes every field back under the same keys, so a card can
 * round-trip through a container. The id, role and state never travel in the container and change
 * only through their setters. As a factory, create hands out a new empty card.
 */
package com.seltaren.universal.helpers;

import com.seltaren.foundation.utils.ECContainer;
import com.seltaren.sharedlib.businesscard.BusinessCardState;
import com.seltaren.sharedlib.businesscard.IBusinessCard;
import com.seltaren.sharedlib.businesscard.IBusinessCardFactory;
import com.seltaren.foundation.basicLogger.Log;

public class G2MBusinessCard implements IG2MBusinessCard, IBusinessCardFactory
{
    /**
     * These key names are shared by fromContainer and toContainer, so renaming one changes both
     * the keys read and the keys written.
     */
    private static String   G2M_BIZCARD_NAME           = "BizCardName";
    private static String   G2M_BIZCARD_EMAIL          = "BizCardEmail";
    private static String   G2M_BIZCARD_USERID         = "UserID";
    private static String   G2M_BIZCARD_ORGANIZATION   = "Organization";
    private static String   G2M_BIZCARD_LOCATION       = "Location";    
    private static String   G2M_BIZCARD_ENDPOINTTYPE   = "EndpointType";    
    private static String   G2M_BIZCARD_VOIPCONNID     = "VoIPConnID";
    private static String   G2M_BIZCARD_PSTNCONNID     = "PstnConnID";
    private static String   G2M_BIZCARD_CONNTYPE       = "ConnType";
    private static String   G2M_BIZCARD_AUDIOKEY       = "BizCardAudioKey";
    private static String   G2M_BIZCARD_JOINTIME       = "JoinTime";

    private int              _audioKey;
    private int              _connectionType;
    /**
     * The four optional strings start as "" so that a container lacking their keys leaves them
     * empty rather than null; this also lets the organization check in getIsReadyToPublish pass
     * unless setOrganization(null) is called.
     */
    private String           _email = "";
    private String           _organization = "";
    private String           _location     = "";
    private String           _endpointType = "";
    /**
     * The id is not part of the container format: only setId changes it, so a card filled by
     * fromContainer alone keeps id 0.
     */
    private int              _id;
    private long             _joinTime;
    /**
     * Unlike the optional strings, the name has no default and stays null until fromContainer or
     * setName assigns it.
     */
    private String           _name;
    /**
     * The state is not carried by the container and stays UNINITIALIZED until setState is called.
     */
    private BusinessCardState _state = BusinessCardState.UNINITIALIZED;
    private long             _userId;
    private int              _voipConnectionId;
    private int              _pstnConnectionId;
    /**
     * The role is null until setRole and, like the id and state, is neither read nor written by
     * the container methods.
     */
    private String           _role;

    /**
     * Returns a fresh card with default field values; nothing from this instance is carried over.
     */
    public IBusinessCard create()
    {
        return new G2MBusinessCard();
    }

    public void fromContainer(ECContainer card)
    {
        // Name, user id, both connection ids, connection type, audio key and join time are read
        // without an isMember check, unlike the four optional strings further down.
        _name = card.getString(G2M_BIZCARD_NAME);
        _userId = card.getInt64(G2M_BIZCARD_USERID);

        _voipConnectionId = card.getInt(G2M_BIZCARD_VOIPCONNID);     
        _pstnConnectionId = card.getInt(G2M_BIZCARD_PSTNCONNID);     

        _connectionType = card.getInt(G2M_BIZCARD_CONNTYPE);
        _audioKey = card.getInt(G2M_BIZCARD_AUDIOKEY);
        _joinTime = card.getInt64(G2M_BIZCARD_JOINTIME);
        // An optional field whose key is absent keeps its previous value, so reloading an existing
        // card does not reset email, organization, location or endpoint type to "".
        if (card.isMember(G2M_BIZCARD_EMAIL))
        {
            _email = card.getString(G2M_BIZCARD_EMAIL);
        }
        if (card.isMember(G2M_BIZCARD_ORGANIZATION))
        {
            _organization = card.getString(G2M_BIZCARD_ORGANIZATION);
        }
        if (card.isMember(G2M_BIZCARD_LOCATION))
        {
            _location = card.getString(G2M_BIZCARD_LOCATION);
        }
        if (card.isMember(G2M_BIZCARD_ENDPOINTTYPE))
        {
            _endpointType = card.getString(G2M_BIZCARD_ENDPOINTTYPE);
        }        
        
        // Every load is logged through logValues, which writes at error level.
        logValues();
    }

    public int getAudioKey()
    {
        return _audioKey;
    }

    public int getConnectionType()
    {
        return _connectionType;
    }

    public String getEmail()
    {
        return _email;
    }

    public String getEndpointType()
    {
        return _endpointType;
    }
    
    public int getId()
    {
        return _id;
    }

    /**
     * All four conditions must hold. For example, a card loaded by fromContainer with JoinTime
     * 1200 and a non-null name is still not ready until setId gives it a non-zero id, because the
     * container never supplies one.
     */
    public boolean getIsReadyToPublish()
    {
        return ((_id != 0) && (_name != null) && (_joinTime != 0) && (_organization != null));
    }

    public long getJoinTime()
    {
        return _joinTime;
    }
    
    public String getLocation()
    {
        return _location;
    }

    public String getName()
    {
        return _name;
    }
    
    public String getOrganization()
    {
        return _organization;
    }
    
    
    public int getPstnConnectionId()
    {
        return _pstnConnectionId;
    }
    
    public String getRole()
    {
        return _role;
    }

    public BusinessCardState getState()
    {
        return _state;
    }

    public long getUserId()
    {
        return _userId;
    }

    public int getVoipConnectionId()
    {
        return _voipConnectionId;
    }

    public void setAudioKey(int audioKey)
    {
        _audioKey = audioKey;
    }

    public void setConnectionType(int connectionType)
    {
        _connectionType = connectionType;
    }

    public void setEmail(String email)
    {
        _email = email;
    }

    public void setEndpointType(String endpointType)
    {
        _endpointType = endpointType;
    }
    
    public void setId(int id)
    {
        _id = id;
    }

    public void setJoinTime(long joinTime)
    {
        _joinTime = joinTime;
    }
    
    public void setLocation(String location)
    {
        _location = location;
    }    

    public void setName(String name)
    {
        _name = name;
    }
    
    public void setOrganization(String organization)
    {
        _organization = organization;
    }    
    
    
    public void setPstnConnectionId(int pstnConnectionId)
    {
        _pstnConnectionId = pstnConnectionId;
    }    
    
    public void setRole(String role)
    {
        _role = role;
    }    

    public void setState(BusinessCardState state)
    {
        _state = state;
    }

    public void setUserId(long userId)
    {
        _userId = userId;
    }

    public void setVoipConnectionId(int voipConnectionId)
    {
        _voipConnectionId = voipConnectionId;
    }

    public ECContainer toContainer()
    {
        // All eleven keys are written unconditionally, including empty optional strings, so
        // reading the result back with fromContainer finds every optional key present; the id,
        // role and state are left out.
        ECContainer card = new ECContainer();
        card.setString(G2M_BIZCARD_NAME, _name);
        card.setString(G2M_BIZCARD_EMAIL, _email);
        card.setInt64(G2M_BIZCARD_USERID, _userId);
        card.setString(G2M_BIZCARD_ORGANIZATION, _organization);
        card.setString(G2M_BIZCARD_LOCATION, _location);
        card.setString(G2M_BIZCARD_ENDPOINTTYPE, _endpointType);        
        card.setInt(G2M_BIZCARD_VOIPCONNID, _voipConnectionId);
        card.setInt(G2M_BIZCARD_PSTNCONNID, _pstnConnectionId);               
        card.setInt(G2M_BIZCARD_CONNTYPE, _connectionType);
        card.setInt(G2M_BIZCARD_AUDIOKEY, _audioKey);
        card.setInt64(G2M_BIZCARD_JOINTIME, _joinTime);
        return card;
    }

    public String toString()
    {
        // This includes the id, state and role, but omits the email, organization, location,
        // endpoint type, user id and join time.
        return "G2MBusinessCard: id " + _id + " name " + _name + " state " + _state + " role " + _role + " pstnConnId: " + _pstnConnectionId + " voipConnId: " + _voipConnectionId + " type " + _connectionType + " audiokey: " + _audioKey;
    }
    
    public void logValues()
    {
    	// This logs at error level with a fixed prefix regardless of whether anything went wrong.
    	Log.error("1DIALER G2MBusinessCard: id " + _id + " name " + _name + " pstn: " + _pstnConnectionId + " voip: " + _voipConnectionId + " type " + _connectionType + " audiokey: " + _audioKey);
    }
}
