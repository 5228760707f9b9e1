/*
 * Draws a horizontal pill-shaped bar split into equal-width segments, one per Item, and lets the
 * user pick one by touch. Touch events are mapped to segment indices; a segment is selected only
 * when the finger goes down and up on the same segment, and it is highlighted in grey while
 * pressed. On selection, the listener is told twice: first with confirmViaTouch false right away,
 * then with true once the selection outline has finished sliding from the old segment, or at once
 * when there is nothing to animate. onDraw reads selectedIndex, touchEventCurrentIndex and the
 * running animator, so any change to them is followed by invalidate().
 */
package nl.zalleren.activitycoach.androidlib.view.scaled;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.view.ProjectViewUtils;

/**
 * Represents a selection bar that can be scaled.
 */
public class ScaledSelectionBar extends View {
	/**
	 * Sizes below are in scaled units and are converted to pixels through ScaledViewUtils in init.
	 */
	private static final int BAR_HEIGHT = 28;
	private static final int TEXT_SIZE = 16;
	private static final int LABEL_BASE = 21;
	private static final float BAR_STROKE_WIDTH = 0.5f;
	private static final float SELECTION_STROKE_WIDTH = 1.5f;
	/**
	 * Full slide time in milliseconds, used when the outline moves from the first segment to the
	 * last; shorter moves get a proportional share.
	 */
	private static final int ANIMATION_DURATION = 300;

	/**
	 * Segments in display order; the list index is the segment position, and the same list object
	 * is returned by getItems and appended to by addItem.
	 */
	private List<Item> items = new ArrayList<>();
	/**
	 * Index of the selected segment, or -1 when nothing is selected.
	 */
	private int selectedIndex = -1;
	private OnSelectItemListener onSelectItemListener = null;

	private int barHeight;
	private float cornerRadius;
	private float barStrokeWidth;
	private float selectionStrokeWidth;
	private float labelBase;

	private Paint barFillPaint, barStrokePaint, itemTouchFillPaint, selectionFillPaint, selectionStrokePaint,
			defaultLabelPaint, selectedLabelPaint;

	/**
	 * Segment under the finger at ACTION_DOWN and at the latest move, both -1 while no touch is in
	 * progress; the current index drives the pressed highlight.
	 */
	private int touchEventDownIndex = -1, touchEventCurrentIndex = -1;

	private ValueAnimator animator = null;
	/**
	 * Segment the selection outline slides from while animator is running.
	 */
	private int animPrevSelectedIndex;

	/**
	 * Reused for every rounded rectangle drawn in onDraw.
	 */
	private final RectF drawRect = new RectF();

	public ScaledSelectionBar(Context context) {
		super(context);
		init(context);
	}

	public ScaledSelectionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ScaledSelectionBar(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context)
	{
		ScaledViewUtils scaleUtils = new ScaledViewUtils(context);
		Resources resources = getResources();

		int defaultTextColor = ProjectViewUtils.getProjectColor(context, "selectionbar_default_text");
		int selectedTextColor = ProjectViewUtils.getProjectColor(context, "selectionbar_selected_text");

		// setBarHeight runs before the paints are created, which works because it only sets
		// barHeight and cornerRadius.
		setBarHeight(Math.round(scaleUtils.sizeScaledToPx(BAR_HEIGHT)));
		barStrokeWidth = scaleUtils.sizeScaledToPx(BAR_STROKE_WIDTH);
		selectionStrokeWidth = scaleUtils.sizeScaledToPx(SELECTION_STROKE_WIDTH);
		labelBase = scaleUtils.sizeScaledToPx(LABEL_BASE);

		barFillPaint = new Paint();
		barFillPaint.setAntiAlias(true);
		barFillPaint.setColor(Color.WHITE);
		barFillPaint.setStyle(Paint.Style.FILL);

		barStrokePaint = new Paint();
		barStrokePaint.setAntiAlias(true);
		barStrokePaint.setColor(defaultTextColor);
		barStrokePaint.setStyle(Paint.Style.STROKE);
		barStrokePaint.setStrokeWidth(barStrokeWidth);

		itemTouchFillPaint = new Paint();
		itemTouchFillPaint.setAntiAlias(true);
		itemTouchFillPaint.setColor(resources.getColor(R.color.lightest_grey));
		itemTouchFillPaint.setStyle(Paint.Style.FILL);

		selectionFillPaint = new Paint();
		selectionFillPaint.setAntiAlias(true);
		selectionFillPaint.setColor(ProjectViewUtils.getProjectColor(context, "selectionbar_fill"));
		selectionFillPaint.setStyle(Paint.Style.FILL);

		selectionStrokePaint = new Paint();
		selectionStrokePaint.setAntiAlias(true);
		selectionStrokePaint.setColor(defaultTextColor);
		selectionStrokePaint.setStyle(Paint.Style.STROKE);
		selectionStrokePaint.setStrokeWidth(selectionStrokeWidth);

		defaultLabelPaint = new TextPaint();
		defaultLabelPaint.setAntiAlias(true);
		defaultLabelPaint.setColor(defaultTextColor);
		defaultLabelPaint.setStyle(Paint.Style.FILL);
		defaultLabelPaint.setTypeface(ResourcesCompat.getFont(context, R.font.oswald_semibold));
		defaultLabelPaint.setTextAlign(Paint.Align.CENTER);

		selectedLabelPaint = new TextPaint();
		selectedLabelPaint.setAntiAlias(true);
		selectedLabelPaint.setColor(selectedTextColor);
		selectedLabelPaint.setStyle(Paint.Style.FILL);
		selectedLabelPaint.setTypeface(ResourcesCompat.getFont(context, R.font.oswald_semibold));
		selectedLabelPaint.setTextAlign(Paint.Align.CENTER);

		setLabelTextSize(scaleUtils.sizeScaledToPx(TEXT_SIZE));
	}

	public List<Item> getItems() {
		return items;
	}

	public void setItems(List<Item> items) {
		this.items = items;
		invalidate();
	}

	public void addItem(String name, String label) {
		items.add(new Item(name, label));
		invalidate();
	}

	public String getSelectedItem() {
		return itemIndexToName(selectedIndex);
	}

	/**
	 * An unknown name gives -1, so nothing is shown as selected; with duplicate names the first
	 * match wins.
	 */
	public void setSelectedItem(String name) {
		selectedIndex = itemNameToIndex(name);
		invalidate();
	}

	public void setOnSelectItemListener(OnSelectItemListener onSelectItemListener) {
		this.onSelectItemListener = onSelectItemListener;
	}

	public int getBarHeight() {
		return barHeight;
	}

	public void setBarHeight(int barHeight) {
		this.barHeight = barHeight;
		// A radius of half the height makes both ends of the bar fully round.
		cornerRadius = barHeight / 2f;
	}

	public float getBarStrokeWidth() {
		return barStrokeWidth;
	}

	public void setBarStrokeWidth(float barStrokeWidth) {
		this.barStrokeWidth = barStrokeWidth;
		// The paint is updated too, because onDraw strokes with the paint and only uses this field
		// for insets.
		barStrokePaint.setStrokeWidth(barStrokeWidth);
	}

	public float getSelectionStrokeWidth() {
		return selectionStrokeWidth;
	}

	public void setSelectionStrokeWidth(float selectionStrokeWidth) {
		this.selectionStrokeWidth = selectionStrokeWidth;
		selectionStrokePaint.setStrokeWidth(selectionStrokeWidth);
	}

	public float getLabelTextSize() {
		return defaultLabelPaint.getTextSize();
	}

	public void setLabelTextSize(float textSize) {
		defaultLabelPaint.setTextSize(textSize);
		selectedLabelPaint.setTextSize(textSize);
	}

	public float getLabelBase() {
		return labelBase;
	}

	public void setLabelBase(float labelBase) {
		this.labelBase = labelBase;
	}

	private String itemIndexToName(int index)
	{
		// Out-of-range indices, including -1 for no selection, map to null.
		if (index < 0 || index >= items.size())
			return null;
		return items.get(index).name;
	}

	private int itemNameToIndex(String name)
	{
		for (int i=0; i<items.size(); i++)
		{
			if (items.get(i).name.equals(name))
				return i;
		}
		return -1;
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		// Cancelling still ends in onSelectAnimEnded, since animator refers to this animation
		// while cancel runs, so the listener gets its confirming call before the field is cleared.
		if (animator != null && visibility != VISIBLE) {
			animator.cancel();
			animator = null;
			invalidate();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (animator != null) {
			animator.cancel();
			animator = null;
			invalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With no items there are no segments to hit, and getItemIndexForTouchEvent would divide
		// by zero.
		if (items.isEmpty())
			return super.onTouchEvent(event);

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				onTouchEventDown(event);
				return true;
			case MotionEvent.ACTION_MOVE:
				onTouchEventMove(event);
				return true;
			case MotionEvent.ACTION_UP:
				onTouchEventUp(event);
				return true;
			case MotionEvent.ACTION_CANCEL:
				onTouchEventCancel();
				return true;
			default:
				return super.onTouchEvent(event);
		}
	}

	private void onTouchEventDown(MotionEvent event) {
		touchEventDownIndex = touchEventCurrentIndex = getItemIndexForTouchEvent(event);
		invalidate();
	}

	private void onTouchEventMove(MotionEvent event) {
		int index = getItemIndexForTouchEvent(event);
		if (touchEventCurrentIndex == index) {
			return;
		}

		touchEventCurrentIndex = index;
		invalidate();
	}

	private void onTouchEventUp(MotionEvent event) {
		int downIndex = touchEventDownIndex;
		int index = getItemIndexForTouchEvent(event);
		// The index is clamped, so get never goes out of range even for a release outside the
		// view.
		String itemName = items.get(index).name;
		boolean sameAsDown = (index == downIndex);
		touchEventDownIndex = touchEventCurrentIndex = -1;

		// Releasing on a different segment than the press clears the highlight without selecting
		// anything.
		if (!sameAsDown) {
			invalidate();
			return;
		}

		// Select item
		int prevSelectedIndex = selectedIndex;
		selectedIndex = index;
		performClick();
		if (onSelectItemListener != null)
			onSelectItemListener.onSelectItem(this, itemName, false);

		// Animate selection move to newly selected item
		if (prevSelectedIndex != -1 && prevSelectedIndex != index) {
			// Both indices are valid and differ, so there are at least two items and the divisor
			// is never zero; for example, with 5 items, a move from 0 to 2 gives 2/4 = 0.5, so the
			// slide lasts 150 ms.
			float moveFraction = Math.abs(index - prevSelectedIndex) / (float) (items.size() - 1);
			int duration = Math.round(ANIMATION_DURATION * moveFraction);
			animPrevSelectedIndex = prevSelectedIndex;

			// The field is cleared before cancel, so the old animation's end callback sees it has
			// been replaced and sends no confirmation.
			if (animator != null) {
				ValueAnimator oldAnimator = animator;
				animator = null;
				oldAnimator.cancel();
			}
			animator = ValueAnimator.ofFloat(0, 1);
			animator.setInterpolator(new AccelerateDecelerateInterpolator());
			animator.setDuration(duration);
			animator.addUpdateListener(animation -> invalidate());
			animator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					// ValueAnimator also reports the end after cancel(), so the confirming
					// callback still arrives when the animation is cut short, unless a newer
					// animation has replaced it.
					if (animation == animator)
						onSelectAnimEnded(itemName);
				}
			});
			animator.start();
			invalidate();
		} else {
			invalidate();
			if (onSelectItemListener != null)
				onSelectItemListener.onSelectItem(this, itemName, true);
		}
	}

	private void onSelectAnimEnded(String itemName) {
		if (onSelectItemListener != null) {
			onSelectItemListener.onSelectItem(this, itemName, true);
		}
		// Clearing the animator makes onDraw put the outline directly on selectedIndex.
		animator = null;
		invalidate();
	}

	private void onTouchEventCancel() {
		touchEventDownIndex = touchEventCurrentIndex = -1;
		invalidate();
	}

	private int getItemIndexForTouchEvent(MotionEvent event) {
		// Segments share the width equally; for example, with width 300 and 3 items, x = 250 gives
		// 2, x = -5 floors to -1 and is clamped to 0, and x = 320 gives 3 and is clamped to 2.
		float itemWidth = getWidth() / (float) items.size();
		int index = (int) Math.floor(event.getX() / itemWidth);
		return Math.max(0, Math.min(items.size() - 1, index));
	}

	@Override
	public boolean performClick() {
		return super.performClick();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int measuredWidth;
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		// With no width constraint, the bar asks for zero width; otherwise it takes the whole
		// width offered, even under AT_MOST.
		if (widthMode == MeasureSpec.UNSPECIFIED) {
			// No size given
			measuredWidth = 0;
		} else {
			// Fill parent
			measuredWidth = widthSize;
		}

		int measuredHeight;
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		// For example, with barHeight 84: AT_MOST 200 gives 84, AT_MOST 60 gives 60, and EXACTLY
		// 100 gives 100.
		if (heightMode == MeasureSpec.UNSPECIFIED ||
				(heightMode == MeasureSpec.AT_MOST && barHeight < heightSize)) {
			// Big enough for the bar
			measuredHeight = barHeight;
		} else {
			// Exact size, or at most but smaller than the bar
			measuredHeight = heightSize;
		}

		setMeasuredDimension(measuredWidth, measuredHeight);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		drawRect.set(0, 0, getWidth(), getHeight());
		// Inset half of the stroke width since the border is drawn half "inside" and half "outside" the rectangle
		drawRect.inset(barStrokeWidth / 2f, barStrokeWidth / 2f);
		// Make corner a little smaller so that (anti-aliased) borders connect nicely
		float adjCornerRadius = cornerRadius - barStrokeWidth / 2f;
		canvas.drawRoundRect(drawRect, adjCornerRadius, adjCornerRadius, barFillPaint);
		canvas.drawRoundRect(drawRect, adjCornerRadius, adjCornerRadius, barStrokePaint);

		// With no items this is infinite, but the loop below then draws nothing.
		float itemWidth = getWidth() / (float) items.size();

		for (int i=0; i<items.size(); i++) {
			Item item = items.get(i);
			float itemX = i * itemWidth;

			if (selectedIndex == i) {
				float outlineX;
				// Only the selected segment's pass draws the outline, so while sliding it is drawn
				// once, at the interpolated position.
				if (animator != null) {
					// Interpolate between prevSelected item and actual selected item
					float fraction = (float) animator.getAnimatedValue();
					float fromX = animPrevSelectedIndex * itemWidth;
					// For example, with itemWidth 100, a slide from 0 to 2 at fraction 0.5 gives
					// fromX 0, itemX 200 and outlineX 100.
					outlineX = fromX + fraction * (itemX - fromX);
				} else {
					outlineX = itemX;
				}
				drawRect.set(outlineX, 0, outlineX + itemWidth, getHeight());
				// Inset half of the stroke width since the border is drawn half "inside" and half "outside" the rectangle
				drawRect.inset(selectionStrokeWidth / 2f, selectionStrokeWidth / 2f);
				// Make corner a little smaller so that (anti-aliased) borders connect nicely
				adjCornerRadius = cornerRadius - selectionStrokeWidth / 2f;
				canvas.drawRoundRect(drawRect, adjCornerRadius, adjCornerRadius, selectionFillPaint);
				canvas.drawRoundRect(drawRect, adjCornerRadius, adjCornerRadius, selectionStrokePaint);
			} else if (touchEventCurrentIndex == i) {
				drawRect.set(itemX, 0, itemX + itemWidth, getHeight());
				// Inset by the full bar stroke so the grey fill stays inside the bar's border
				// line.
				drawRect.inset(barStrokeWidth, barStrokeWidth);
				// Make corner a little smaller so that (anti-aliased) borders connect nicely
				adjCornerRadius = cornerRadius - barStrokeWidth;
				canvas.drawRoundRect(drawRect, adjCornerRadius, adjCornerRadius, itemTouchFillPaint);
			}

			float labelX = itemX + itemWidth / 2f;
			Paint paint = selectedIndex == i ? selectedLabelPaint : defaultLabelPaint;
			// Every label shares the fixed baseline labelBase, is centred in its segment and is
			// upper-cased for display.
			canvas.drawText(item.label.toUpperCase(), labelX, labelBase, paint);
		}
	}

	/**
	 * Receives each selection twice, as described for onTouchEventUp: first with confirmViaTouch
	 * false, then with true.
	 */
	public interface OnSelectItemListener {
		void onSelectItem(ScaledSelectionBar view, String itemName, boolean confirmViaTouch);
	}

	/**
	 * name identifies the segment in getSelectedItem, setSelectedItem and the listener; label is
	 * the text drawn, upper-cased.
	 */
	public static class Item {
		private String name;
		private String label;

		public Item(String name, String label) {
			this.name = name;
			this.label = label;
		}

		public String getName() {
			return name;
		}

		public String getLabel() {
			return label;
		}
	}
}
