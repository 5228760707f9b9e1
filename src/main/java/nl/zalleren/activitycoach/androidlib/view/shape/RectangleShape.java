package nl.zalleren.activitycoach.androidlib.view.shape;

import android.graphics.Canvas;
import android.graphics.RectF;

/**
 * A shape representing a rectangle.
 */
public class RectangleShape extends Shape {
	private RectF drawRect;

	/**
	 * The rectangle to draw.
	 * 
	 * @return the rectangle
	 */
	public RectF getDrawRect() {
		return drawRect;
	}

	/**
	 * Sets the rectangle to draw.
	 * 
	 * @param drawRect the bounding rectangle
	 */
	public void setDrawRect(RectF drawRect) {
		this.drawRect = drawRect;
	}

	@Override
	public void draw(Canvas canvas) {
		// The rectangle is held by reference, so changes made to it after setDrawRect show on the
		// next draw.
		canvas.drawRect(drawRect, getPaint());
	}
}
