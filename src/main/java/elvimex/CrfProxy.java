package elvimex;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The reactions of a document by number, and the equations made from them: the reaction line,
 * its mass-action rate RXN, its constants K, and INIT and d/dt for each species, once, in the
 * first reaction that names it.
 */
public class CrfProxy {
  /** a species with an optional coefficient: "B", "2*B", "2 B" */
  private static final Pattern TERM = Pattern.compile("(\\d*\\.?\\d*)\\s*\\*?\\s*([A-Za-z_]\\w*)");

  /** one reaction */
  private static class Reaction {
    String lhs, rhs;
    double kf, kr;
  }

  private TreeMap<Integer, Reaction> reactions = new TreeMap<Integer, Reaction>();

  /** makes or replaces reaction num */
  public void create_Reaction(int num, String lhs, String rhs, double kf, double kr) {
    Reaction r = new Reaction();
    r.lhs = lhs.trim();
    r.rhs = rhs.trim();
    r.kf = kf;
    r.kr = kr;
    reactions.put(num, r);
  }

  /** the number for a new reaction */
  public int next_Number() {
    return reactions.isEmpty() ? 0 : reactions.lastKey() + 1;
  }

  /** drops the reactions whose numbers are not in nums */
  public void retain(Set<Integer> nums) {
    reactions.keySet().retainAll(nums);
  }

  public String get_LHS(int i) { return reactions.get(i).lhs; }

  public String get_RHS(int i) { return reactions.get(i).rhs; }

  public double get_Kf(int i) { return reactions.get(i).kf; }

  public double get_Kr(int i) { return reactions.get(i).kr; }

  /** the lines of reaction i, separated by "\n" */
  public String get_ReactionText(int i) {
    Reaction r = reactions.get(i);
    Map<String, Double> left = species(r.lhs), right = species(r.rhs);
    StringBuilder sb = new StringBuilder(r.lhs + (r.kr == 0 ? " -> " : " <-> ") + r.rhs + "\n");
    sb.append("RXN" + i + " = Kf" + i + rate(left) + " - Kr" + i + rate(right) + "\n");
    sb.append("Kf" + i + " = " + r.kf + "\n");
    sb.append("Kr" + i + " = " + r.kr + "\n");
    Map<String, Double> own = new LinkedHashMap<String, Double>(left);
    own.putAll(right);
    own.keySet().removeIf(x -> namedBefore(x, i));
    for (String x : own.keySet())
      sb.append("INIT " + x + " = 0\n");
    for (String x : own.keySet()) {
      String d = "";
      for (Map.Entry<Integer, Reaction> e : reactions.entrySet()) {
        double n = species(e.getValue().rhs).getOrDefault(x, 0.0) - species(e.getValue().lhs).getOrDefault(x, 0.0);
        if (n != 0)
          d += (n < 0 ? (d.isEmpty() ? "-" : " - ") : (d.isEmpty() ? "" : " + "))
              + (Math.abs(n) == 1 ? "" : num(Math.abs(n)) + "*") + "RXN" + e.getKey();
      }
      sb.append("d/dt(" + x + ") = " + (d.isEmpty() ? "0" : d) + "\n");
    }
    return sb.toString();
  }

  /** true when a reaction numbered below i names species x */
  private boolean namedBefore(String x, int i) {
    for (Reaction r : reactions.headMap(i).values())
      if (species(r.lhs).containsKey(x) || species(r.rhs).containsKey(x)) return true;
    return false;
  }

  /** the species of one side with their coefficients, in order */
  private static Map<String, Double> species(String side) {
    Map<String, Double> m = new LinkedHashMap<String, Double>();
    for (String t : side.split("\\+")) {
      Matcher mt = TERM.matcher(t.trim());
      if (!mt.matches()) continue;
      double c = mt.group(1).isEmpty() ? 1 : Double.parseDouble(mt.group(1));
      m.merge(mt.group(2), c, Double::sum);
    }
    return m;
  }

  /** the mass-action product of a side: "*A*B^2" */
  private static String rate(Map<String, Double> side) {
    String s = "";
    for (Map.Entry<String, Double> e : side.entrySet())
      s += "*" + e.getKey() + (e.getValue() == 1 ? "" : "^" + num(e.getValue()));
    return s;
  }

  private static String num(double v) {
    return v == Math.rint(v) ? "" + (long)v : "" + v;
  }
}
