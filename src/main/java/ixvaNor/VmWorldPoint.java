package ixvaNor;

/**
 * A point in flowchart page (world) coordinates.
 */
public class VmWorldPoint {
	public double x;
	public double y;

	public VmWorldPoint(double x, double y) {
		this.x = x;
		this.y = y;
	}
}
