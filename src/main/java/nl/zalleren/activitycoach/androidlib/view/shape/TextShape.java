package nl.zalleren.activitycoach.androidlib.view.shape;

import android.graphics.Canvas;
import android.graphics.PointF;

/**
 * A shape representing a text string.
 */
public class TextShape extends Shape {
	private PointF origin;
	private String text;
	private float rotate = 0f;

	/**
	 * The origin at which to draw the text.
	 * 
	 * @return the origin
	 */
	public PointF getOrigin() {
		return origin;
	}

	/**
	 * Sets the origin at which to draw the text.
	 * 
	 * @param origin the origin
	 */
	public void setOrigin(PointF origin) {
		this.origin = origin;
	}

	/**
	 * Gets the text to draw.
	 * 
	 * @return the text
	 */
	public String getText() {
		return text;
	}

	/**
	 * Sets the text to draw.
	 * 
	 * @param text the text
	 */
	public void setText(String text) {
		this.text = text;
	}

	/**
	 * The angle, in degrees, to rotate the text.
	 * 
	 * @return the angle to rotate the text
	 */
	public float getRotate() {
		return rotate;
	}

	/**
	 * Sets the angle, in degrees, to rotate the text.
	 * 
	 * @param rotate the angle to rotate the text
	 */
	public void setRotate(float rotate) {
		this.rotate = rotate;
	}

	@Override
	public void draw(Canvas canvas) {
		// A zero angle draws directly. Otherwise the canvas is moved to the origin and rotated
		// there, so the text turns about its origin. save/restore keeps that transform from
		// affecting anything drawn afterwards.
		if (rotate == 0f) {
			canvas.drawText(text, origin.x, origin.y, getPaint());
		} else {
			canvas.save();
			canvas.translate(origin.x, origin.y);
			canvas.rotate(rotate);
			canvas.drawText(text, 0f, 0f, getPaint());
			canvas.restore();
		}
	}
}
