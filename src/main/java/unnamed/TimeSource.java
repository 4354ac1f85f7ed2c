/*
 * Lazily creates and caches one SharedSpaceImpl bound to the current MeetingConnector session.
 * reset drops it so the next getSharedClient call builds a new one; both methods synchronize on
 * the class.
 */
package unnamed;

public class TimeSource {
    private static SharedSpace sharedClient;

    public static synchronized SharedSpace getSharedClient()  {
        if (sharedClient == null) {
            sharedClient = new SharedSpaceImpl(
                    MeetingConnector.getInstance().getSession(), 
                    10, 11,
                    true, 
                    new DefaultCompressorFactory(),
                    new DefaultXmlBuilderFactory());
        }
        return sharedClient;
    }
    
    public static synchronized void reset() {
    	sharedClient = null;
    }
   
}
