/*
 * Holds two end points and draws the straight segment between them with the paint inherited from
 * Shape.
 */
package nl.zalleren.activitycoach.androidlib.view.shape;

import android.graphics.Canvas;
import android.graphics.PointF;

/**
 * A shape representing a straight line.
 */
public class LineShape extends Shape {
	private PointF start;
	private PointF end;

	public PointF getStart() {
		return start;
	}

	public void setStart(PointF start) {
		this.start = start;
	}

	public PointF getEnd() {
		return end;
	}

	public void setEnd(PointF end) {
		this.end = end;
	}

	@Override
	public void draw(Canvas canvas) {
		// Both points must be set before drawing, because their coordinates are read directly.
		canvas.drawLine(start.x, start.y, end.x, end.y, getPaint());
	}
}
