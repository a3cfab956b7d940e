package elvimex;

/**
 * A saved file that ends before its closing tag; the message is the line number.
 */
public class ParseException extends Exception {
  public ParseException(String s) {
    super(s);
  }
}
