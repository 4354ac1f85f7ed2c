/*
 * Keeps the chat history and the list of recipients a message can be addressed to, and tells
 * registered listeners when either changes. After init registers this object with the participant
 * model, the chat service and the attendee-list model, their change events mostly trigger
 * reloadChatRecipientsList, which rebuilds the recipient list from scratch. Organizers and users
 * allowed to view the attendee list get the group entries and individual participants; everyone
 * else gets only active organizers. A toggle for a single participant instead adds or removes one
 * entry. Every change re-sorts the list with the recipients' own ordering.
 */
package com.seltaren.universal.models;

import android.widget.Toast;

import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.android.gotomeeting.R;
import com.seltaren.universal.miscellaneous.ChatMessage;
import com.seltaren.universal.miscellaneous.ChatRecipient;
import com.seltaren.universal.services.ChatService;
import com.seltaren.universal.services.IChatService;
import com.seltaren.universal.util.ListenersManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ChatModel implements IChatModel, IParticipantModel.IParticipantUpdateListener, IChatService.IChatAbilityToggleListener,
                                  IAttendeeListModel.IAttendeeSettingUpdatedListener, IAttendeeListModel.IAttendeeInfoUpdatedListener
{
    /**
     * Lazily created singleton; getInstance is synchronized on the class, so concurrent first
     * calls still build a single instance.
     */
    private static IChatModel _instance;

    /**
     * The recipient and ability-toggle sets are iterated inside synchronized blocks on the set
     * itself; the message set is iterated without such a block.
     */
    private final ListenersManager<IChatMessageListener> _chatMessageListeners = new ListenersManager<IChatMessageListener>();
    private final ListenersManager<IChatAbilityToggleListener> _chatAbilityToggleListeners = new ListenersManager<IChatAbilityToggleListener>();
    private final ListenersManager<IChatRecipientUpdatedListener> _recipientUpdatedListeners = new ListenersManager<IChatRecipientUpdatedListener>();

    private IParticipantModel _participantModel;
    private IAttendeeListModel _attendeeListModel;
    /**
     * Both lists are returned by reference from their getters, so callers hold the same objects
     * this model later clears, adds to and re-sorts.
     */
    private ArrayList<ChatMessage> _chatMessages;
    private ArrayList<ChatRecipient> _chatRecipients;
    private ChatRecipientComparator _recipientComparator;

    /**
     * Only fetches the other model singletons; no listener is registered until init.
     */
    private ChatModel()
    {
        _participantModel = ParticipantModel.getInstance();
        _attendeeListModel = AttendeeListModel.getInstance();
        _chatMessages = new ArrayList<ChatMessage>();
        _chatRecipients = new ArrayList<ChatRecipient>();
        _recipientComparator = new ChatRecipientComparator();
    }

    public synchronized static IChatModel getInstance()
    {
        if (_instance == null)
        {
            _instance = new ChatModel();
        }

        return _instance;
    }

    @Override
    public ArrayList<ChatRecipient> getChatRecipients()
    {
        return _chatRecipients;
    }

    @Override
    public int getRecipientPosition(int participantId)
    {
        // Linear scan that skips entries without a participant and returns the index in the
        // current sorted order, or -1 when no entry has that id.
        for (ChatRecipient recipient : _chatRecipients)
        {
            if (recipient.getParticipant() != null && recipient.getParticipant().getId() == participantId)
            {
                return _chatRecipients.indexOf(recipient);
            }
        }

        return -1;
    }

    @Override
    public void init()
    {
        _participantModel.registerListener(this);
        ChatService.getInstance().registerListener(this);
        // The casts select the registerListener overload, since this class implements both
        // attendee-list listener interfaces and a plain this would be ambiguous.
        _attendeeListModel.registerListener((IAttendeeListModel.IAttendeeSettingUpdatedListener) this);
        _attendeeListModel.registerListener((IAttendeeListModel.IAttendeeInfoUpdatedListener) this);
        // The rebuild already sends onRecipientListUpdated; the block below additionally offers
        // the first entry after sorting as the default recipient, but only when the list is
        // non-empty.
        reloadChatRecipientsList();
        if (!_chatRecipients.isEmpty())
        {
            synchronized (_recipientUpdatedListeners)
            {
                for (IChatRecipientUpdatedListener listener :  _recipientUpdatedListeners)
                {
                    if (listener != null)
                    {
                        listener.onRecipientListInitialized(_chatRecipients.get(0));
                    }
                }
            }
        }
    }

    @Override
    public void dispose()
    {
        // History and recipients are cleared before unregistering; a later init rebuilds
        // recipients, but earlier messages are gone.
        _chatMessages.clear();
        _chatRecipients.clear();
        _participantModel.unregisterListener(this);
        ChatService.getInstance().unregisterListener(this);
        _attendeeListModel.unregisterListener((IAttendeeListModel.IAttendeeSettingUpdatedListener) this);
        _attendeeListModel.unregisterListener((IAttendeeListModel.IAttendeeInfoUpdatedListener) this);
    }

    /**
     * Appends, then calls each non-null message listener on the caller's thread while holding the
     * model's lock.
     */
    @Override
    public synchronized void addChatMessage(ChatMessage message)
    {
        _chatMessages.add(message);
        for (IChatMessageListener listener :  _chatMessageListeners)
        {
            if (listener != null)
            {
                listener.onNewMessage(message);
            }
        }
    }

    /**
     * Same append-and-notify steps as addChatMessage, but without taking the model's lock.
     */
    @Override
    public void addWelcomeMessage(ChatMessage message)
    {
        _chatMessages.add(message);
        for (IChatMessageListener listener :  _chatMessageListeners)
        {
            if (listener != null)
            {
                listener.onNewMessage(message);
            }
        }
    }

    @Override
    public boolean canChat()
    {
        // Read live from the local participant each time rather than cached.
        return _participantModel.getMe().canChat();
    }

    @Override
    public ArrayList<ChatMessage> getChatMessages()
    {
        return _chatMessages;
    }

    /**
     * Upsert by ChatRecipient equality: an equal entry is overwritten in its slot, so a recipient
     * built from fresh participant data replaces the old one without creating a duplicate,
     * otherwise it is appended; then the whole list is re-sorted.
     */
    private void add(ChatRecipient recipient)
    {
        if (_chatRecipients.contains(recipient))
        {
            int pos = _chatRecipients.indexOf(recipient);
            _chatRecipients.set(pos, recipient);
        }
        else
        {
            _chatRecipients.add(recipient);
        }

        Collections.sort(_chatRecipients, _recipientComparator);
    }

    /**
     * Removes the first entry equal to the given recipient, doing nothing if none matches, then
     * re-sorts.
     */
    private void remove(ChatRecipient recipient)
    {
        _chatRecipients.remove(recipient);
        Collections.sort(_chatRecipients, _recipientComparator);
    }

    @Override
    public void unregisterListener(IChatMessageListener listener)
    {
        _chatMessageListeners.unregisterListener(listener);
    }

    @Override
    public void registerListener(IChatMessageListener listener)
    {
        _chatMessageListeners.registerListener(listener);
    }

    @Override
    public void unregisterListener(IChatAbilityToggleListener listener)
    {
        _chatAbilityToggleListeners.unregisterListener(listener);
    }

    @Override
    public void registerListener(IChatAbilityToggleListener listener)
    {
        _chatAbilityToggleListeners.registerListener(listener);
    }

    @Override
    public void unregisterListener(IChatRecipientUpdatedListener listener)
    {
        _recipientUpdatedListeners.unregisterListener(listener);
    }

    @Override
    public void registerListener(IChatRecipientUpdatedListener listener)
    {
        _recipientUpdatedListeners.registerListener(listener);
    }

    /**
     * Everyone is always added, Presenter only when the presenter id is non-zero, then each
     * qualifying participant. Example: three active, chat-capable organizers other than me give
     * Everyone, those three and Organizers; with only one such organizer, Organizers is left out.
     */
    private void addAllChatRecipients()
    {
        _chatRecipients.clear();

        add(ChatRecipient.Everyone);

        if (_participantModel.getPresenterId() != 0)
        {
            add(ChatRecipient.Presenter);
        }

        // List every other active participant who can chat and view the attendee list,
        // counting the organizers among them.
        ArrayList<ChatRecipient> chatRecipients = new ArrayList<ChatRecipient>();
        for (Participant participant : _participantModel.getParticipants())
        {
            if (   Participant.State.eActive.equals(participant.getState())
                && participant.canChat()
                && !participant.isMe()
                && participant.canViewAttendeeList())
            {
                ChatRecipient recipient = new ChatRecipient(participant);
                add(recipient);
                if (Participant.Role.eOrganizer.equals(participant.getRole()))
                {
                    chatRecipients.add(recipient);
                }
            }
        }
        
        if (chatRecipients.size() > 1)
        {
            add(ChatRecipient.Organizers);
        }
    }

    /**
     * Restricted list: only active organizers other than me who can chat, with no Everyone or
     * Presenter entry. Since the list holds nothing else, the size check counts organizers: two of
     * them give both names plus Organizers, one gives a single entry.
     */
    private void addOrganizersOnly()
    {
        _chatRecipients.clear();
        for (Participant participant : _participantModel.getActiveOrganizers())
        {
            if (participant.canChat() && !participant.isMe())
            {
                add(new ChatRecipient(participant));
            }
        }
        if (_chatRecipients.size() > 1)
        {
            add(ChatRecipient.Organizers);
        }
    }

    /**
     * Rebuilds from scratch on every change and always notifies, even when the result is
     * unchanged. Synchronized on the model, as the per-participant toggle: the session's thread
     * and the voice thread both change the list (a join's chat start, a card's update).
     */
    private synchronized void reloadChatRecipientsList()
    {
        _chatRecipients.clear();

        // Either condition is enough for the full list; a non-organizer without attendee-list
        // permission gets the organizers-only list.
        if (_participantModel.getMe().isOrganizer() || _attendeeListModel.iCanViewAttendeeList())
        {
            addAllChatRecipients();
        }
        else 
        {
            addOrganizersOnly();
        }

        // Listeners receive the live list object itself, called on the thread that triggered the
        // rebuild.
        synchronized (_recipientUpdatedListeners)
        {
            for (IChatRecipientUpdatedListener listener :  _recipientUpdatedListeners)
            {
                if (listener != null)
                {
                    listener.onRecipientListUpdated(_chatRecipients);
                }
            }
        }
    }

    /**
     * The flag is ignored; the rebuild reads the current permission from the attendee-list model.
     */
    @Override
    public void updateICanViewAttendeeList(boolean canView)
    {
        // because organizers and non-organizers have different list in attendee view based on canView flag, 
        // we need reinitialize the recipient list
        reloadChatRecipientsList();
    }

    @Override
    public void updateParticipantCanViewAttendeeList(int participantId, boolean canView)
    {
        // Neither argument is used; any participant's permission change triggers a full rebuild.
        reloadChatRecipientsList();
    }

    @Override
    public void onParticipantUpdated(Participant participant)
    {
        // A null participant is rejected before any rebuild; otherwise the whole list is rebuilt,
        // not just this participant's entry.
        if (participant == null)
        {
            throw new IllegalArgumentException("Update received on a null participant");
        }
        reloadChatRecipientsList();
    }

    @Override
    public void updateParticipant(Participant participant)
    {
        //nothing needs to be done -- catching all participant updates
        //in onParticipantUpdated is sufficient
    }

    @Override
    public void updateICanOrganize(boolean canOrganize)
    {
        // Only promotion acts: it shows a toast and tells ability listeners that chatting is
        // possible. False does nothing, and the recipient list is not rebuilt here.
        if (canOrganize)
        {
            G2MApplication.getApplication().showToastOnUIThread(R.string.Now_an_Organizer, Toast.LENGTH_LONG);

            synchronized (_chatAbilityToggleListeners)
            {
                for (IChatAbilityToggleListener listener :  _chatAbilityToggleListeners)
                {
                    if (listener != null)
                    {
                        listener.onChatAbilityToggled(true);
                    }
                }
            }
        }
    }

    @Override
    public void onChatAbilityToggled(boolean canChat)
    {
        if (_participantModel.getMe().isOrganizer() && !canChat)
        {
            // an organizer keeps the ability to chat
            return;
        }
        // Rebuilt before notifying, so ability listeners that read getChatRecipients see the
        // updated list.
        reloadChatRecipientsList();

        synchronized (_chatAbilityToggleListeners)
        {
            for (IChatAbilityToggleListener listener :  _chatAbilityToggleListeners)
            {
                if (listener != null)
                {
                    listener.onChatAbilityToggled(canChat);
                }
            }
        }
    }

    /**
     * Incremental path: a null participant is ignored with no notification. The new ChatRecipient
     * is matched to any existing entry by equality, so add replaces it and remove drops it.
     */
    @Override
    public synchronized void onChatAbilityToggled(Participant participant, boolean canChat)
    {
        if (participant != null)
        {
            ChatRecipient recipient = new ChatRecipient(participant);

            // Requires the toggle value, the participant's own state, a participant other than
            // me, and the attendee-list permission of both sides (unless I am an organizer).
            if (canChat && participant.canChat() && !participant.isMe()
                    && (_participantModel.getMe().isOrganizer() || _attendeeListModel.iCanViewAttendeeList())
                    && participant.canViewAttendeeList())
            {
                add(recipient);
            }
            else 
            {
                // organizers are never removed from the recipient list
                if (!Participant.Role.eOrganizer.equals(participant.getRole()))
                {
                    // Removing a participant who is absent leaves the list unchanged.
                    remove(recipient);
                }
            }

            // Listeners are notified whenever the participant is non-null, even if add or remove
            // left the list as it was.
            synchronized (_recipientUpdatedListeners)
            {
                for (IChatRecipientUpdatedListener listener :  _recipientUpdatedListeners)
                {
                    if (listener != null)
                    {
                        listener.onRecipientListUpdated(_chatRecipients);
                    }
                }
            }
        }
    }

    /**
     * Ordering is fully delegated to ChatRecipient.compareTo, so the list order is whatever that
     * natural ordering defines.
     */
    private class ChatRecipientComparator implements Comparator<ChatRecipient>
    {
        @Override
        public int compare(ChatRecipient chatRecipient, ChatRecipient chatRecipient1)
        {
            return chatRecipient.compareTo(chatRecipient1);
        }

        @Override
        public boolean equals(Object o)
        {
            return false;
        }
    }

}
