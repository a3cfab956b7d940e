package elvimex;

import WellaVan.Model;

/**
 * A parameter to fit, by name: its first and second guess and the bounds of the search.
 */
public class OptParm {
  public String name;
  private double guess1, guess2, min, max;

  public OptParm(String name, double guess1, double guess2, double min, double max) {
    this.name = name;
    this.guess1 = guess1;
    this.guess2 = guess2;
    this.min = min;
    this.max = max;
  }

  public double guess1() { return guess1; }

  public double guess2() { return guess2; }

  public double min() { return min; }

  public double max() { return max; }

  /** the parameter's symbol index in m */
  public int getSymIdx(Model m) { return m.findsym(name); }
}
