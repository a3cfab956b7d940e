package lantenor;

/**
 * A 1-D dataset of the document: points (x, y) and how the graph draws them.
 */
public class DS1 extends XYDataset implements DSEntry {
	private String name;
	private double[] x, y;
	private boolean plotPoints = true;
	private boolean plotLines = false;

	/** data[0] holds x, data[1] holds y */
	public DS1(String name, double[][] data) {
		this.name = name;
		x = data[0];
		y = data[1];
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getN() {
		return x.length;
	}

	public double getX(int i) {
		return x[i];
	}

	public double getY(int i) {
		return y[i];
	}

	public boolean getPlotPoints() {
		return plotPoints;
	}

	public boolean getPlotLines() {
		return plotLines;
	}

	public void setPlotPoints(boolean b) {
		plotPoints = b;
	}

	public void setPlotLines(boolean b) {
		plotLines = b;
	}
}
