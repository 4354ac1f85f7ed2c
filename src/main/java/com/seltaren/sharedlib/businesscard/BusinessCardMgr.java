package com.seltaren.sharedlib.businesscard;

import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.foundation.event.Event;
import com.seltaren.foundation.event.EventDispatcher;
import com.seltaren.foundation.event.EventListener;
import com.seltaren.foundation.utils.ECContainer;
import com.seltaren.foundation.utils.IntKeyedHashtable;
import com.seltaren.foundation.utils.IntegerValue;
import com.seltaren.platform.MCAPI.IMSession;
import com.seltaren.platform.MCAPI.ParticipantState;
import com.seltaren.platform.MCAPI.ParticipantStatusEvent;
import com.seltaren.sharedlib.shared.ExceptionLogger;
import com.seltaren.sharedlib.shared.IParticipantNameMap;
import com.seltaren.sharedlib.sharedsettings.ISharedSettingsListener;
import com.seltaren.sharedlib.sharedsettings.ISharedSettingsMgr;
import com.seltaren.sharedlib.sharedspaces.ISharedSpace;
import com.seltaren.sharedlib.sharedspaces.ISharedSpaceListener;

import java.io.IOException;
import java.util.Enumeration;

/**
 * The BusinessCardMgr publishes/subscribes to business cards
 */
public class BusinessCardMgr 
    extends EventDispatcher 
    implements IBusinessCardMgr,
               ISharedSpaceListener,
               ISharedSettingsListener,
               IParticipantNameMap
{

    /**
     * Cards are exchanged through shared settings: _sharedSpace stays null, so publishing goes
     * through updateSetting and dispose removes nothing.
     */
    public BusinessCardMgr(IMSession mSession, 
                           ISharedSettingsMgr sharedSettingsMgr, 
                           String businessCardGroupName,
                           IBusinessCardFactory businessCardFactory)
    {
        _nullCheck(sharedSettingsMgr, "sharedSettingsMgr");
        _sharedSettingsMgr = sharedSettingsMgr;

        initialize(mSession, businessCardGroupName, businessCardFactory);

        // Registered after initialize because _businessCardGroupName is only set there.
        _sharedSettingsMgr.addListener(_businessCardGroupName, this);
    }

    /**
     * Cards are exchanged through a shared space, which is preferred for publishing and is the
     * only listener that dispose removes.
     */
    public BusinessCardMgr(IMSession mSession, 
                           ISharedSpace sharedSpace, 
                           String businessCardGroupName,
                           IBusinessCardFactory businessCardFactory)
    {
        _nullCheck(sharedSpace, "sharedSpace");
        _sharedSpace = sharedSpace;

        initialize(mSession, businessCardGroupName, businessCardFactory);

        _sharedSpace.registerListener(_businessCardGroupName, this);
    }
    
    /**
     * @param mSession Session object to bind to, must be non-null
     * @param businessCardGroupName name to give to the business card group, must be non-null
     * @param businessCardFactory the business card factory that will be used to create the card, must not be null
     */
    private void initialize(IMSession mSession, String businessCardGroupName, IBusinessCardFactory businessCardFactory)
    {
        // Throws IllegalArgumentException before any field is assigned, so a failed construction
        // leaves no listener registered.
        _nullCheck(mSession, "session");
        _nullCheck(businessCardGroupName, "sharedObjName");
        _nullCheck(businessCardFactory, "businessCardFactory");

        _mSession = mSession;
        _businessCardGroupName = businessCardGroupName;
        _factory = businessCardFactory;
        _myBusinessCard = _factory.create();

        // Status events fill _participantStates, which gives state and role to cards that arrive
        // later.
        _mSession.addEventListener("participantStatus",
                                   _handleParticipantStatus);
    }

    /**
     * Stops listening to the shared space, if one is used.
     */
    public void dispose()
    {
        // Only the shared-space listener is removed; the settings listener and the
        // participantStatus listener stay registered. Errors are logged, not rethrown.
        try
        {
            if (_sharedSpace != null)
            {
                _sharedSpace.unregisterListener(_businessCardGroupName,
                                                this);
                // After this, publishIfComplete sends nothing for a shared-space manager, and a
                // second dispose does nothing.
                _sharedSpace = null;
            }
        }
        catch (Exception e)
        {
            ExceptionLogger.log("BusinessCardMgr.dispose()", e);
        }
    }

    /**
     * @return the business card for the local participant
     */
    public IBusinessCard getBusinessCard()
    {
        return _myBusinessCard;
    }

    /**
     * @param participantId
     * @return IBusinessCard of passed in participant
     */
    public IBusinessCard getBusinessCard(int participantId)
    {
        // Returns null for a participant whose card has not been received or was destroyed.
        synchronized (_businessCards)
        {
            return (IBusinessCard)_businessCards.get(participantId);
        }
    }

    /**
     * @return all of the current business cards in an array
     */
    public IBusinessCard[] getAll()
    {
        IBusinessCard[] cards;
        synchronized (_businessCards)
        {
            cards = new IBusinessCard[_businessCards.size()];
            // Array order is the table's enumeration order, not join order.
            Enumeration e = _businessCards.elements();
            int i = 0;
            while (e.hasMoreElements())
            {
                cards[i] = (IBusinessCard)e.nextElement();
                ++i;
            }
        }
        return cards;
    }

    // IParticipantNameMap implementation
    public String getName(int participantId)
    {
        IBusinessCard card = getBusinessCard(participantId);

        return (card == null) ? null : card.getName();
    }


    /**
     * Updates the business card cache from the given container.
     * @param cbName the callback that was invoked
     * @param participantId the id of the participant who this business card belongs to
     * @param container the business card
     */
    private void _updateBusinessCard(String cbName, int participantId, ECContainer container)
    {
        // Each update builds a new card, so state and role set on the previous card are lost
        // unless reapplied from _participantStates.
        IBusinessCard newBusinessCard = _factory.create();
        newBusinessCard.setId(participantId);
        newBusinessCard.fromContainer(container);

        synchronized (_businessCards)
        {
            // The same object goes into the cache and into the event, so listeners see later
            // in-place status updates.
            _businessCards.put(participantId, newBusinessCard);
        }

        BusinessCardStateAndRole state;
        synchronized (_participantStates)
        {
            state = (BusinessCardStateAndRole)_participantStates.get(participantId);
        }
        // Both branches dispatch. Without a known status, the card keeps whatever state the
        // factory and container gave it, until a status event for that id arrives.
        if (state != null)
        {
            _updateBusinessCardFromStatus(newBusinessCard, state);
            dispatch(new BusinessCardEvent(BusinessCardEvent.BUSINESS_CARD_CHANGE,
                                           participantId, newBusinessCard));
        }
        else
        {
            Log.warn("Update business card is invoked for a participant that we "
                     + "do not know about her status");
            dispatch(new BusinessCardEvent(BusinessCardEvent.BUSINESS_CARD_CHANGE,
                                           participantId, newBusinessCard));
        }
    }

    /**
     * Attempts to publish the business card
     * @throws IOException
     */
    public void publishIfComplete() throws IOException
    {
        // Does nothing unless the session state is JOINED (any case) and the card is ready. The
        // flag then stays false, so the enabled callbacks can retry.
        if (_mSession.getState().equalsIgnoreCase("JOINED")
            && _myBusinessCard.getIsReadyToPublish())
        {
            // With neither the space nor the settings set, nothing is sent, but the flag is still
            // true.
            if (_sharedSpace != null)
            {
                _sharedSpace.setSharedObject(_businessCardGroupName,
                                             _myBusinessCard.toContainer());
            }
            else if (_sharedSettingsMgr != null)
            {
                // Settings are keyed by the local participant id.
                _sharedSettingsMgr.updateSetting(_businessCardGroupName,
                                                 _mSession.getParticipantId(),
                                                 _myBusinessCard.toContainer());
            }

            // Set after writing: if the write throws, the flag stays false and the enabled
            // callbacks can retry.
            _publishedMyBusinessCard = true;
        }
    }

    /**
     * @param object
     * @param name
     * @throws IllegalArgumentException when object is null
     */
    private void _nullCheck(Object object, String name)
    {
        if (object == null)
            throw new IllegalArgumentException(name + " cannnot be null");
    }
    
    /**
     * Update business card based on the participant status.
     * @param bc
     * @param bcsar
     */
    private static void _updateBusinessCardFromStatus(IBusinessCard bc,
                                                      BusinessCardStateAndRole bcsar)
    {
        bc.setState(bcsar.state);
        bc.setRole(bcsar.role);
    }

    /**
     * @param status
     * @return metro state of corresponding status.
     * 
     * If the participant is not an active meeting participant, he 
     * is considered GONE.  If the participant is logged into the 
     * meeting and is talking to server, he is ACTIVE.  He is IDLE 
     * otherwise.
     */
    private static BusinessCardState _stateFromStatus(ParticipantState status)
    {
        // An inactive participant is GONE even if isLive is set.
        return ((!status.isActive) ? BusinessCardState.GONE
                                   : (status.isLive) ? BusinessCardState.ACTIVE
                                                     : BusinessCardState.IDLE);
    }

    /**
     * @param status
     * @return metro role of corresponding status.
     */
    private static String _roleFromStatus(ParticipantState status)
    {
        String role;
        // Any other role code throws, which aborts the rest of that status event;
        // HandleParticipantStatus logs it.
        switch (status.role)
        {
        case ParticipantState.eRoleSuperuser:
            role = BusinessCardRole.ORGANIZER; break;
        case ParticipantState.eRoleAuthor:
            role = BusinessCardRole.PANELIST;  break;
        case ParticipantState.eRoleParticipant:
            role = BusinessCardRole.ATTENDEE;  break;
        default:
            {
                String msg = "_roleFromStatus(): Invalid role " + status.role;
                throw new IllegalArgumentException(msg);
            }
        }
        return role;
    }

    /**
     * Handles participant status event dispatched by messagecapi.
     * @param event the participant status event
     */
    private void _participantStatus(ParticipantStatusEvent event)
    {
        // Events received before joining are dropped, not cached.
        if (_mSession.getState().equalsIgnoreCase("JOINED"))
        {
            Enumeration e = event.participants.keys();
            while (e.hasMoreElements())
            {
                IntegerValue participantId = (IntegerValue)e.nextElement();

                ParticipantState status =
                    (ParticipantState)event.participants.get(participantId);

                BusinessCardStateAndRole newState =
                    new BusinessCardStateAndRole(status);

                BusinessCardStateAndRole oldState;
                synchronized (_participantStates)
                {
                    oldState = (BusinessCardStateAndRole)_participantStates.get(participantId);
                }

                // Only changed states are stored and dispatched, so repeated statuses do not fire
                // duplicate events.
                if (oldState == null || !oldState.equals(newState))
                {
                    // update cached state
                    synchronized (_participantStates)
                    {
                        _participantStates.put(participantId, newState);
                    }

                    IBusinessCard businessCard;
                    synchronized (_businessCards)
                    {
                        businessCard =
                            (IBusinessCard)_businessCards.get(participantId);
                    }
                    // With no card yet, only the state is cached; _updateBusinessCard applies it
                    // when the card arrives.
                    if (businessCard != null)
                    {
                        _updateBusinessCardFromStatus(businessCard, newState);
                        dispatch(new BusinessCardEvent(BusinessCardEvent.BUSINESS_CARD_CHANGE,
                                                   participantId.value, businessCard));
                    }
                }
            }
        }
    }

    // ISharedSpaceListener implementation
    public void changeSharedObjectEvent(String sharedObjectUniqueName,
                                        int ownerParticipantId, 
                                        ECContainer container)
    {
        // Exceptions are logged with the container contents and never reach the caller.
        try
        {
            _updateBusinessCard(sharedObjectUniqueName, ownerParticipantId, container);
        }
        catch (Exception e)
        {
            ExceptionLogger.log("BusinessCardMgr.changeSharedObjectEvent() name: " + sharedObjectUniqueName + " id " + ownerParticipantId + "\n" + container.serializeToString(),
                                e);
        }
    }
    
    public void createSharedObjectEvent(String sharedObjectUniqueName,
                                        int ownerParticipantId,
                                        ECContainer container)
    {
        try
        {
            _updateBusinessCard(sharedObjectUniqueName, ownerParticipantId, container);
        }
        catch (Exception e)
        {
            ExceptionLogger.log("BusinessCardMgr.createSharedObjectEvent() name: " + sharedObjectUniqueName + " id " + ownerParticipantId + "\n" + container.serializeToString(),
                                e);
        }
    }

    /**
     * The cached state for this participant is kept, and no event is dispatched.
     */
    public void destroySharedObjectEvent(String sharedObjectUniqueName, int ownerParticipantId)
    {
        synchronized (_businessCards)
        {
            _businessCards.remove(ownerParticipantId);
        }
    }

    // Publishes the local business card once the shared space is available
    public void sharedSpaceEnabled()
    {
        // Publishes at most once through this path; direct calls to publishIfComplete ignore the
        // flag.
        if (!_publishedMyBusinessCard)
        {
            try
            {
                publishIfComplete();
            }
            catch (Exception e)
            {
                ExceptionLogger.log("BusinesCardMgr.sharedSpaceEnabled()" + 
                                    getBusinessCard(),
                                    e);
            }
        }
    }

    /**
     * Publishes the local business card once shared settings are
     * available, unless it has already been published.
     */
    public void sharedSettingsEnabled()
    {
        if (!_publishedMyBusinessCard)
        {
            try
            {
                publishIfComplete();
            }
            catch (Exception e)
            {
                ExceptionLogger.log("BusinesCardMgr.sharedSettingsEnabled()" + 
                                    getBusinessCard(),
                                    e);
            }
        }
    }

    /**
     * Global settings carry no business cards for this manager.
     */
    public void newGlobalSettingEvent(String settingName, ECContainer value)
    {
    }

    public void newSettingEvent(String sharedObjectUniqueName,
                                int ownerParticipantId,
                                ECContainer container)
    {
        try
        {
            _updateBusinessCard(sharedObjectUniqueName, ownerParticipantId, container);
        }
        catch (Exception e)
        {
            ExceptionLogger.log("BusinessCardMgr.newSettingEvent() name: " + sharedObjectUniqueName + " id " + ownerParticipantId + "\n" + container.serializeToString(),
                                e);
        }
    }

    ////////////// real members /////////////////////////

    private ISharedSpace _sharedSpace = null;
    private ISharedSettingsMgr _sharedSettingsMgr = null;
    private IMSession _mSession;
    private String _businessCardGroupName;
    /**
     * Set by the first publish that passes the JOINED and ready checks; never reset.
     */
    private boolean _publishedMyBusinessCard;
    private IBusinessCardFactory _factory;
    private IBusinessCard _myBusinessCard;


    //
    // State Caches
    //

    /**
     * The <code>IBusinessCard</code> of all remote participants.
     */
    private IntKeyedHashtable _businessCards = new IntKeyedHashtable();
    

    //
    // Event listeners
    //

    private HandleParticipantStatus _handleParticipantStatus =
        new HandleParticipantStatus();

    /**
     * Catches everything so that a bad status event does not propagate into the session's
     * dispatch.
     */
    class HandleParticipantStatus extends EventListener
    {
        public void handleEvent(Event event)
        {
            try
            {
                _participantStatus((ParticipantStatusEvent)event);
            }
            catch (Exception e)
            {
                ExceptionLogger.log("BusinessCardMgr.HandleParticipantStatus() " + event,
                                    e);
            }
        }
    }
    

    /**
     * Combined business card state and role information of a participant.
     */
    public class BusinessCardStateAndRole
    {
        public BusinessCardState state;
        public String role;
        
        public BusinessCardStateAndRole(ParticipantState status)
        {
            state = BusinessCardMgr._stateFromStatus(status);
            role = BusinessCardMgr._roleFromStatus(status);
        }

        public boolean equals(BusinessCardStateAndRole other)
        {
            // References are compared. This holds because state is always one of the
            // BusinessCardState constants and role is always one of the BusinessCardRole
            // constants. This overload is what _participantStatus calls.
            return (this.state == other.state && this.role == other.role);
        }

        public String toString()
        {
            return "BusinessCardStateAndRole: state: " + state +
                " role: " + role;
        }
    }

    /**
     * Keep track of latest participantId -> business card state/role
     * we have seen.  This is to avoid sending out duplicate
     * participants status regarding a participant state.
     */
    private IntKeyedHashtable _participantStates = new IntKeyedHashtable();
}
