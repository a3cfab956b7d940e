package elvimex;

/**
 * A parameter of the model: its symbol index and its value from the equations.
 */
public class parm_info {
  public int symidx;
  public double dfl;

  public parm_info(int symidx, double value) {
    this.symidx = symidx;
    dfl = value;
  }
}
