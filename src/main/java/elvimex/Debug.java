package elvimex;

/**
 * Reports caught exceptions.
 */
public class Debug {
  public void report(Exception ex) {
    ex.printStackTrace();
  }
}
