/*
 * Sends chat messages: after member injection it fetches the chat service and the message history,
 * then sends each message and records it in the history.
 */
package unnamed;

import roboguice.RoboGuice;

public class ChatController {
    private ChatService chatService;
    private ParticipantList chatHistory;

    public ChatController() {
        RoboGuice.getInjector(AppEnvironment.getInstance().getContext()).injectMembers(this);
        chatService = ChatServiceModel.getInstance();
        chatHistory = ParticipantListModel.getInstance();
    }

    public void sendMessage(ChatMessage message) {
        // If sending throws, the message is logged and not added to the history, and the exception
        // is not rethrown.
        try {
            chatService.sendMessage(message);
            chatHistory.addMessage(message);
        } catch (Exception e) {
            Log2.error("ChatController: Chat cannot be sent.\n Exception caught: " + e);
        }
    }
}
