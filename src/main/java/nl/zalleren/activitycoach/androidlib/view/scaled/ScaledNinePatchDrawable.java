/*
 * Draws a box made of nine separately loaded drawables: four fixed-size corners, four edges that
 * stretch along one axis, and a center that stretches both ways. The constructor loads all nine
 * pieces from resources named after a base name plus a suffix. It also converts the four border
 * widths to whole pixels once. Each draw call then splits the given bounds into a three-by-three
 * grid using those widths and paints every piece into its cell, clipped to the bounds.
 */
package nl.zalleren.activitycoach.androidlib.view.scaled;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import eu.woolplatform.utils.exception.ParseException;

import nl.zalleren.activitycoach.androidlib.ResourceReader;

public class ScaledNinePatchDrawable {
	private Context context;
	/**
	 * Border thicknesses in whole pixels, fixed at construction; draw uses them as insets from
	 * each side of the bounds.
	 */
	private int left, top, right, bottom;
	private Drawable imgTopLeft;
	private Drawable imgTop;
	private Drawable imgTopRight;
	private Drawable imgRight;
	private Drawable imgBottomRight;
	private Drawable imgBottom;
	private Drawable imgBottomLeft;
	private Drawable imgLeft;
	private Drawable imgCenter;

	public ScaledNinePatchDrawable(Context context, String baseName,
			float left, float top, float right, float bottom) {
		this.context = context;

		// All nine pieces are loaded eagerly, so a missing resource makes the constructor throw
		// instead of failing later in draw.
		imgTopLeft = readDrawable(baseName + "_tl");
		imgTop = readDrawable(baseName + "_t");
		imgTopRight = readDrawable(baseName + "_tr");
		imgRight = readDrawable(baseName + "_r");
		imgBottomRight = readDrawable(baseName + "_br");
		imgBottom = readDrawable(baseName + "_b");
		imgBottomLeft = readDrawable(baseName + "_bl");
		imgLeft = readDrawable(baseName + "_l");
		imgCenter = readDrawable(baseName + "_c");

		ScaledViewUtils scaledViewUtils = new ScaledViewUtils(context);
		// Each scaled size is converted and then rounded, so the grid lines fall on whole pixels.
		this.left = Math.round(scaledViewUtils.sizeScaledToPx(left));
		this.top = Math.round(scaledViewUtils.sizeScaledToPx(top));
		this.right = Math.round(scaledViewUtils.sizeScaledToPx(right));
		this.bottom = Math.round(scaledViewUtils.sizeScaledToPx(bottom));
	}

	/**
	 * Resolves the name to a drawable resource id, then loads it; a ParseException from the lookup
	 * becomes an unchecked exception naming the resource.
	 */
	private Drawable readDrawable(String drawable) {
		try {
			int drawableId = ResourceReader.readResourceId(context, "drawable",
					drawable);
			return ContextCompat.getDrawable(context, drawableId);
		} catch (ParseException e) {
			throw new RuntimeException("Failed to load drawable: " + drawable +
				": " + e.getMessage(), e);
		}
	}

	public void draw(Canvas canvas, Rect bounds) {
		// Example: bounds (0,0,100,40) with all borders 10 give an inner rectangle of x 10..90 and
		// y 10..30.
		int innerLeft = bounds.left + left, innerRight = bounds.right - right;
		int innerTop = bounds.top + top, innerBottom = bounds.bottom - bottom;
		// When the bounds are smaller than two opposite borders combined, nothing is drawn; equal
		// sizes still draw, with a zero-size middle row or column.
		if (innerLeft > innerRight || innerTop > innerBottom)
			return;

		// The early return comes before save, so save and restore always stay paired; the clip
		// keeps any piece from painting outside the bounds.
		canvas.save();
		canvas.clipRect(bounds);
		imgTopLeft.setBounds(
				bounds.left, bounds.top, innerLeft, innerTop);
		imgTopLeft.draw(canvas);
		// Edge pieces span only the inner range, so they stretch while the corners keep the border
		// size.
		imgTop.setBounds(innerLeft, bounds.top, innerRight, innerTop);
		imgTop.draw(canvas);
		imgTopRight.setBounds(
				innerRight, bounds.top, bounds.right, innerTop);
		imgTopRight.draw(canvas);

		imgRight.setBounds(innerRight, innerTop, bounds.right, innerBottom);
		imgRight.draw(canvas);
		imgBottomRight.setBounds(
				innerRight, innerBottom, bounds.right, bounds.bottom);
		imgBottomRight.draw(canvas);
		imgBottom.setBounds(innerLeft, innerBottom, innerRight,
				bounds.bottom);
		imgBottom.draw(canvas);

		imgBottomLeft.setBounds(
				bounds.left, innerBottom, innerLeft, bounds.bottom);
		imgBottomLeft.draw(canvas);
		imgLeft.setBounds(bounds.left, innerTop, innerLeft, innerBottom);
		imgLeft.draw(canvas);

		// The center is drawn last, over the inner rectangle only.
		imgCenter.setBounds(innerLeft, innerTop, innerRight, innerBottom);
		imgCenter.draw(canvas);
		canvas.restore();
	}
}
