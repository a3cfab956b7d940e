/*
 * A fixed-size grid of doubles, indexed by row, then column, from 0.
 */
package utils.math;

/**
 * A matrix of doubles, stored by rows.
 */
public class Matrix {
	private double[][] m;

	public Matrix(int rows, int cols) {
		m = new double[rows][cols];
	}

	public int getRows() {
		return m.length;
	}

	public int getCols() {
		// With no rows there is no row 0 to measure.
		return m.length == 0 ? 0 : m[0].length;
	}

	public double get(int r, int c) {
		return m[r][c];
	}

	public void set(int r, int c, double v) {
		m[r][c] = v;
	}
}
