/*
 * Rectangle with an elevation; it draws the rectangle directly and exposes a path for shadow and
 * clip work.
 */
package nl.zalleren.activitycoach.androidlib.view.elevation;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * ElevatedRectShape shape.
 *
 */
public class ElevatedRectShape implements ElevatedShape {
	private RectF rect;
	/**
	 * Returned by getPath for shadows and clipping, while drawShape uses rect alone; the
	 * constructor stores both as given.
	 */
	private Path path;
	private Paint paint;
	private float elevation;

	public ElevatedRectShape(RectF rect, Path path, Paint paint, float elevation) {
		this.rect = rect;
		this.path = path;
		this.paint = paint;
		this.elevation = elevation;
	}

	public static ElevatedRectShape createSolidColor(RectF rect, int color,
			float elevation) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(color);
		paint.setStyle(Paint.Style.FILL);
		Path path = new Path();
		// The path is built from the same rectangle, so the shadow outline matches the filled
		// area.
		path.addRect(rect, Path.Direction.CW);
		return new ElevatedRectShape(rect, path, paint, elevation);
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
		canvas.drawRect(rect, paint);
	}
}
