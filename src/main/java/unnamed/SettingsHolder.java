/*
 * Lazily builds one shared settings manager, bound to the session that is current at first use.
 */
package unnamed;

public class SettingsHolder
{
    private static SharedSettingsManager instance;
    
    public static synchronized SharedSettingsManager getInstance() {
        if (SettingsHolder.instance == null) {
            SettingsHolder.instance = new DefaultSharedSettingsManager(MeetingConnector.getInstance().getSession(), TimeSource.getInstance(), new DefaultXmlBuilderFactory(), false);
        }
        return SettingsHolder.instance;
    }
    
    /**
     * After reset, the next getInstance builds a fresh manager for whatever session is current
     * then.
     */
    public static void reset() {
        SettingsHolder.instance = null;
    }
}
