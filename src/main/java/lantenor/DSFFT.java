package lantenor;

/**
 * Amplitude spectrum of a dataset: the data are resampled at 2^k even steps over their x range
 * and transformed; point k is frequency k / (N * step) with its amplitude.
 */
public class DSFFT extends XYDataset {
	private double[] freq, amp;

	public DSFFT(XYDataset d) {
		int n = d.getN();
		int N = 1;
		while (N < n) N *= 2;
		double x0 = d.getX(0), step = (d.getX(n - 1) - x0) / (N - 1);
		double[] re = new double[N], im = new double[N];
		for (int i = 0; i < N; i++)
			re[i] = i == N - 1 ? d.getY(n - 1) : d.getY(x0 + i * step);
		fft(re, im);
		freq = new double[N / 2 + 1];
		amp = new double[N / 2 + 1];
		for (int k = 0; k <= N / 2; k++) {
			freq[k] = k / (N * step);
			amp[k] = Math.hypot(re[k], im[k]) / N * (k == 0 || k == N / 2 ? 1 : 2);
		}
	}

	/** in-place radix-2 transform */
	private static void fft(double[] re, double[] im) {
		int n = re.length;
		for (int i = 1, j = 0; i < n; i++) {
			int bit = n >> 1;
			for (; (j & bit) != 0; bit >>= 1) j ^= bit;
			j ^= bit;
			if (i < j) {
				double t = re[i]; re[i] = re[j]; re[j] = t;
				t = im[i]; im[i] = im[j]; im[j] = t;
			}
		}
		for (int len = 2; len <= n; len <<= 1) {
			double a = -2 * Math.PI / len;
			for (int i = 0; i < n; i += len) {
				for (int k = 0; k < len / 2; k++) {
					double wr = Math.cos(a * k), wi = Math.sin(a * k);
					int p = i + k, q = p + len / 2;
					double xr = re[q] * wr - im[q] * wi, xi = re[q] * wi + im[q] * wr;
					re[q] = re[p] - xr; im[q] = im[p] - xi;
					re[p] += xr; im[p] += xi;
				}
			}
		}
	}

	public XYDataset get() {
		return this;
	}

	public int getN() {
		return freq.length;
	}

	public double getX(int i) {
		return freq[i];
	}

	public double getY(int i) {
		return amp[i];
	}
}
