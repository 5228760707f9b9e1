package nl.zalleren.activitycoach.androidlib.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import nl.zalleren.activitycoach.androidlib.R;

/**
 * A list item view with a border. The first item of the list has rounded
 * corners at the top, the last item has rounded corners at the bottom, and an
 * item that is both first and last is rounded on all corners. Other items have
 * a straight border.
 */
public class RoundedListItemView extends FrameLayout {
	/**
	 * Each setter reselects the background drawable and the padding.
	 */
	private boolean highlight = false;
	private boolean first = false;
	private boolean last = false;

	/**
	 * One density-independent pixel, rounded and at least 1. Density 2.625 gives 3, and 0.4 rounds
	 * to 0 and is raised to 1.
	 */
	private int strokeWidth;
	private float radius;
	/**
	 * Half the stroke width. Path coordinates are inset by this amount so that a stroke centered
	 * on the path stays inside the view.
	 */
	private float strokeCenter;
	private Paint strokePaint;

	private DrawInputs drawInputs = null;
	private final RectF strokeRect = new RectF();
	private final RectF arcOval = new RectF();
	private final Path strokePath = new Path();
	/**
	 * Read only by updateBackground(), which runs from init() and from the position and highlight
	 * setters.
	 */
	private boolean animateBackgroundOnClick = true;

	public RoundedListItemView(@NonNull Context context) {
		super(context);
		init();
	}

	public RoundedListItemView(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RoundedListItemView(@NonNull Context context, @Nullable AttributeSet attrs,
							   int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		Resources res = getResources();
		strokeWidth = Math.round(res.getDisplayMetrics().density);
		if (strokeWidth == 0) strokeWidth = 1;
		strokeCenter = strokeWidth / 2f;
		strokePaint = new Paint();
		strokePaint.setAntiAlias(true);
		strokePaint.setColor(res.getColor(R.color.divider));
		strokePaint.setStyle(Paint.Style.STROKE);
		// Square caps extend open path ends by half the stroke width. This lets the open top ends
		// of non-first items reach the view's top edge.
		strokePaint.setStrokeCap(Paint.Cap.SQUARE);
		strokePaint.setStrokeWidth(strokeWidth);
		radius = res.getDimension(R.dimen.rrd_button_corner_radius);
		updateBackground();
		setClickable(true);
		// A FrameLayout skips onDraw() by default, and the border is drawn there.
		setWillNotDraw(false); // to let onDraw() get called
	}

	public boolean isHighlight() {
		return highlight;
	}

	public void setHighlight(boolean highlight) {
		this.highlight = highlight;
		updateBackground();
	}

	public boolean isFirst() {
		return first;
	}

	public void setFirst(boolean first) {
		this.first = first;
		updateBackground();
	}

	public boolean isLast() {
		return last;
	}

	public void setLast(boolean last) {
		this.last = last;
		updateBackground();
	}

	public int getStrokeColor() {
		return strokePaint.getColor();
	}

	public void setStrokeColor(@ColorInt int color) {
		strokePaint.setColor(color);
	}

	/**
	 * Returns whether to animate the view background on click.
	 * <p>
	 * If true, the background is a drawable that depends on the position of
	 * the item in the list and on the value set by {@link
	 * #setHighlight(boolean)}.
	 * <p>
	 * If false, the background has color {@link R.color#transparent} and the
	 * value set by {@link #setHighlight(boolean)} has no effect.
	 *
	 * @return whether to animate the view background on click
	 */
	public boolean isAnimateBackgroundOnClick() {
		return animateBackgroundOnClick;
	}

	/**
	 * Sets whether to animate the view background on click. See {@link
	 * #isAnimateBackgroundOnClick()} for more details.
	 *
	 * @param animate whether to animate the view background on click
	 */
	public void setAnimateBackgroundOnClick(boolean animate) {
		this.animateBackgroundOnClick = animate;
	}

	private void updateBackground() {
		Resources res = getResources();
		// Only the first item reserves space for a top border. The paths for later items draw no
		// top edge, so the previous item's bottom line serves as the divider between items.
		if (first) {
			setPadding(strokeWidth, strokeWidth, strokeWidth, strokeWidth);
		} else {
			setPadding(strokeWidth, 0, strokeWidth, strokeWidth);
		}

		// The padding set above still applies when no animated background is used.
		if (!animateBackgroundOnClick) {
			setBackgroundColor(res.getColor(R.color.transparent));
			return;
		}

		int drawableId;
		if (highlight) {
			if (first && last) {
				drawableId = R.drawable.rounded_list_item_highlight_single;
			} else if (first) {
				drawableId = R.drawable.rounded_list_item_highlight_top;
			} else if (last) {
				drawableId = R.drawable.rounded_list_item_highlight_bottom;
			} else {
				drawableId = R.drawable.rounded_list_item_highlight_middle;
			}
		} else {
			if (first && last) {
				drawableId = R.drawable.rrd_light_button;
			} else if (first) {
				drawableId = R.drawable.rounded_list_item_top;
			} else if (last) {
				drawableId = R.drawable.rounded_list_item_bottom;
			} else {
				drawableId = R.drawable.white_rect_ripple;
			}
		}
		setBackground(res.getDrawable(drawableId));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// View.draw() calls onDraw() after the background and before the children, so the border
		// covers the background but lies under the children.
		super.onDraw(canvas);

		if (drawPropsNeedsUpdate()) {
			updateDrawProps();
		}

		canvas.drawPath(strokePath, strokePaint);
	}

	private void updateDrawProps() {
		createDrawInputs();
		strokePath.reset();
		if (first && last) {
			strokeRect.set(strokeCenter, strokeCenter,
					getWidth() - strokeCenter, getHeight() - strokeCenter);
			// Reducing the radius by half the stroke puts the outer edge of the stroke at the full
			// radius. For example, radius 8 and stroke 3 give a path radius of 6.5.
			strokePath.addRoundRect(strokeRect, radius - strokeCenter, radius - strokeCenter,
					Path.Direction.CW);
		} else if (first) {
			// Open path that runs up the left side, around the top-left arc, along the top, around
			// the top-right arc, down the right side and back along the bottom. arcTo() joins each
			// line to the start of the next arc.
			strokePath.moveTo(strokeCenter, getHeight() - strokeCenter);
			strokePath.lineTo(strokeCenter, radius);
			arcOval.set(strokeCenter, strokeCenter, radius * 2f - strokeCenter,
					radius * 2f - strokeCenter);
			strokePath.arcTo(arcOval, 180f, 90f);
			strokePath.lineTo(getWidth() - radius, strokeCenter);
			arcOval.set(getWidth() - radius*2f + strokeCenter, strokeCenter,
					getWidth() - strokeCenter, radius*2f - strokeCenter);
			strokePath.arcTo(arcOval, 270f, 90f);
			strokePath.lineTo(getWidth() - strokeCenter, getHeight() - strokeCenter);
			strokePath.lineTo(strokeCenter, getHeight() - strokeCenter);
		} else if (last) {
			// Runs down the right side, around both bottom arcs and up the left side. It has no
			// top edge, because the previous item supplies that line.
			strokePath.moveTo(getWidth()-strokeCenter, strokeCenter);
			strokePath.lineTo(getWidth()-strokeCenter, getHeight() - radius);
			arcOval.set(getWidth() - radius*2f + strokeCenter, getHeight() - radius*2f + strokeCenter,
					getWidth() - strokeCenter, getHeight() - strokeCenter);
			strokePath.arcTo(arcOval, 0f, 90f);
			strokePath.lineTo(radius, getHeight() - strokeCenter);
			arcOval.set(strokeCenter, getHeight() - radius*2f + strokeCenter, radius*2f - strokeCenter,
					getHeight() - strokeCenter);
			strokePath.arcTo(arcOval, 90f, 90f);
			strokePath.lineTo(strokeCenter, strokeCenter);
		} else {
			// Middle items draw the right, bottom and left sides only.
			strokePath.moveTo(getWidth()-strokeCenter, strokeCenter);
			strokePath.lineTo(getWidth()-strokeCenter, getHeight() - strokeCenter);
			strokePath.lineTo(strokeCenter, getHeight() - strokeCenter);
			strokePath.lineTo(strokeCenter, strokeCenter);
		}
	}

	/**
	 * Create an object that describes the inputs for re-drawing this view.
	 */
	private void createDrawInputs() {
		// Reuses one instance. The fields are overwritten on every update.
		if (drawInputs == null) {
			drawInputs = new DrawInputs();
		}
		drawInputs.width = getWidth();
		drawInputs.height = getHeight();
		drawInputs.first = first;
		drawInputs.last = last;
	}

	/**
	 * Checks whether the view state has changed so that the draw properties need to be updated.
	 *
	 * @return whether the draw properties need to be updated
	 */
	private boolean drawPropsNeedsUpdate() {
		if (drawInputs == null) {
			return true;
		} else if (drawInputs.width != getWidth()) {
			return true;
		} else if (drawInputs.height != getHeight()) {
			return true;
		} else if (drawInputs.first != first) {
			return true;
		} else if (drawInputs.last != last) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Describes the properties that are used in updateDrawProps() of this view.
	 */
	private class DrawInputs {
		public int width;
		public int height;
		public boolean first;
		public boolean last;
	}
}
