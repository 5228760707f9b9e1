/*
 * Rounded rectangle with an elevation, drawn from its rectangle and corner radii, with a path kept
 * for shadows and clipping.
 */
package nl.zalleren.activitycoach.androidlib.view.elevation;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * ElevatedRoundRectShape shape.
 *
 */
public class ElevatedRoundRectShape implements ElevatedShape {
	private RectF rect;
	/**
	 * Corner radii on x and y, used only when drawing; the path carries its own rounding.
	 */
	private float rx;
	private float ry;
	private Path path;
	private Paint paint;
	private float elevation;

	/**
	 * Stores the rectangle, radii and path exactly as given, without checking them against one
	 * another.
	 */
	public ElevatedRoundRectShape(RectF rect, float rx, float ry, Path path, Paint paint,
			float elevation) {
		this.rect = rect;
		this.rx = rx;
		this.ry = ry;
		this.path = path;
		this.paint = paint;
		this.elevation = elevation;
	}

	public static ElevatedRoundRectShape createSolidColor(RectF rect, float rx, float ry,
			int color, float elevation) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(color);
		paint.setStyle(Paint.Style.FILL);
		Path path = new Path();
		// The path gets the same radii, so shadows and clipping follow the rounded corners rather
		// than square ones.
		path.addRoundRect(rect, rx, ry, Path.Direction.CW);
		return new ElevatedRoundRectShape(rect, rx, ry, path, paint, elevation);
	}

	@Override
	public Path getPath() {
		return path;
	}

	@Override
	public float getElevation() {
		return elevation;
	}

	@Override
	public void drawShape(Canvas canvas) {
		canvas.drawRoundRect(rect, rx, ry, paint);
	}
}
