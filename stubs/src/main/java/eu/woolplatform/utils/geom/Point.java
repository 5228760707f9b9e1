/* Replacement for the outside library eu.woolplatform.utils (not served by any registry):
 * point in a 2D plane. */
package eu.woolplatform.utils.geom;

public class Point {
	private double x;
	private double y;

	public Point(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	@Override
	public String toString() {
		return "(" + x + ", " + y + ")";
	}
}
