/*
 * Lazily builds and caches one shared business-card manager, wired to the meeting connector's
 * current session, the shared time source and a "BusinessCardGroup" name, until reset drops it so
 * the next getInstance call builds a fresh one.
 */
package unnamed;

public class BusinessCardGroupHolder
{
  private static BusinessCardManager instance;
  
  public static synchronized BusinessCardManager getInstance()
  {
    if (instance == null) {
      instance = new BusinessCardMgr(MeetingConnector.getInstance().getSession(),
                                     TimeSource.getInstance(),
                                     "BusinessCardGroup",
                                     new BusinessCard());
    }
    return instance;
  }
  
  /**
   * Clears the cached instance.
   */
  public static void reset()
  {
    instance = null;
  }

}
