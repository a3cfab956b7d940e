package lantenor;

/**
 * The final values of a result: element i against i.
 */
public class RunResultDSVF extends XYDataset {
	private Result r;

	public RunResultDSVF(Result r) {
		this.r = r;
	}

	public int getN() {
		return r.get_nel();
	}

	public double getX(int i) {
		return i;
	}

	public double getY(int i) {
		utils.math.Matrix m = r.get_run_data();
		return m.get(m.getRows() - 1, r.get_offset() + i);
	}
}
