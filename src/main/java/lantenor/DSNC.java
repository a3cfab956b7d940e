/*
 * Holds a fixed-length series of x,y pairs by copying the first N values of each input array; an
 * empty instance reports 0 for any index.
 */
package lantenor;

public class DSNC extends XYDataset {
	private int N;
	private double[] x, y;
	
	public DSNC() {
		N = 0;
		x = null;
		y = null;
	}

	public DSNC(int _N, double[] _x, double[] _y) {
		N = _N;
		x = new double[N];
		y = new double[N];
		System.arraycopy(_x, 0, x, 0, _N);
		System.arraycopy(_y, 0, y, 0, _N);
	}

	public int getN() {
		return N;
	}

	public double getX(int i) {
		if(N == 0) return 0;
		return x[i];
	}

	public double getY(int i) {
		if(N == 0) return 0;
		return y[i];
	}

}
