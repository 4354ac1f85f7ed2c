package com.seltaren.universal.ui.helpers;

import com.seltaren.universal.miscellaneous.ApplicationModel;
import com.seltaren.universal.miscellaneous.ChatMessage;
import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.models.ChatModel;
import com.seltaren.universal.models.IChatModel;
import com.seltaren.universal.services.ChatService;
import com.seltaren.universal.services.IChatService;

import roboguice.RoboGuice;

/**
 * Chat Controller is handling sending messages to the ChatService and updating the Model for outgoing messages.
 */
public class ChatController
{
    private IChatService _chatService;
    private IChatModel _chatModel;

    /**
     * Requires ApplicationModel to already hold a context.
     */
    public ChatController()
    {
        RoboGuice.getInjector(ApplicationModel.getInstance().getContext()).injectMembers(this);
        _chatService = ChatService.getInstance();
        _chatModel = ChatModel.getInstance();
    }

    /**
     * Sends the ChatMessage through the ChatService and then updates the ChatModel.
     *
     * @param message
     *            - Message to send
     */
    public void sendChat(ChatMessage message)
    {
        try
        {
            // The message is sent first and added to the model only if sending did not throw. On
            // failure the error is only logged and the model is unchanged.
            _chatService.sendChat(message);
            _chatModel.addChatMessage(message);
        }
        catch (Exception e)
        {
            Log.error("ChatController: Chat cannot be sent.\n Exception caught: " + e);
        }
    }
}
