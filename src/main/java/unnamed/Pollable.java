package unnamed;

public interface Pollable
{
  /**
   * @return True if there is data that can be read.
   */
  public boolean isReady();
  
  public void prepare();

}
