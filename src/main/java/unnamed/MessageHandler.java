package unnamed;

import android.os.Message;

/*
 * Interface for message handlers
 */
public interface MessageHandler
{
    /**
     * Implemented by classes that process android.os.Message values and return a boolean result.
     */
    public boolean handleMessage2(Message msg);
}
