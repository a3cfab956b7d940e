package lantenor;

/**
 * A 2-D dataset of the document: a grid of values z over x (the first row) and y (the first
 * column). Row 0 and column 0 of the grid hold the coordinates; the corner is unused.
 */
public class XYZDataset implements DSEntry {
	private String name;
	private double[][] grid;
	private boolean plotPoints = true;
	private boolean plotLines = false;

	/** grid[0][c] is x of column c, grid[r][0] is y of row r, grid[r][c] is z */
	public XYZDataset(String name, double[][] grid) {
		this.name = name;
		this.grid = grid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** the columns of the grid, the y column included */
	public int getN() {
		return grid[0].length;
	}

	/** the rows of the grid, the x row included */
	public int getM() {
		return grid.length;
	}

	public double getZ(int r, int c) {
		return grid[r][c];
	}

	/** x of data column i */
	public double getX(int i) {
		return grid[0][i + 1];
	}

	/** y of data row j */
	public double getY(int j) {
		return grid[j + 1][0];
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
