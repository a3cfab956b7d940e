/*
 * Describes the values a parameter takes over a series of runs: even linear steps or even
 * logarithmic steps between two end values, or an explicit array. value(i) gives the value for run
 * i. saveMe and loadMe write and read a series as one data line between tag lines.
 */
package elvimex;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class Series {
	public static final int ARITHMETIC = 0;
	public static final int GEOMETRIC = 1;
	public static final int ARRAY = 2;
	public static final int mrm_separate = 0;
	public static final int mrm_mean = 1;
	public static final int mrm_meansd = 2;
	public static final int mrm_count = 3;
	public int seriesType = -1;
	public int numRuns;
	public double initialValue;
	public double finalValue;
	private double[]paramValues;

	public Series(int seriesType, int numRuns, double initialValue,
			double finalValue) {
		this.seriesType = seriesType;
		this.numRuns = numRuns;
		this.initialValue = initialValue;
		this.finalValue = finalValue;
	}

	public Series(double[]paramValues) {
		seriesType = ARRAY;
		this.paramValues = paramValues;
		this.numRuns = paramValues.length;
	}

	public double value(int i) {
		if (i == 0 && seriesType != ARRAY)
			return initialValue;

		// e is the number of steps between first and last run; arithmetic from 0 to 10 over 3 runs
		// gives (10 + 0)/2 = 5 at i=1.
		double v = -1, e = numRuns - 1, sign = (initialValue < 0) ? -1 : 1;
		if (seriesType == ARITHMETIC)
			v = (i * finalValue + (e - i) * initialValue) / e;
		else if (seriesType == GEOMETRIC) {
			v = (i * Math.log(Math.abs(finalValue)) + (e - i)
					* Math.log(Math.abs(initialValue)))
					/ e;
			v = Math.exp(v);
			v *= sign;
		} else if (seriesType == ARRAY)
			v = paramValues[i];

		return v;
	}

	public void saveMe(BufferedWriter bw) throws IOException {
		bw.write("<Series>\n" + seriesType + " ");
		if (seriesType == ARRAY) {
			// Array form writes type, count and values; the doubled space is harmless because the
			// tokenizer skips runs of whitespace.
			bw.write(" " + paramValues.length);
			for (double v : paramValues)
				bw.write(" " + v);
		} else
			bw.write(numRuns + " " + initialValue + " " + finalValue);
		bw.write("\n</Series>\n");
	}

	/**
	 * Expects the opening tag line to be consumed already; reads the data line, then the closing
	 * tag line. In array form, values past numRuns are ignored and missing ones stay 0.
	 */
	public static Series loadMe(LineNumberReader br) throws IOException,
			NoSuchElementException {
		String line = br.readLine();
		StringTokenizer st = new StringTokenizer(line);
		int seriesType = Integer.parseInt(st.nextToken());
		int numRuns = Integer.parseInt(st.nextToken());
		double initialValue = 0, finalValue = 0;
		if (seriesType == ARRAY) {
			double paramValues[] = new double[numRuns];
			for (int i = 0; st.hasMoreTokens() && i < numRuns; i++)
				paramValues[i] = Double.parseDouble(st.nextToken());
			br.readLine();
			return new Series(paramValues);
		} else {
			initialValue = Double.parseDouble(st.nextToken());
			finalValue = Double.parseDouble(st.nextToken());
		}
		br.readLine();
		return new Series(seriesType, numRuns, initialValue, finalValue);
	}
}
