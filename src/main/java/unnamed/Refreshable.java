package unnamed;

public interface Refreshable
{
  /**
   * Refresh state.
   */
  public void refresh();

}
