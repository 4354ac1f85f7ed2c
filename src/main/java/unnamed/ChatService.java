/*
 * Declares the chat service contract used by ChatManager, with a listener callback for RMP objects
 * and ChatRoleMap, which converts between group chat scopes and the integer codes that the group
 * senders are keyed by.
 */
package unnamed;

import java.util.Hashtable;

import unnamed.ChatMessage.ChatScope;

public interface ChatService
{
     public static class ChatRoleMap
     {
        public static int EVERYONE_CODE = 20;
        public static int ORGANIZERS_CODE = 21;
        public static int PRESENTER_CODE = 22;
        public static int PANELISTS_CODE = 23;

        static Hashtable<Integer, ChatScope> codeToRole = new Hashtable<Integer, ChatScope>();
        static Hashtable<ChatScope, Integer> roleToCode = new Hashtable<ChatScope, Integer>();

        /**
         * Both tables are filled from the same four constants, so toCode(fromCode(c)) returns c
         * for each c from 20 to 23.
         */
        static
        {
            codeToRole.put(EVERYONE_CODE, ChatScope.Everyone);
            codeToRole.put(ORGANIZERS_CODE, ChatScope.Organizers);
            codeToRole.put(PRESENTER_CODE, ChatScope.Presenter);
            codeToRole.put(PANELISTS_CODE, ChatScope.Panelists);

            roleToCode.put(ChatScope.Everyone, EVERYONE_CODE);
            roleToCode.put(ChatScope.Organizers, ORGANIZERS_CODE);
            roleToCode.put(ChatScope.Presenter, PRESENTER_CODE);
            roleToCode.put(ChatScope.Panelists, PANELISTS_CODE);
        }

        /**
         * Unmapped scopes, Private among them, fall back to 20, the Everyone code; a null scope
         * makes Hashtable throw a NullPointerException.
         */
        static int toCode (ChatScope chatScope)
        {
            Integer roleCode = roleToCode.get(chatScope);
            return roleCode != null ? roleCode.intValue() : EVERYONE_CODE;
        }

        /**
         * Any unknown code, for example 99, yields Everyone rather than null.
         */
        static ChatScope fromCode(int chatScopeCode)
        {
            ChatScope role = codeToRole.get(chatScopeCode);
            return role == null ? ChatScope.Everyone : role;
        }
    }

    public interface ChatListener
    {
        void onMessage(int objectId, String type, XmlStruct chatMessage);
    }

    public void start();

    public void addListener(ChatListener listener);

    public void sendMessage(ChatMessage message);

    public void stop();

    public void sendRmpMessage(int id, String msgType, XmlStruct msgStruct);
}
