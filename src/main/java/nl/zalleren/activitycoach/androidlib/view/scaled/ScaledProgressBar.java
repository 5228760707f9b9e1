/*
 * Draws a horizontal pill-shaped progress bar inside the view's padding: a thin grey outline and a
 * fill in the project highlight color. The fill covers the fraction current/total of the width.
 * The setters only store the values, and the fill is computed from them at the next onDraw. Sizes
 * are given in scaled units and converted to pixels once in init.
 */
package nl.zalleren.activitycoach.androidlib.view.scaled;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import nl.zalleren.activitycoach.androidlib.view.ProjectViewUtils;

/**
 * Creates a progress bar (just a rounded rectangle that is filled up to a
 * certain width) that is scaled to the device's DPI.
 */
public class ScaledProgressBar extends View {
	/**
	 * Stroke width and bar height in scaled units, converted to pixels in init.
	 */
	private static final float STROKE_WIDTH = 0.5f;
	private static final int STROKE_COLOR = 0xffd7d7d7;
	private static final int HEIGHT = 12;

	/**
	 * Raw counts; their ratio is clamped to 0..1 only when drawing, so any values are accepted.
	 */
	private int current = 0, total = 0;
	private float strokeWidth;
	private int height;
	private Paint strokePaint, fillPaint;

	public ScaledProgressBar(Context context) {
		super(context);
		init(context);
	}

	public ScaledProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ScaledProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		ScaledViewUtils scaleUtils = new ScaledViewUtils(context);
		strokeWidth = scaleUtils.sizeScaledToPx(STROKE_WIDTH);
		height = Math.round(scaleUtils.sizeScaledToPx(HEIGHT));

		strokePaint = new Paint();
		strokePaint.setAntiAlias(true);
		strokePaint.setColor(STROKE_COLOR);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(strokeWidth);

		fillPaint = new Paint();
		fillPaint.setAntiAlias(true);
		fillPaint.setStyle(Paint.Style.FILL);
	}

	public int getCurrent() {
		return current;
	}

	public void setCurrent(int current) {
		this.current = current;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		// The bar has no natural width: with no width constraint it measures 0, and otherwise it
		// takes the offered width.
		if (widthMode == MeasureSpec.UNSPECIFIED)
			width = 0;

		int height = MeasureSpec.getSize(heightMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		// The natural height is used when unconstrained or when an AT_MOST limit is larger, for
		// example a limit of 40 px with a 30 px bar gives 30; an EXACTLY height is kept as given.
		if (heightMode == MeasureSpec.UNSPECIFIED ||
				heightMode == MeasureSpec.AT_MOST && this.height < height)
			height = this.height;

		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int x1 = getPaddingLeft();
		int x2 = getWidth() - getPaddingRight();
		int y1 = getPaddingTop();
		int y2 = getHeight() - getPaddingBottom();
		// A radius of half the inner height makes both ends fully round.
		float radius = (y2 - y1) / 2f;
		// A stroke is centered on its path, so the outline rectangle and its radius are pulled in
		// by half the stroke width to keep the line inside the padded area.
		float strokeRadius = radius - strokeWidth / 2f;
		canvas.drawRoundRect(x1 + strokeWidth / 2f, y1 + strokeWidth / 2f,
				x2 - strokeWidth / 2f, y2 - strokeWidth / 2f, strokeRadius,
				strokeRadius, strokePaint);

		// A zero total draws a full bar. Example: 3 of 4 gives 0.75; negative or overfull ratios
		// are clamped to 0 or 1.
		float width = total != 0 ? ((float)current / total) : 1f;
		width = Math.max(0f, Math.min(1f, width));
		Context context = getContext();
		// The fill color is looked up on every draw.
		fillPaint.setColor(ProjectViewUtils.getProjectColor(context,
				"highlight_blue"));
		canvas.save();
		// The fill is drawn as a full rounded rectangle and clipped at its right edge, so its left
		// end stays rounded; with x1=0, x2=200 and 0.75 the clip ends at 150.
		canvas.clipRect(0, 0, x1 + width * (x2 - x1), getHeight());
		canvas.drawRoundRect(x1, y1, x2, y2, radius, radius, fillPaint);
		canvas.restore();
	}
}
