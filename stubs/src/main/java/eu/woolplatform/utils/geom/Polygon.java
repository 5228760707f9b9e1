/* Replacement for the outside library eu.woolplatform.utils (not served by any registry):
 * polygon in a 2D plane. */
package eu.woolplatform.utils.geom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Polygon {
	private List<Point> points;

	public Polygon(Point... points) {
		this.points = new ArrayList<>(Arrays.asList(points));
	}

	public List<Point> getPoints() {
		return points;
	}

	/**
	 * Rotates the polygon about (0, 0) in the same direction as android.graphics.Canvas.rotate()
	 * (clockwise on a screen where y points down).
	 */
	public void rotate(double degrees) {
		double rad = Math.toRadians(degrees);
		double cos = Math.cos(rad);
		double sin = Math.sin(rad);
		for (int i = 0; i < points.size(); i++) {
			Point p = points.get(i);
			points.set(i, new Point(p.getX() * cos - p.getY() * sin,
					p.getX() * sin + p.getY() * cos));
		}
	}

	public void offset(double dx, double dy) {
		for (int i = 0; i < points.size(); i++) {
			Point p = points.get(i);
			points.set(i, new Point(p.getX() + dx, p.getY() + dy));
		}
	}

	/**
	 * Returns the smallest rectangle that contains all points.
	 */
	public Rect getBounds() {
		if (points.isEmpty())
			return new Rect(0, 0, 0, 0);
		double left = Double.POSITIVE_INFINITY;
		double top = Double.POSITIVE_INFINITY;
		double right = Double.NEGATIVE_INFINITY;
		double bottom = Double.NEGATIVE_INFINITY;
		for (Point p : points) {
			left = Math.min(left, p.getX());
			top = Math.min(top, p.getY());
			right = Math.max(right, p.getX());
			bottom = Math.max(bottom, p.getY());
		}
		return new Rect(left, top, right, bottom);
	}
}
