/**
 * Receives the outcome of a background load: the loaded bytes or the failure.
 */
public interface DataLoadCallback {
  
  public void itemLoaded(DataBuffer buf);
  
  public void itemFailed(Exception e);
}
