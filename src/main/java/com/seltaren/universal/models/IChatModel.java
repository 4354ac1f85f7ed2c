package com.seltaren.universal.models;

import com.seltaren.universal.miscellaneous.ChatMessage;
import com.seltaren.universal.miscellaneous.ChatRecipient;

import java.util.ArrayList;

/**
 * Chat model contract. Each listener type has its own register and unregister overloads, so
 * callers may need a cast to pick one.
 */
public interface IChatModel
{
    /**
     * In ChatModel, this also fires for welcome messages, which use the same listener path.
     */
    interface IChatMessageListener
    {
        // broadcast when a new chat message is received
        void onNewMessage(ChatMessage message);
    }

    /**
     * In ChatModel, this also fires with true when the local participant is promoted to organizer.
     * Organizers are never told false.
     */
    interface IChatAbilityToggleListener
    {
        // broadcast when chat ability is toggled
        void onChatAbilityToggled(boolean canChat);
    }

    /**
     * In ChatModel, onRecipientListInitialized fires once from init with the first sorted
     * recipient, and only if the list is non-empty. Every rebuild or single-entry change fires
     * onRecipientListUpdated with the live list.
     */
    interface IChatRecipientUpdatedListener
    {
        // broadcast when update recipient list during initialization
        void onRecipientListInitialized(ChatRecipient defaultRecipitent);

        // broadcast when update recipient list
        void onRecipientListUpdated(ArrayList<ChatRecipient> recipients);
    }

    // init the model
    void init();

    // dispose the model
    void dispose();

    // Add new chat message
    void addChatMessage(ChatMessage message);

    // Add welcome message when succesfully join a chat session
    void addWelcomeMessage(ChatMessage message);

    // get the chat recipients list
    ArrayList<ChatRecipient> getChatRecipients();

    // find the position of given participant in the chat recipients list
    int getRecipientPosition(int participantId);

    // Get chat messages
    ArrayList<ChatMessage> getChatMessages();

    // determine if can chat or not
    boolean canChat();

    //  register listener IChatAbilityToggleListener
    void registerListener(IChatModel.IChatAbilityToggleListener listener);
    
    //  register listener IChatRecipientUpdatedListener
    void registerListener(IChatModel.IChatRecipientUpdatedListener listener);
    
    //  register listener IChatMessageListener
    void registerListener(IChatModel.IChatMessageListener listener);

    //  un-register listener IChatAbilityToggleListener
    void unregisterListener(IChatModel.IChatAbilityToggleListener listener);

    //  un-register listener IChatRecipientUpdatedListener
    void unregisterListener(IChatModel.IChatRecipientUpdatedListener listener);

    //  un-register listener IChatMessageListener
    void unregisterListener(IChatModel.IChatMessageListener listener);
}
