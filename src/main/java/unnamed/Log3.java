/*
 * Reports exceptions to the static handler when one is set; otherwise it writes an error line to
 * the basic logger.
 */
package unnamed;

import com.seltaren.foundation.basicLogger.Log;

public class Log3 
	{
	public static interface LogHandler
		{
		public void handle (String info, Exception e);
		}
	
	public static LogHandler handler = null;
	
	public static void log (String info, Exception e)
		{
		if (handler == null)
			{
			Log.error("*** Exception " + info + "\n" + e.toString());
			}
		else
			{
			handler.handle(info, e);
			}
		}
	}
