package lantenor;

/**
 * The nullclines of the state variables x and y in the (x, y) plane: where dx/dt = 0 and where
 * dy/dt = 0, computed by the engine over a box.
 */
public class nullcline {
	private WellaVan.Model m;
	private VarID x, y;
	private Range rx, ry;
	private double[][] rows;

	public nullcline(WellaVan.Model m, VarID x, VarID y, Range rx, Range ry) {
		this.m = m;
		this.x = x;
		this.y = y;
		this.rx = rx;
		this.ry = ry;
	}

	/** over the data ranges */
	public void getNullcline() {
		compute(rx, ry);
	}

	/** over the range r of the view */
	public void getNullcline(XYRange r, graph.COutputView cv) {
		compute(r.x, r.y);
	}

	private void compute(Range bx, Range by) {
		rows = m.calcnullclines(((SymID) x).get_sym(), ((SymID) y).get_sym(), bx.min(), bx.max(), by.min(), by.max());
	}

	public DSNC xClineDS() {
		return new DSNC(rows[0].length, rows[0], rows[1]);
	}

	public DSNC yClineDS() {
		return new DSNC(rows[2].length, rows[2], rows[3]);
	}
}
