/*
 * Declares the chat service contract, its two listener callbacks, and a two-way map between chat
 * recipient groups and numeric channel ids.
 */
package com.seltaren.universal.services;

import com.seltaren.foundation.utils.ECContainer;
import com.seltaren.universal.miscellaneous.ChatMessage;
import com.seltaren.universal.models.Participant;

import java.util.Hashtable;

public interface IChatService
{
    /**
     * Interface fields are implicitly static and final, so this is the constant 500 that
     * ChatService passes to every ChatChannel.
     */
    public static int deleteInterval = 500;

    /**
     * The participant overload reports a change for one other participant; the boolean overload
     * reports the overall or local chat ability.
     */
    interface IChatAbilityToggleListener
    {
        public void onChatAbilityToggled(Participant p, boolean canChat);

        public void onChatAbilityToggled(boolean canChat);
    }

    interface IPrivateMessageListener
    {
        public void onNewMessage(int senderId, String type, ECContainer msg);
    }

    public void dispose();

    public void initChannels();

    public void registerListener(IChatAbilityToggleListener listener);

    public void registerListener(IPrivateMessageListener listener);

    public void sendChat(ChatMessage message);

    public void sendPrivateMessage(int recipient, String docId, ECContainer np);

    public void startChannels();

    public void unregisterListener(IChatAbilityToggleListener listener);

    public void unregisterListener(IPrivateMessageListener listener);

    /**
     * The two tables are kept as exact inverses and are filled once in the static initializer.
     * Private has no entry because private chat does not use a numbered channel.
     */
    static class ChannelRecipientMap
    {
        static Hashtable<Integer, ChatMessage.RECIPIENT> channelNumbers = new Hashtable<Integer, ChatMessage.RECIPIENT>();
        static Hashtable<ChatMessage.RECIPIENT, Integer> recipients = new Hashtable<ChatMessage.RECIPIENT, Integer>();
        public static final int everyone = 20;
        public static final int organizers = 21;
        public static final int presenter = 22;
        public static final int panelists = 23;

        static
        {
            channelNumbers.put(everyone, ChatMessage.RECIPIENT.Everyone);
            channelNumbers.put(organizers, ChatMessage.RECIPIENT.Organizers);
            channelNumbers.put(presenter, ChatMessage.RECIPIENT.Presenter);
            channelNumbers.put(panelists, ChatMessage.RECIPIENT.Panelists);

            recipients.put(ChatMessage.RECIPIENT.Everyone, everyone);
            recipients.put(ChatMessage.RECIPIENT.Organizers, organizers);
            recipients.put(ChatMessage.RECIPIENT.Presenter, presenter);
            recipients.put(ChatMessage.RECIPIENT.Panelists, panelists);
        }

        /**
         * A recipient with no entry, such as Private, falls back to the everyone channel, 20.
         */
        static int getChannelNumber(ChatMessage.RECIPIENT recipient)
        {
            Integer temp = recipients.get(recipient);
            return temp != null ? temp.intValue() : everyone;
        }

        /**
         * An unknown channel number, for example 99, falls back to the Everyone group.
         */
        static ChatMessage.RECIPIENT getRecipient(int channelNumber)
        {
            ChatMessage.RECIPIENT temp = channelNumbers.get(channelNumber);
            return temp == null ? ChatMessage.RECIPIENT.Everyone : temp;
        }
    }
}
