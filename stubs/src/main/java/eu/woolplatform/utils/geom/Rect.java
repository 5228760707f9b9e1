/* Replacement for the outside library eu.woolplatform.utils (not served by any registry):
 * rectangle in a 2D plane. */
package eu.woolplatform.utils.geom;

public class Rect {
	private double left;
	private double top;
	private double right;
	private double bottom;

	public Rect(double left, double top, double right, double bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	public double getLeft() {
		return left;
	}

	public double getTop() {
		return top;
	}

	public double getRight() {
		return right;
	}

	public double getBottom() {
		return bottom;
	}

	public double getWidth() {
		return right - left;
	}

	public double getHeight() {
		return bottom - top;
	}

	@Override
	public String toString() {
		return "[" + left + ", " + top + " - " + right + ", " + bottom + "]";
	}
}
