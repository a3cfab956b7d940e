package lantenor;

/**
 * Points (x, y), read by index; x increases with the index.
 */
public abstract class XYDataset {
	public abstract int getN();

	public abstract double getX(int i);

	public abstract double getY(int i);

	/** y at abscissa x, interpolated between the points around it; NaN outside the data */
	public double getY(double x) {
		int n = getN();
		for (int i = 0; i < n; i++) {
			double xi = getX(i);
			if (xi == x) return getY(i);
			if (xi > x) {
				if (i == 0) return Double.NaN;
				double x0 = getX(i - 1);
				return getY(i - 1) + (getY(i) - getY(i - 1)) * (x - x0) / (xi - x0);
			}
		}
		return Double.NaN;
	}
}
