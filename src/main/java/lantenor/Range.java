package lantenor;

/**
 * The smallest and largest of the values added; NaN and infinite values are left out.
 */
public class Range {
	private double min = Double.POSITIVE_INFINITY;
	private double max = Double.NEGATIVE_INFINITY;

	public Range() {
	}

	public Range(double min, double max) {
		this.min = min;
		this.max = max;
	}

	public void add(double v) {
		if (Double.isNaN(v) || Double.isInfinite(v)) return;
		if (v < min) min = v;
		if (v > max) max = v;
	}

	public boolean isEmpty() {
		return min > max;
	}

	public double min() {
		return min;
	}

	public double max() {
		return max;
	}
}
