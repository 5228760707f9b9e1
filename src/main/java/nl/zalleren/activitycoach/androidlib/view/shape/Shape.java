package nl.zalleren.activitycoach.androidlib.view.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * A shape that can be drawn on a canvas with a paint. The outline is the area the shape covers,
 * used to measure the chart layout.
 */
public abstract class Shape {
	private Paint paint;
	private RectF outline;

	public Paint getPaint() {
		return paint;
	}

	public void setPaint(Paint paint) {
		this.paint = paint;
	}

	public RectF getOutline() {
		return outline;
	}

	public void setOutline(RectF outline) {
		this.outline = outline;
	}

	/**
	 * Draws the shape with the paint of this shape.
	 *
	 * @param canvas the canvas
	 */
	public abstract void draw(Canvas canvas);
}
