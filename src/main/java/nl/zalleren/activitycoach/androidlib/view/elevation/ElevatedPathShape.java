/*
 * Shape with an elevation that fills one path when drawn but reports a separate outline path for
 * shadows and clipping.
 */
package nl.zalleren.activitycoach.androidlib.view.elevation;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * Elevated path shape.
 *
 */
public class ElevatedPathShape implements ElevatedShape {
	/**
	 * Path is what gets painted, while outlinePath is what getPath returns to the painter for
	 * shadows and clipping.
	 */
	private Path path;
	private Path outlinePath;
	private Paint paint;
	private float elevation;

	public ElevatedPathShape(Path path, Path outlinePath, Paint paint, float elevation) {
		this.path = path;
		this.outlinePath = outlinePath;
		this.paint = paint;
		this.elevation = elevation;
	}

	public static ElevatedPathShape createSolidColor(Path path, int color,
			float elevation) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(color);
		paint.setStyle(Paint.Style.FILL);
		// The same path serves as both the fill and the outline.
		return new ElevatedPathShape(path, path, paint, elevation);
	}

	@Override
	public Path getPath() {
		return outlinePath;
	}

	@Override
	public float getElevation() {
		return elevation;
	}

	@Override
	public void drawShape(Canvas canvas) {
		canvas.drawPath(path, paint);
	}
}
