/*
 * Keeps a business card per participant, built from values received through a shared space, and
 * merges in a state and role taken from the session's "participantStatus" topic. Cards and the
 * latest status per participant live in two IntKeyMaps, each guarded by synchronizing on the map
 * itself. A status that arrives before any card is cached and applied when that participant's
 * first value arrives. Each card update, and each changed status that hits a stored card, is
 * dispatched to subscribers as a BusinessCardChangeEvent.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;

/**
 * Generates 'BusinessCardChange' events.
 *
 */
public class BusinessCardMgr extends TopicRegistry
      implements BusinessCardManager, SharedSettingListener, SharedSpaceListener
{
   private String sharedObjName;
   private ChannelManager session;
   private BusinessCard2 ownCard;
   
   /**
    * Set once publishCard has run while the session was JOINED and the own card was published; the
    * reset callbacks republish only while it is still false.
    */
   private boolean joined;

   private BusinessCardFactory cardFactory;
   
   private SharedSpace sharedSpace = null;
   private SharedSettingsManager settingsSpace = null;
   
   /**
    * Participant id to the latest BusinessCard2 built for that id; each new value replaces the
    * whole card.
    */
   private IntKeyMap cards = new IntKeyMap();

   private ParticipantStatusListener statusListener =
      new ParticipantStatusListener();

   /**
    * Participant id to the last CardStateAndRole seen, kept even for participants with no card yet
    * so updateCard can apply it later.
    */
   private IntKeyMap states = new IntKeyMap();

   // SharedSpace
   public BusinessCardMgr(ChannelManager session,
                          SharedSpace sharedSpace,
                          String sharedObjName,
                          BusinessCardFactory factory)
   {
      // Checked before initSession, so a null shared space fails before anything subscribes to the
      // session.
      requireNonNull(sharedSpace, "sharedSpace");
      this.sharedSpace = sharedSpace;
      
      initSession(session, sharedObjName, factory);
      // Registered after initSession because incoming values go to updateCard, which needs the
      // card factory set there.
      this.sharedSpace.registerListener2(sharedObjName, this);
   }

   private void initSession(ChannelManager session,
                            String sharedObjName,
                            BusinessCardFactory factory)
   {
      requireNonNull(session, "session");
      requireNonNull(sharedObjName, "sharedObjName");
      requireNonNull(factory, "businessCardFactory");
      
      this.session = session;
      this.sharedObjName = sharedObjName;
      this.cardFactory = factory;
      
      // Built by the same factory as remote cards but never stored in the cards map; in this class
      // only getOwnCard and publishCard read it.
      ownCard = cardFactory.create();
      
      // listen for participant status changes
      this.session.subscribe("participantStatus", statusListener);
   }

   /** Make sure this manager is not referenced after it has
    * been disposed to avoid side effects.
    */
   @Override
   public void dispose()
   {
      // Only the shared-space listener is removed; clearing the field makes a second dispose a
      // no-op and stops publishCard sending through it. Errors are logged, not thrown.
      try {
         if (sharedSpace != null)
         {
            sharedSpace.unregisterListener(sharedObjName, this);
            sharedSpace = null;
         }
      }
      catch (Exception e) {
         Log3.log("BusinessCardMgr.dispose()", e);
      }
   }
   
   /**
    * Returns the locally updated BusinessCard
    */
   @Override
   public BusinessCard2 getOwnCard() {
      return ownCard;
   }

   @Override
   public BusinessCard2 getCard(int participantId)
   {
      synchronized (cards)
      {
         return (BusinessCard2)cards.find(participantId);
      }
   }

   /**
    * Returns all BusinessCards currently in memory.
    */
   @Override
   public BusinessCard2[] getCards()
   {
      BusinessCard2[] array;
      // Counting and copying run under one lock so the array size matches the entries enumerated;
      // later updates do not change the returned array.
      synchronized (cards)
      {
         array = new BusinessCard2[cards.count()];
         int i = 0;
         for (Enumeration e = cards.elementValues(); e.hasMoreElements(); i++)
         {
            array[i] = (BusinessCard2)e.nextElement();
         }
      }

      return array;
   }

   private void updateCard(String name, int participantId, XmlStruct value)
   {
      // Each value builds a fresh card rather than changing the stored one, so a card already
      // handed out keeps its old value.
      BusinessCard2 card = cardFactory.create();
      
      card.setParticipantId(participantId);
      card.setValue(value);

      synchronized (cards)
      {
         cards.store(participantId, card);
      }

      // Do we have a cached state change for this ParticipantId? If
      // we do, use it.
      CardStateAndRole bcState;
      // The status may have been cached by handleStatusChange before any card existed for this id;
      // applying it gives the new card its current state and role.
      synchronized (states)
      {
         bcState = (CardStateAndRole)states.find(participantId);
      }
      // Both branches dispatch; they differ only in whether state and role are set on the card
      // first.
      if (bcState != null)
      {
         applyState(card, bcState);
         
         dispatch(
            new BusinessCardChangeEvent(BusinessCardChangeEvent.TYPE,
                                          participantId,
                                          card));
      }
      else {
         Log2.warn("Update business card is invoked for a "
          + "participant that we do not know about her status");

         dispatch(
            new BusinessCardChangeEvent(BusinessCardChangeEvent.TYPE,
                                          participantId,
                                          card));
      }
   }

   @Override
   public void publishCard()
      throws IOException
   {
      // Sends only when the session state equals JOINED, in any case, and the own card is
      // published; otherwise joined stays false so the reset callbacks try again.
      if (session.getState().equalsIgnoreCase("JOINED")
       && ownCard.isPublished())
      {
         if (sharedSpace != null)
         {
            sharedSpace.sendObject(sharedObjName, ownCard.getValue());
         }
         else if (settingsSpace != null)
         {
            settingsSpace.setParticipantValue(sharedObjName,
                                              session.getParticipantId(),
                                              ownCard.getValue());
         }

         // Set even when neither space is available, which stops the reset callbacks from
         // republishing.
         joined = true;
      }
   }
   
   private void requireNonNull(Object obj, String name)
   {
      if (obj == null)
         throw new IllegalArgumentException(name + " cannnot be null");
   }

   /**
    * A participant status reduced to a card state and a role name; roleOf throws on an unknown
    * role code, which aborts handling of that status event.
    */
   public class CardStateAndRole
   {
      public CardState state;
      public String role;

      public CardStateAndRole(ParticipantStatus pstate) {
       state = stateOf(pstate);
       role = roleOf(pstate);
      }

      public boolean sameAs(CardStateAndRole o) {
         // Roles compare by reference; roleOf returns only string literals, so equal roles are the
         // same object.
         return (state == o.state) && (role == o.role);
      }

      @Override
      public String toString() {
         return "BusinessCardStateAndRole: state: " + state + " role: " + role;
      }
   }
   
   private static void applyState(BusinessCard2 card, CardStateAndRole bcState)
   {
      card.setState(bcState.state);
      card.setRole(bcState.role);
   }
   
   /**
    * Absence wins over activity: present false gives GONE whatever active says, present and active
    * gives ACTIVE, present and inactive gives IDLE.
    */
   private static CardState stateOf(ParticipantStatus status) {
      return (!status.present) ? CardState.GONE : (status.active)
                       ? CardState.ACTIVE : CardState.IDLE;
   }

   private static String roleOf(ParticipantStatus status) 
   {
      String role = null;
      
      // Only the three listed codes map to a role; any other code throws IllegalArgumentException
      // rather than returning null.
      switch (status.role) {
       case 0x110:
          role = "ATTENDEE";
          break;

       case 0x111:
          role = "ORGANIZER";
          break;

       case 0x112:
       role = "PANELIST";
       break;

       default:
       throw new IllegalArgumentException(
             "_roleFromStatus(): Invalid role "
             + status.role);
      }

      return role;
   }

   private void handleStatusChange (final ParticipantStatusEvent event)
   {
      // Status events are ignored unless the session is JOINED, so statuses received earlier are
      // never cached.
      if (session.getState().equalsIgnoreCase("JOINED"))
      {
         for (Enumeration bcEnum = event.participants.keyList(); 
              bcEnum.hasMoreElements(); )
         {
            final IntBox ptId = (IntBox)bcEnum.nextElement();
            final ParticipantStatus newStatus =
               (ParticipantStatus)event.participants.find(ptId);

            CardStateAndRole newBcState = new CardStateAndRole(newStatus);
            
            // If we can't find the hashtable entry or the entry doesn't match
            // the new state store it.
            //
            CardStateAndRole oldBcState;
            synchronized (states) {
               oldBcState = (CardStateAndRole)states.find(ptId);
            }
            // A status equal to the cached one is dropped, so repeated broadcasts fire no
            // duplicate change events.
            if (oldBcState == null || !oldBcState.sameAs(newBcState)) 
            {
               synchronized (states) {
                  states.store(ptId, newBcState);
               }
               
               // Only if we have a card already, dispatch the event. If not,
               // it will be cached until we have one.
               //
               BusinessCard2 card = null;
               synchronized (cards) {
               card = (BusinessCard2)cards.find(ptId); 
               }
               // With no card yet the status stays only in states, and updateCard applies it when
               // the first value for this id arrives.
               if (card != null)
               {
                  applyState(card, newBcState);

                  dispatch(
                    new BusinessCardChangeEvent(BusinessCardChangeEvent.TYPE, 
                                                ptId.value,
                                                card));
               }
            }
         }
      }
   }
   
   @Override
   public void onLocalObjectChanged(String name, int id, XmlStruct value)
   {
      try {
         // Local and remote changes are handled alike; a failure is logged with the value's XML
         // instead of propagating to the shared space.
         updateCard(name, id, value);
      }
      catch (Exception e) {
         Log3.log("BusinessCardMgr.changeSharedObjectEvent() name: " 
                  + name + " id " + id + "\n"
                  + value.toXmlString(), e);
      }
      
   }

   @Override
   public void onRemoteObjectChanged(String name, int id, XmlStruct value)
   {
      try {
         updateCard(name, id, value);
      }
      catch (Exception e) {
         Log3.log("BusinessCardMgr.createSharedObjectEvent() name: " 
                  + name + " id " + id + "\n"
                  + value.toXmlString(), e);
      }
   }
   
   @Override
   public void onObjectRemoved(String fullName, int modifierId)
   {
      // cards are stored by id so we don't
      // need to confirm the name
      synchronized (cards) {
         // No change event is sent, and the cached status in states is kept, so a later value for
         // the same id picks it up again.
         cards.removeKey(modifierId);
      }
   }
   
   @Override
   public void onSpaceReset()
   {
      // Republishes on each reset until publishCard has once run while JOINED with the card
      // published; failures are logged.
      if (!joined) {
         try {
            publishCard();
         }
         catch(Exception ex) {
            Log3.log("BusinesCardMgr.sharedSpaceEnabled()"+getOwnCard(), ex);
         }
      }
   }
   
   @Override
   public void onReset()
   {
      if (!joined) {
         try {
            publishCard();
         }
         catch(Exception ex) {
            Log3.log("BusinesCardMgr.sharedSettingsEnabled()"+getOwnCard(), ex);
         }
      }
   }
   
   @Override
   public void onGlobalValue(String modifierName, XmlStruct value) {}
   
   /**
    * Participant values from shared settings go through the same updateCard path as shared-object
    * changes, keyed by modifierId.
    */
   @Override
   public void onParticipantValue(String fullName, int modifierId, XmlStruct value)
   {
      // For now, these handles are equivalent
      try {
         updateCard(fullName, modifierId, value);
      }
      catch (Exception e) {
         Log3.log("BusinessCardMgr.newSettingEvent() "
                  + "name: " + fullName + " id " + modifierId + "\n"
                  + value.toXmlString(), e);
      }
   }

   /**
    * Receives the participantStatus topic subscribed in initSession; a failed cast or a bad role
    * code is logged instead of being thrown to the caller.
    */
   class ParticipantStatusListener extends TopicListener
   {
      @Override
      public void handleTopic(SessionEvent event)
      {
         try {
            handleStatusChange((ParticipantStatusEvent)event);
         }
         catch (Exception ex) {
            Log3.log 
               ("BusinessCardMgr.HandleParticipantStatus() " + event, ex);
         }
      }
   }
}
