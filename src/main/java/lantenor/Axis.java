package lantenor;

/**
 * A graph axis: the value range shown and the pixels it spans. With auto set, the range follows
 * the data.
 */
public class Axis {
	public double min = 0, max = 1;
	public boolean auto = true;
	public String label = "";
	private int p0 = 0, p1 = 1;

	public void setRange(double min, double max) {
		if (!(max > min)) {
			// a single value gets a unit-wide range around it
			min -= 0.5;
			max = min + 1;
		}
		this.min = min;
		this.max = max;
	}

	/** the pixels of min and max; p1 < p0 for a vertical axis */
	public void setPixels(int p0, int p1) {
		this.p0 = p0;
		this.p1 = p1;
	}

	/** the value at pixel pix */
	public double getDouble(int pix) {
		return min + (pix - p0) * (max - min) / (p1 - p0);
	}

	/** the pixel of value v */
	public int getInteger(double v) {
		return (int) Math.round(p0 + (v - min) * (p1 - p0) / (max - min));
	}

	/** tick values at 1, 2 or 5 times a power of ten, about six over the range */
	public double[] ticks() {
		double raw = (max - min) / 6, mag = Math.pow(10, Math.floor(Math.log10(raw)));
		double step = raw / mag < 1.5 ? mag : raw / mag < 3.5 ? 2 * mag : raw / mag < 7.5 ? 5 * mag : 10 * mag;
		int first = (int) Math.ceil(min / step - 1e-9), last = (int) Math.floor(max / step + 1e-9);
		double[] t = new double[Math.max(0, last - first + 1)];
		for (int i = 0; i < t.length; i++)
			t[i] = (first + i) * step;
		return t;
	}
}
