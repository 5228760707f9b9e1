/*
 * Paints shapes stacked at different elevations, with blurred shadows cast on the base surface and
 * on lower shapes. Shapes stay sorted by ascending elevation as they are added. paint first casts
 * every shape's shadow on the canvas. It then walks the sorted list one elevation level at a time
 * and draws that level's shapes. If a higher level follows, it clips to the combined outline of
 * those shapes and casts the shadows of all higher shapes onto it.
 */
package nl.zalleren.activitycoach.androidlib.view.elevation;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.DisplayMetrics;

import eu.woolplatform.utils.CurrentIterator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Elevated shape painter.
 *
 */
public class ElevatedShapePainter {
	/**
	 * Offset of the key light shadow in density-independent units; a positive y moves it down the
	 * canvas.
	 */
	private static final float KEY_LIGHT_OFFSET_X = 0.5f;
	private static final float KEY_LIGHT_OFFSET_Y = 1.0f;
	private Context context;
	private List<ElevatedShape> shapes = new ArrayList<ElevatedShape>();

	public ElevatedShapePainter(Context context) {
		this.context = context;
	}

	public void addShape(ElevatedShape shape) {
		shapes.add(shape);
		// Sorting after each add keeps the list in ascending elevation, which getNextLevel relies
		// on. The sort is stable, so equal elevations keep their insertion order.
		Collections.sort(shapes, new ElevationComparator());
	}

	public void paint(Canvas canvas) {
		// The base surface is at elevation 0, so every shape above 0 casts its shadow here before
		// any shape is drawn.
		paintShadowsOnSurface(canvas, null, 0f);

		CurrentIterator<ElevatedShape> it = new CurrentIterator<ElevatedShape>(shapes.iterator());
		// Puts the iterator on the first shape before the levels are read.
		it.moveNext();
		List<ElevatedShape> list = getNextLevel(it);
		while (!list.isEmpty()) {
			Path path = new Path();
			float elevation = list.get(0).getElevation();
			for (ElevatedShape shape : list) {
				shape.drawShape(canvas);
				path.addPath(shape.getPath());
			}
			list = getNextLevel(it);
			// Shadows fall on a level only when a higher level exists. E.g. with elevations 2, 2
			// and 6, both shapes at 2 are drawn first. Then the shadow of the shape at 6, with
			// height 4, is painted inside their outline. Finally the shape at 6 is drawn.
			if (!list.isEmpty()) {
				paintShadowsOnSurface(canvas, path, elevation);
			}
		}
	}

	private List<ElevatedShape> getNextLevel(CurrentIterator<ElevatedShape> it) {
		List<ElevatedShape> list = new ArrayList<ElevatedShape>();
		Float currentElevation = null;
		// Collects consecutive shapes that share the first shape's elevation and stops at the
		// first that differs, leaving it current for the next call. The list comes back empty once
		// the iterator is exhausted.
		while (it.getCurrent() != null) {
			if (currentElevation == null) {
				currentElevation = it.getCurrent().getElevation();
			} else if (it.getCurrent().getElevation() != currentElevation) {
				return list;
			}
			list.add(it.getCurrent());
			it.moveNext();
		}
		return list;
	}

	private void paintShadowsOnSurface(Canvas canvas, Path surface, float surfaceElevation) {
		if (surface != null) {
			canvas.save();
			canvas.clipPath(surface);
		}
		for (ElevatedShape shape : shapes) {
			// Only shapes strictly above the surface cast onto it, so the height passed on is
			// always positive, which the blur radius needs.
			if (shape.getElevation() <= surfaceElevation)
				continue;
			paintShapeShadow(canvas, shape.getPath(), shape.getElevation() - surfaceElevation);
		}
		if (surface != null) {
			canvas.restore();
		}
	}

	private void paintShapeShadow(Canvas canvas, Path path, float elevation) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(0x60000000);
		paint.setStyle(Paint.Style.FILL);

		// Contact shadow: an outer blur with radius half the height, e.g. 4 for a height of 8. The
		// unblurred fill that follows darkens the area the shape itself covers when it is drawn
		// later.
		paint.setMaskFilter(new BlurMaskFilter(elevation / 2f, BlurMaskFilter.Blur.OUTER));
		canvas.drawPath(path, paint);
		paint.setMaskFilter(null);
		canvas.drawPath(path, paint);

		paint.setColor(0x40000000);
		paint.setStyle(Paint.Style.FILL);
		paint.setMaskFilter(new BlurMaskFilter(elevation, BlurMaskFilter.Blur.OUTER));
		// Key light shadow: a wider blur shifted right and down by density-scaled offsets; the
		// restore keeps the shift from affecting later drawing.
		canvas.save();
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		canvas.translate(KEY_LIGHT_OFFSET_X * metrics.density,
				KEY_LIGHT_OFFSET_Y * metrics.density);
		canvas.drawPath(path, paint);
		paint.setMaskFilter(null);
		canvas.drawPath(path, paint);
		canvas.restore();
	}

	private class ElevationComparator implements Comparator<ElevatedShape> {
		@Override
		public int compare(ElevatedShape lhs, ElevatedShape rhs) {
			// Orders by ascending elevation, so lower shapes come first.
			return Float.compare(lhs.getElevation(), rhs.getElevation());
		}
	}
}
