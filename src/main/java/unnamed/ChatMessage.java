/*
 * Holds one chat message with its text, send time, author, role and scope, and is built either
 * empty or from a PropertyMap. ChatScope maps the integer scope codes 0 to 4 to named values.
 */
package unnamed;

public class ChatMessage
{
	public enum ChatScope
	{
		Private	(0),
		Everyone (1),
		Organizers	(2),
		Presenter	(3),
		Panelists (4);


		int value;

		ChatScope(int value)
		{
			this.value = value;
		}

		/**
		 * Linear search over the constants; an unknown code returns null, so getGroup can return
		 * null.
		 */
		public static ChatScope fromValue(int value)
		{
			for (ChatScope s : ChatScope.values()) {
				if (s.value == value) {
					return s;
				}
			}
			return null;
		}

		public int getValue()
		{
			return value;
		}

		@Override
		public String toString()
		{
			return name();
		}
	}

	private int role;
	private String message;
	private long sendTime;
	private int authorId;
	private ChatScope group;

	public ChatMessage() {

	}

	/**
	 * CHAT_MESSAGE and CHAT_SENDTIME are read without a presence check. Author and group are read
	 * only when present, otherwise authorId stays 0 and group stays null. Role is not taken from
	 * the map.
	 */
	public ChatMessage(PropertyMap message)
	{
		this.message = message.getString("CHAT_MESSAGE");
		this.sendTime = message.getLong("CHAT_SENDTIME");
		if(message.containsKey("CHAT_AUTHOR")) {
			this.authorId = message.getInt("CHAT_AUTHOR");
		}
		if(message.containsKey("CHAT_GROUP")) {
			this.group = ChatScope.fromValue(message.getInt("CHAT_GROUP"));
		}
	}

	public String getMessage()
	{
		return this.message;
	}

	public void setAuthorId(int id)
	{
		this.authorId = id;
	}

	public void setSendTime(long time)
	{
		this.sendTime = time;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	public void setGroup(ChatScope group)
	{
		this.group = group;
	}

	public int getAuthorId()
	{
		return this.authorId;
	}

	public void setRole(int role)
	{
		this.role = role;
	}

	public int getRole()
	{
		return this.role;
	}

	public ChatScope getGroup()
	{
		return this.group;
	}
}
