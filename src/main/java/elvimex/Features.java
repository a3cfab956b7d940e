package elvimex;

/**
 * Whether the full product is registered; set by Registration.
 */
public class Features {
  private static boolean full = false;

  static void set_full(boolean b) {
    full = b;
  }

  static boolean is_full() {
    return full;
  }
}
