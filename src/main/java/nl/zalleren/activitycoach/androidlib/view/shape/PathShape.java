/*
 * Wraps an Android Path, kept by reference, and draws it with the paint inherited from Shape.
 */
package nl.zalleren.activitycoach.androidlib.view.shape;

import android.graphics.Canvas;
import android.graphics.Path;

/**
 * A shape representing a path.
 */
public class PathShape extends Shape {
	private Path path;

	public Path getPath() {
		return path;
	}

	public void setPath(Path path) {
		this.path = path;
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.drawPath(path, getPaint());
	}
}
