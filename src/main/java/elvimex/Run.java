package elvimex;

import java.util.Vector;

import lantenor.Result;
import lantenor.SymID;
import lantenor.VarID;
import utils.math.Matrix;

/**
 * One run of a model: TIME and each result variable at every output step, in a data matrix
 * whose column 0 is TIME and column j + 1 the variable vars[j].
 */
public class Run {
  public WellaVan.Model model;
  public int nfreqs;
  private Matrix data;
  private Vector<Result> results = new Vector<Result>();
  private String suffix;

  /** copies the data of the model's last run */
  public Run(WellaVan.Model model, int[] vars, String suffix) {
    this.model = model;
    this.suffix = suffix;
    int n = model.getnsteps();
    data = new Matrix(n, vars.length + 1);
    double[] buf = new double[n];
    for (int j = -1; j < vars.length; ++j) {
      model.getdata(j < 0 ? -1 : vars[j], buf);
      for (int i = 0; i < n; ++i)
        data.set(i, j + 1, buf[i]);
      int sym = j < 0 ? model.findsym(WellaVan.Model.TIME) : vars[j];
      results.addElement(new Result(this, new SymID(model, sym), j + 1));
    }
  }

  public Matrix get_data() { return data; }

  public int get_nresults() { return results.size(); }

  /** result 0 is TIME */
  public Result get_result(int i) { return results.elementAt(i); }

  /** the result of v, null when the run has none */
  public Result get_result(VarID v) {
    for (Result r : results)
      if (r.vid.equals(v)) return r;
    return null;
  }

  /** appended to the names of the run's variables, e.g. " [k=0.5]" in a batch */
  public String get_suffix() { return suffix; }
}
