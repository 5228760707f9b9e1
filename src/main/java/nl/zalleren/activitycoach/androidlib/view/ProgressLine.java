/*
 * Draws a horizontal progress bar as two filled rectangles: the whole padded content area in the
 * space color, then a left-aligned part whose width is position times the content width in the
 * fill color. Both colors come from resources in init and can be overridden by XML attributes.
 * onDraw rebuilds the rectangles and paints only when padding, size or position differ from the
 * snapshot kept in DrawInputs. onMeasure takes its height from a fixed dp value unless the parent
 * sets the height.
 */
package nl.zalleren.activitycoach.androidlib.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import nl.zalleren.activitycoach.androidlib.R;

public class ProgressLine extends View {
	/**
	 * Preferred line height in dp, scaled by display density in onMeasure, e.g. 4 at density 2.0
	 * gives 8 px.
	 */
	private static final float DEFAULT_HEIGHT = 4f;

	private Rect spaceRect;
	private Rect fillRect;
	private Paint spacePaint;
	private Paint fillPaint;
	/**
	 * Snapshot of the inputs the current rectangles and paints were built from; null forces a
	 * rebuild on the next draw.
	 */
	private DrawInputs drawInputs = null;

	/**
	 * Position is the position in the progress line, with
	 * range 0 - 1 that indicates the horizontal position of the progress line
	 * in the available space (0 = start; 0.5 = middle; 1 = end)
	 * The default is 0.
	 */
	private float position = 0f;

	/**
	 * The color to be used for the filled part of the progress line. The
	 * default color is the fill color resource, which can be overridden by
	 * the fill color attribute of this view.
	 */
	private int fillColor;

	/**
	 * Color of the unfilled background part: the space color resource, overridden by the
	 * spaceColor attribute.
	 */
	private int spaceColor;

	public ProgressLine(Context context) {
		super(context);
		init(context, null);
	}

	public ProgressLine(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public ProgressLine(Context context, @Nullable AttributeSet attrs, int
			defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}

	/**
	 * Resource colors are read first and then passed as fallbacks to the attribute lookups, so a
	 * missing attribute keeps the resource color; the code-only constructor passes null attrs and
	 * stops after the resource colors.
	 */
	private void init(Context context, @Nullable AttributeSet attrs) {
		Resources resources = context.getResources();

		fillColor = resources.getColor(R.color.rrd_indicator_fill);
		spaceColor = resources.getColor(R.color.rrd_indicator_space);

		if (attrs == null) {
			return;
		}

		TypedArray styledAttributes =
				context.getTheme().obtainStyledAttributes(attrs, R.styleable
						.ProgressLine, 0, 0);
		fillColor = styledAttributes.getColor(R.styleable
				.ProgressLine_fillColor, fillColor);
		spaceColor = styledAttributes.getColor
				(R.styleable.ProgressLine_spaceColor, spaceColor
				);
		// The TypedArray must be recycled once the values are read.
		styledAttributes.recycle();

	}

	public float getPosition() {
		return position;
	}

	public void setPosition(float position) {
		// Stored as given without clamping; invalidate leads to onDraw, where the changed position
		// triggers a rebuild of fillRect.
		this.position = position;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		// With no width limit the view measures 0 wide; otherwise it takes the parent's size for
		// both EXACTLY and AT_MOST.
		if (widthMode == MeasureSpec.UNSPECIFIED) {
			widthSize = 0;
		}

		int height =
				Math.round(DEFAULT_HEIGHT * getResources().getDisplayMetrics()
						.density);
		// Rounding can reach 0 on a very low density, e.g. 4 × 0.1 = 0.4, so the line keeps at
		// least 1 px.
		if (height == 0) {
			height = 1;
		}

		int measuredHeight;
		// The dp height is used when the parent sets no limit or a larger AT_MOST limit, e.g.
		// AT_MOST 100 with height 8 gives 8, while AT_MOST 5 or EXACTLY 20 gives 5 or 20.
		if (heightMode == MeasureSpec.UNSPECIFIED || (heightMode ==
				MeasureSpec.AT_MOST && height < heightSize)) {
			measuredHeight = height;
		} else {
			measuredHeight = heightSize;
		}

		setMeasuredDimension(widthSize, measuredHeight);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (drawPropsNeedsUpdate()) {
			updateDrawProps();
		}

		// The space is drawn first so the fill paints over its left part.
		canvas.drawRect(spaceRect, spacePaint);
		canvas.drawRect(fillRect, fillPaint);

	}

	private void updateDrawProps() {
		createDrawInputs();

		// Fill
		fillPaint = new Paint();
		fillPaint.setColor(fillColor);
		fillPaint.setStyle(Paint.Style.FILL);
		spaceRect = drawInputs.contentRect;
		// Example: left padding 10, content width 200, position 0.25 gives round(10 + 50) = 60, so
		// the fill spans x 10 to 60.
		int endFillRect = Math.round(spaceRect.left + position * spaceRect
				.width());
		fillRect = new Rect(spaceRect.left, spaceRect.top, endFillRect,
				spaceRect.bottom);

		// Space
		spacePaint = new Paint();
		spacePaint.setColor(spaceColor);
		spacePaint.setStyle(Paint.Style.FILL);
	}

	private void createDrawInputs() {
		drawInputs = new DrawInputs();
		drawInputs.contentRect = new Rect(getPaddingLeft(), getPaddingTop(),
				getWidth() - getPaddingRight(), getHeight() -
				getPaddingBottom());
		drawInputs.position = position;
	}

	/**
	 * Any difference between the snapshot and the current padding, size or position triggers a
	 * rebuild; Float.compare makes the position check exact.
	 */
	private boolean drawPropsNeedsUpdate() {
		if (drawInputs == null) return true;
		if (drawInputs.contentRect.left != getPaddingLeft()) return true;
		if (drawInputs.contentRect.top != getPaddingTop()) return true;
		if (drawInputs.contentRect.right != getWidth() - getPaddingRight())
			return true;
		if (drawInputs.contentRect.bottom != getHeight() - getPaddingBottom())
			return true;
		if (Float.compare(drawInputs.position, position) != 0) return true;
		return false;
	}

	/**
	 * Contains all input values used to draw the display.
	 */
	private class DrawInputs {
		public Rect contentRect;
		public float position;
	}
}
