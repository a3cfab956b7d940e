package lantenor;

/**
 * The x and y ranges of datasets.
 */
public class XYRange {
	public Range x = new Range();
	public Range y = new Range();

	public XYRange() {
	}

	public XYRange(XYDataset d) {
		add(d);
	}

	public void add(XYDataset d) {
		for (int i = 0; i < d.getN(); i++) {
			x.add(d.getX(i));
			y.add(d.getY(i));
		}
	}
}
