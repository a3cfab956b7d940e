/*
 * Wraps an XYDataset with its plotting attributes: axis range, color, line, point and fill flags,
 * label, group, scale and the y variable it plots. A new instance takes its drawing style from a
 * preference. A copy shares the data and range objects with its source. Two lookups measure the
 * distance to a query point relative to the range's spans.
 */
package lantenor;

import elvimex.prefStrs;

public class Dataset {
	public XYDataset data;
	public XYRange range = new XYRange();
	public boolean y2axis;
	private java.awt.Color color;
	public int style;
	private boolean lines = true;
	private boolean points = false;
	private boolean filled = false;
	public String label;
	public int group;

	private YVarID yv;

	private boolean imported = false;

	private double scale = 1;

	public Dataset() {
		// The preference defaults to true, so unless it is turned off a new dataset draws unfilled
		// points with no connecting lines.
		boolean circlesOnly = elvimex.ElviMex.app.prefs.getAsBoolean(prefStrs.Graph + "."
				+ prefStrs.PlotImportedDataWithCircles, true);
		if (circlesOnly) {
			this.setPoints(true, false);
			this.setLines(false);
		}
	}

	/**
	 * This copies references, not contents: data and range stay shared with the source, so
	 * mutating either object affects both datasets.
	 */
	public Dataset(Dataset ds) {
		this.data = ds.data;
		this.range = ds.range;
		this.y2axis = ds.y2axis;
		this.color = ds.color;
		this.style = ds.style;
		this.points = ds.points;
		this.lines = ds.lines;
		this.filled = ds.filled;
		this.label = ds.label;
		this.group = ds.group;
		this.imported = ds.imported;
		this.scale = ds.scale;
	}

	public void setImported(boolean d) {
		imported = d;
	}

	public boolean getImported() {
		return imported;
	}

	public void setPoints(boolean on, boolean filled) {
		points = on;
		this.filled = filled;
	}

	public void setLines(boolean on) {
		lines = on;
	}

	public void setFilled(boolean on) {
		filled = on;
	}

	public void setScale(double scale) {
		this.scale = scale;
	}

	public boolean getLines() {
		return lines;
	}

	public boolean getPoints() {
		return points;
	}

	public boolean getFilled() {
		return filled;
	}

	public double getScale() {
		return scale;
	}

	public void setYVar(YVarID yv) {
		this.yv = yv;
	}

	public YVarID getYVar() {
		return yv;
	}

	public java.awt.Color getColor() {
		return color;
	}

	public void setColor(java.awt.Color color) {
		this.color = color;
	}

	/**
	 * Returns {x, y, d} for the point with the smallest d, where d sums each squared offset
	 * divided by that axis's squared span; with an x span of 10 and a y span of 100, an offset of
	 * (1, 10) gives 0.01 + 0.01 = 0.02. The strict comparison keeps the earliest point on ties.
	 * Both data and range must be set.
	 */
	public double[] getClosestPoint(double x, double y) {
		double[] point = { 0, 0, 0 };
		double xdiff = data.getX(0) - x;
		double ydiff = data.getY(0) - y;
		double sx = range.x.max() - range.x.min();
		sx *= sx;
		double sy = range.y.max() - range.y.min();
		sy *= sy;
		// an axis whose values are all equal adds the same amount to every point: scale it by 1
		if (sx == 0) sx = 1;
		if (sy == 0) sy = 1;

		point[0] = data.getX(0);
		point[1] = data.getY(0);
		point[2] = xdiff * xdiff / sx + ydiff * ydiff / sy;
		int length = data.getN();
		for (int i = 0; i < length; i++) {
			xdiff = data.getX(i) - x;
			ydiff = data.getY(i) - y;
			double dist2 = xdiff * xdiff / sx + ydiff * ydiff / sy;
			if (dist2 < point[2]) {
				point[0] = data.getX(i);
				point[1] = data.getY(i);
				point[2] = dist2;
			}
		}
		return point;
	}

	/**
	 * Uses the same scaled distance as getClosestPoint but looks only at the first data point,
	 * returning its coordinates and distance.
	 */
	public double[] getWorldPoint(double x, double y) {
		double[] point = { 0, 0, 0 };
		double xdiff = data.getX(0) - x;
		double ydiff = data.getY(0) - y;
		double sx = range.x.max() - range.x.min();
		sx *= sx;
		double sy = range.y.max() - range.y.min();
		sy *= sy;
		// an axis whose values are all equal adds the same amount to every point: scale it by 1
		if (sx == 0) sx = 1;
		if (sy == 0) sy = 1;

		point[0] = data.getX(0);
		point[1] = data.getY(0);
		point[2] = xdiff * xdiff / sx + ydiff * ydiff / sy;
		return point;
	}
}
