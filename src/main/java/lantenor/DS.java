package lantenor;

/**
 * Element vidx of result y against result x, read from the run's data matrix.
 */
public class DS extends XYDataset {
	protected Result x, y;
	protected int vidx;

	public DS(Result x, Result y, int vidx) {
		this.x = x;
		this.y = y;
		this.vidx = vidx;
	}

	public int getN() {
		return y.get_run_data().getRows();
	}

	protected int row(int i) {
		return i;
	}

	public double getX(int i) {
		return x.get_run_data().get(row(i), x.get_offset());
	}

	public double getY(int i) {
		return y.get_run_data().get(row(i), y.get_offset() + vidx);
	}
}
