/*
 * Reports whether something is paused and resumes it.
 */
package unnamed;

public interface Suspendable
{
  public boolean isPaused();
  
  public void resume();

}
