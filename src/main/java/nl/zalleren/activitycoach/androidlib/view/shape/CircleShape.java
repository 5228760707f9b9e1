/*
 * Holds a circle's center and radius and draws it onto a canvas with the paint inherited from
 * Shape.
 */
package nl.zalleren.activitycoach.androidlib.view.shape;

import android.graphics.Canvas;
import android.graphics.PointF;

/**
 * A shape representing a circle.
 */
public class CircleShape extends Shape {
	private PointF center;
	private float radius;

	public PointF getCenter() {
		return center;
	}

	public void setCenter(PointF center) {
		this.center = center;
	}

	public float getRadius() {
		return radius;
	}

	public void setRadius(float radius) {
		this.radius = radius;
	}

	@Override
	public void draw(Canvas canvas) {
		// The center must be set before drawing, because its x and y are read directly here.
		canvas.drawCircle(center.x, center.y, radius, getPaint());
	}
}
