package elvimex;

/**
 * A failure while evaluating a fit; msg tells what failed (cn.exFailParseError for a parse error).
 */
public class ExFail extends Exception {
  public String msg;

  public ExFail(String msg) {
    super(msg);
    this.msg = msg;
  }
}
