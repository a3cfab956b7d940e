package lantenor;

/**
 * One y column of a table: its data (may be null) and its header.
 */
public class YData {
	public XYDataset data;
	public String label;

	public YData(XYDataset d, String label) {
		data = d;
		this.label = label;
	}

	/** the data hold a point at abscissa x */
	public boolean exists(double x) {
		if (data == null) return false;
		for (int i = 0; i < data.getN(); i++)
			if (data.getX(i) == x) return true;
		return false;
	}
}
