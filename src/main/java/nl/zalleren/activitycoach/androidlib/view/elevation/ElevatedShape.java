package nl.zalleren.activitycoach.androidlib.view.elevation;

import android.graphics.Canvas;
import android.graphics.Path;

/**
 * Elevated shape.
 *
 */
public interface ElevatedShape {
	/**
	 * Returns the path of the shape (without painting style).
	 *
	 * @return the path of the shape
	 */
	Path getPath();

	/**
	 * Returns the elevation of the shape.
	 *
	 * @return the elevation of the shape
	 */
	float getElevation();

	/**
	 * Draws the shape on the canvas.
	 *
	 * @param canvas the canvas
	 */
	void drawShape(Canvas canvas);
}
