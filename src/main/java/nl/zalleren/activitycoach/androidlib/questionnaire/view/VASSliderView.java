/*
 * Draws a horizontal visual analogue scale: a rounded bar that is filled up to a marker, with
 * optional text labels above chosen values and optional tick numbers. setValues, setLabel, setSnap
 * and setShowNumbers configure the range, labels and display. onMeasure stacks the label row, the
 * number row, the bar and the marker, and onLayout places each label over its value. onDraw paints
 * the fill, ticks, borders and marker, using valueToPos to turn values into x positions. Touch
 * handlers map x back through posToValue and snapValue, store currentValue, and notify the
 * listener; currentValue is kept across instance-state save and restore.
 */
package nl.zalleren.activitycoach.androidlib.questionnaire.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import eu.woolplatform.utils.ValueIterator;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.view.ProjectViewUtils;
import nl.zalleren.activitycoach.androidlib.view.ViewUtils;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledViewUtils;

public class VASSliderView extends ViewGroup {
	/**
	 * Bundle key for the saved value; prefixing the class name keeps it apart from other keys in
	 * the same bundle.
	 */
	private static final String STATE_KEY_CURRENT_VALUE =
			VASSliderView.class.getName() + "_currentValue";

	/**
	 * These sizes are in scaled units; initDrawProps turns them into pixels through scaleUtils.
	 */
	private static final float LABEL_MARGIN = 8.0f;
	private static final float TICK_MARGIN = 8.0f;
	private static final float BAR_HEIGHT = 17.0f;
	private static final float BAR_STROKE_WIDTH = 1.25f;
	private static final float TICK_HEIGHT = 8.75f;
	private static final float MARKER_CIRCLE_RADIUS = 9.25f;
	private static final float MARKER_LINE_WIDTH = 3.5f;
	private static final float MARKER_HEIGHT = 47.0f;

	private int blueColor;
	/**
	 * The range may be descending (startValue greater than endValue); valueInRange, valueToPos,
	 * posToValue and snapValue each handle both orders.
	 */
	private float startValue = 0f, endValue = 10f, step = 1f;
	private boolean snap = false;
	/**
	 * Stays null until the first touch or a restored state; while null, onDraw draws neither fill
	 * nor marker.
	 */
	private Float currentValue = null;

	private boolean showNumbers = false;
	private TextPaint tickNumberPaint;
	private int tickNumberHeight;
	private ValueIterator tickIterator;
	private DecimalFormat valueFormat;

	/**
	 * Label views keyed by the value they sit above. Lookup needs an exact float match, so
	 * setLabel replaces a label only for the identical value.
	 */
	private Map<Float, TextView> labels = new HashMap<>();

	private int labelMargin;
	private int tickMargin;
	private OnValueChangeListener onValueChangeListener = null;

	private int barCornerRadius;
	private int barHeight;
	private float tickHeight;
	private int strokeWidth;
	private int markerHeight;
	private float markerCircleRadius;
	private float markerLineWidth;
	private Paint barFillPaint;
	private Paint barStrokePaint;
	private Paint barFilledStrokePaint;
	private Paint markerFillPaint;
	private Paint markerLinePaint;
	private Paint tickPaint;

	/**
	 * Set on ACTION_DOWN; move and up events change the value only while it is set.
	 */
	private boolean pressed = false;
	/**
	 * Reused by every onDraw call for both border strokes.
	 */
	private final RectF borderRect = new RectF();

	private ScaledViewUtils scaleUtils;

	public VASSliderView(Context context) {
		super(context);
		init(context, null);
	}

	public VASSliderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public VASSliderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		// scaleUtils must exist before initDrawProps, which converts every size through it.
		scaleUtils = new ScaledViewUtils(context);
		initDrawProps(context);
		// Padding attributes are read only when the view is inflated with attributes.
		if (attrs == null) return;
		scaleUtils.initScaledPadding(this, "VASSliderView", attrs);
	}

	private void initDrawProps(Context context) {
		// A ViewGroup does not call onDraw by default; this makes the bar paint.
		setWillNotDraw(false);

		// Built from the default 0 to 10 range with step 1; setValues rebuilds it.
		tickIterator = new ValueIterator(startValue, endValue, step);

		valueFormat = getValueFormat();

		Resources res = getResources();
		blueColor = ProjectViewUtils.getProjectColor(context, "default_blue");
		int barFillColor = ProjectViewUtils.getProjectColor(context, "highlight_blue");

		labelMargin = Math.round(scaleUtils.sizeScaledToPx(LABEL_MARGIN));
		tickMargin = Math.round(scaleUtils.sizeScaledToPx(TICK_MARGIN));

		tickNumberPaint = new TextPaint();
		tickNumberPaint.setAntiAlias(true);
		tickNumberPaint.setColor(res.getColor(R.color.tick_label));
		tickNumberPaint.setStyle(Paint.Style.FILL);
		tickNumberPaint.setTypeface(ResourcesCompat.getFont(context, R.font.opensans_regular));
		tickNumberPaint.setTextSize(scaleUtils.sizeResPxToScreenPx(res.getDimension(
				R.dimen.tick_label_size)));
		tickNumberPaint.setTextAlign(Paint.Align.CENTER);
		Paint.FontMetrics fontMetrics = tickNumberPaint.getFontMetrics();
		// Only the ascent is reserved, because numbers are drawn with their baseline at the bottom
		// of the number row.
		tickNumberHeight = (int)Math.ceil(-fontMetrics.ascent);

		// The radius is rounded first and doubled, so the bar's ends are full half circles. For
		// example, if scaling gives 8.5 px, the radius rounds to 9 and the bar is 18 px high.
		barCornerRadius = Math.round(scaleUtils.sizeScaledToPx(BAR_HEIGHT / 2f));
		barHeight = barCornerRadius*2;
		tickHeight = scaleUtils.sizeScaledToPx(TICK_HEIGHT);
		markerHeight = Math.round(scaleUtils.sizeScaledToPx(MARKER_HEIGHT));

		strokeWidth = Math.round(scaleUtils.sizeScaledToPx(BAR_STROKE_WIDTH));
		// Paint treats a width of 0 as a hairline, so very small scales are forced to 1 px.
		if (strokeWidth == 0) {
			strokeWidth = 1;
		}

		// The stroke left of the marker uses the fill color; barStrokePaint draws the part to the
		// right in blue.
		barFilledStrokePaint = new Paint();
		barFilledStrokePaint.setAntiAlias(true);
		barFilledStrokePaint.setColor(barFillColor);
		barFilledStrokePaint.setStyle(Paint.Style.STROKE);
		barFilledStrokePaint.setStrokeWidth(strokeWidth);

		barStrokePaint = new Paint();
		barStrokePaint.setAntiAlias(true);
		barStrokePaint.setColor(blueColor);
		barStrokePaint.setStyle(Paint.Style.STROKE);
		barStrokePaint.setStrokeWidth(strokeWidth);

		barFillPaint = new Paint();
		barFillPaint.setAntiAlias(true);
		barFillPaint.setColor(barFillColor);
		barFillPaint.setStyle(Paint.Style.FILL);

		markerLineWidth = scaleUtils.sizeScaledToPx(MARKER_LINE_WIDTH);
		markerLinePaint = new Paint();
		markerLinePaint.setAntiAlias(true);
		markerLinePaint.setColor(blueColor);
		markerLinePaint.setStyle(Paint.Style.STROKE);
		markerLinePaint.setStrokeCap(Paint.Cap.BUTT);
		markerLinePaint.setStrokeWidth(markerLineWidth);

		markerFillPaint = new Paint();
		markerFillPaint.setAntiAlias(true);
		markerFillPaint.setColor(blueColor);
		markerFillPaint.setStyle(Paint.Style.FILL);

		markerCircleRadius = scaleUtils.sizeScaledToPx(MARKER_CIRCLE_RADIUS);

		tickPaint = new Paint();
		tickPaint.setAntiAlias(true);
		tickPaint.setStyle(Paint.Style.STROKE);
		tickPaint.setStrokeCap(Paint.Cap.ROUND);
		tickPaint.setStrokeWidth(strokeWidth);
	}

	public void setValues(float startValue, float endValue, float step) {
		this.startValue = startValue;
		this.endValue = endValue;
		this.step = step;
		// The tick iterator and number format depend on the range and step, so both are rebuilt
		// here. Labels outside the new range become GONE, so layout and height calculations skip
		// them.
		tickIterator = new ValueIterator(startValue, endValue, step);
		valueFormat = getValueFormat();
		for (Float labelValue : labels.keySet()) {
			TextView label = labels.get(labelValue);
			if (valueInRange(labelValue)) label.setVisibility(VISIBLE);
			else label.setVisibility(GONE);
		}
	}

	/**
	 * Inclusive at both ends in either order. For example, with start 10 and end 0, the value 3
	 * passes because 10 >= 3 >= 0.
	 */
	private boolean valueInRange(float value) {
		if (startValue <= endValue) {
			return startValue <= value && value <= endValue;
		} else {
			return startValue >= value && value >= endValue;
		}
	}

	public void setSnap(boolean snap) {
		this.snap = snap;
	}

	public void setShowNumbers(boolean showNumbers) {
		this.showNumbers = showNumbers;
	}

	public void setLabel(float value, CharSequence label) {
		// A label set again for the same value replaces the old view instead of stacking a second
		// one.
		if (labels.containsKey(value)) {
			TextView labelView = labels.remove(value);
			removeView(labelView);
		}

		LayoutInflater inflater = LayoutInflater.from(getContext());
		// The view is inflated without being attached, then added once through addView.
		TextView labelView = (TextView)inflater.inflate(R.layout.view_question_caption, this,
				false);
		labelView.setText(label);
		labels.put(value, labelView);
		addView(labelView);

		if (valueInRange(value)) labelView.setVisibility(VISIBLE);
		else labelView.setVisibility(GONE);
	}

	/**
	 * Returns the current VAS value, or null if there is none yet.
	 *
	 * @return the current value or null
	 */
	public Float getCurrentValue() {
		return currentValue;
	}

	public void setOnValueChangeListener(OnValueChangeListener listener) {
		this.onValueChangeListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Set width
		int width = getPaddingStart() + getPaddingEnd();
		// Set height
		int height = getPaddingTop() + getPaddingBottom();
		// Returns 0 when no label is visible, which drops both the label row and its margin. For
		// example, a 40 px label, an 8 px margin, an 18 px bar and a 47 px marker with no padding
		// or numbers give 113.
		int maxLabelHeight = getMaxLabelHeight();
		if (maxLabelHeight > 0) height += maxLabelHeight + labelMargin;
		if (showNumbers) height += tickNumberHeight + tickMargin;
		height += barHeight + markerHeight;

		int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
		int neededWidth = width;
		// EXACTLY keeps the spec size, UNSPECIFIED takes the needed size, and AT_MOST takes the
		// smaller of the two.
		width = MeasureSpec.getSize(widthMeasureSpec);
		if (modeWidth == MeasureSpec.UNSPECIFIED ||
			(modeWidth == MeasureSpec.AT_MOST && neededWidth < width)) {
			width = neededWidth;
		}

		int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
		int neededHeight = height;
		height = MeasureSpec.getSize(heightMeasureSpec);
		if (modeHeight == MeasureSpec.UNSPECIFIED ||
			(modeHeight == MeasureSpec.AT_MOST && neededHeight < height)) {
			height = neededHeight;
		}

		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int maxLabelHeight = getMaxLabelHeight();
		// All labels share one bottom edge, so labels of different heights line up at their
		// bottoms.
		int labelBottomY = getPaddingTop() + maxLabelHeight;
		int left = getPaddingStart();
		int right = getWidth() - getPaddingEnd();
		for (float value : labels.keySet()) {
			TextView label = labels.get(value);
			if (label.getVisibility() == GONE) continue;
			int labelWidth = label.getMeasuredWidth();
			int labelHeight = label.getMeasuredHeight();
			float valuePos = valueToPos(value);
			// Each label is centered on its value. If it would overflow an edge, it is pushed
			// inside and its text gravity follows. For example, a 100 px label at position 30 with
			// no padding starts at -20, so it moves to 0 with START gravity.
			int labelLeft = Math.round(valuePos - ((float)labelWidth)/2);
			label.setGravity(Gravity.CENTER_HORIZONTAL);
			if (labelLeft + labelWidth > right) {
				labelLeft = right - labelWidth;
				label.setGravity(Gravity.END);
			}
			if (labelLeft < left) {
				label.setGravity(Gravity.START);
				labelLeft = left;
			}
			int labelRight = labelLeft + labelWidth;
			label.layout(labelLeft, labelBottomY - labelHeight, labelRight, labelBottomY);
		}
	}

	private int getMaxLabelHeight() {
		// Measures the labels first so their measured heights are current. onMeasure, onLayout and
		// onDraw all call this, so each of them re-measures.
		measureChildren();
		int maxHeight = 0;
		for (TextView label : labels.values()) {
			if (label.getVisibility() == GONE) continue;
			int labelHeight = label.getMeasuredHeight();
			if (labelHeight > maxHeight) maxHeight = labelHeight;
		}
		return maxHeight;
	}

	private float valueToPos(float value) {
		// Values map linearly between the centers of the bar's rounded ends. With no padding,
		// width 218 and radius 9, the span is 9 to 209. In the range 0 to 10, the value 5 maps to
		// 9 + 200*5/10 = 109, and a descending range 10 to 0 gives the same 109.
		int startPos = getPaddingStart() + barCornerRadius;
		int endPos = getWidth() - getPaddingEnd() - barCornerRadius;
		// A zero-width range or a view too narrow for the bar returns the start, which avoids
		// dividing by zero. Values outside the range are not clamped here.
		if (startValue == endValue || startPos >= endPos) {
			return startPos;
		}
		float maxPos = endPos - startPos;
		if (startValue < endValue) {
			float delta = endValue - startValue;
			return startPos + (maxPos * (value - startValue)) / delta;
		} else {
			float delta = startValue - endValue;
			return startPos + (maxPos * (startValue - value)) / delta;
		}
	}

	private int getMinPos() {
		return getPaddingStart() + barCornerRadius;
	}

	private int getMaxPos() {
		return getWidth() - getPaddingEnd() - barCornerRadius;
	}

	private float posToValue(float pos) {
		int startPos = getMinPos();
		int endPos = getMaxPos();
		if (startValue == endValue || startPos >= endPos) {
			return startValue;
		}
		// Touches beyond the bar ends are clamped, so they give the end values. With the geometry
		// above, x 59 becomes 10*50/200 = 2.5.
		if (pos > endPos) pos = endPos;
		else if (pos < startPos) pos = startPos;
		float maxPos = endPos - startPos;
		if (startValue < endValue) {
			float delta = endValue - startValue;
			return startValue + (delta * (pos - startPos)) / maxPos;
		} else {
			float delta = startValue - endValue;
			return startValue - (delta * (pos - startPos)) / maxPos;
		}
	}

	private float snapValue(float value) {
		if (!snap) return value;
		// Rounds to the nearest step counted from startValue, then clamps to the range. In 0 to 10
		// with step 4, the value 10 rounds to 3 steps, which is 12, so it clamps to 10.
		int steps = Math.round((value - startValue) / step);
		float snappedValue = startValue + steps * step;
		if (startValue <= endValue) {
			return Math.max(startValue, Math.min(endValue, snappedValue));
		} else {
			return Math.min(startValue, Math.max(endValue, snappedValue));
		}
	}

	private void measureChildren() {
		for (TextView label : labels.values()) {
			ViewUtils.measureView(label, null, null);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int top = getPaddingTop();
		// The same vertical offsets as onMeasure, so the bar starts below the label and number
		// rows.
		int maxLabelHeight = getMaxLabelHeight();
		if (maxLabelHeight > 0) {
			top += maxLabelHeight + labelMargin;
		}
		if (showNumbers) {
			top += tickNumberHeight + tickMargin;
		}
		float inset = ((float)strokeWidth)/2;
		int minPos = getMinPos();
		int maxPos = getMaxPos();
		Float markerPos = null;
		if (currentValue != null) {
			markerPos = valueToPos(currentValue);
		}
		int left = getPaddingStart();
		int right = getWidth() - getPaddingEnd();
		float ctBar = barHeight / 2f;
		// Draw bar fill from start of slider to marker
		if (markerPos != null) {
			// The fill is clipped at the marker line's right edge, so it reaches under the line.
			// With the marker at or past the last position, no clip is applied and the whole bar,
			// including its right cap, is filled.
			if (markerPos < maxPos) {
				canvas.save();
				canvas.clipRect(0f, 0f, markerPos + markerLineWidth / 2, getHeight());
			}
			canvas.drawRoundRect(
					left, top,
					right, top + barHeight,
					ctBar, ctBar,
					barFillPaint);
			if (markerPos < maxPos) {
				canvas.restore();
			}
		}
		// Draw ticks
		if (showNumbers) {
			// Numbers sit with their baseline tickMargin above the bar.
			float labelY = top - tickMargin;
			tickIterator.reset();
			float tickEnd = top + barHeight - inset;
			// Round caps add half a stroke at each end, so a visible tick is about tickHeight long
			// and ends inside the bar's bottom border.
			float tickStart = tickEnd - tickHeight + strokeWidth;
			while (tickIterator.hasNext()) {
				float value = tickIterator.next();
				String label = valueFormat.format(value);
				float tickPos = valueToPos(value);
				canvas.drawText(label, tickPos, labelY, tickNumberPaint);
				// Ticks over the fill are drawn white so they show against it. With no value, or
				// the marker at the very start, all ticks are blue.
				if (markerPos == null || markerPos == minPos || tickPos > markerPos) {
					tickPaint.setColor(blueColor);
				} else {
					tickPaint.setColor(Color.WHITE);
				}
				canvas.drawLine(tickPos, tickStart, tickPos, tickEnd, tickPaint);
			}
		}
		// Draw filled stroke border from start of slider to marker
		borderRect.set(left + inset, top + inset, right - inset,
				top + barHeight - inset);
		float ctFilledStroke = ctBar - inset;
		if (markerPos != null) {
			if (markerPos < maxPos) {
				canvas.save();
				// Both border colors switch at the marker line's left edge, so the line covers the
				// seam between them.
				canvas.clipRect(0f, 0f, markerPos - markerLineWidth / 2, getHeight());
			}
			canvas.drawRoundRect(borderRect, ctFilledStroke, ctFilledStroke, barFilledStrokePaint);
			if (markerPos < maxPos) canvas.restore();
		}
		// Draw blue stroke border from marker to end of slider
		if (markerPos == null || markerPos < maxPos) {
			if (markerPos != null) {
				canvas.save();
				canvas.clipRect(markerPos - markerLineWidth / 2, 0f, getWidth(), getHeight());
			}
			canvas.drawRoundRect(borderRect, ctFilledStroke, ctFilledStroke, barStrokePaint);
			if (markerPos != null) canvas.restore();
		}
		// Draw marker
		if (markerPos != null) {
			float lineX = markerPos;
			// The line runs from the bar's top down to the circle's center, and the circle ends at
			// the bottom of the marker height reserved in onMeasure.
			float lineY = top + barHeight + markerHeight - markerCircleRadius;
			canvas.drawLine(lineX, top + inset, lineX, lineY, markerLinePaint);
			canvas.drawCircle(lineX, lineY, markerCircleRadius, markerFillPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true for ACTION_DOWN claims the gesture, so later move and up events arrive.
		// ACTION_CANCEL is consumed without changing the value.
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				return onTouchActionDown(event);
			case MotionEvent.ACTION_MOVE:
				return onTouchActionMove(event);
			case MotionEvent.ACTION_UP:
				return onTouchActionUp(event);
			case MotionEvent.ACTION_CANCEL:
				return true;
		}
		return false;
	}

	private boolean onTouchActionDown(MotionEvent event) {
		pressed = true;
		Float value = snapValue(posToValue(event.getX()));
		currentValue = value;
		// A press sets the value at once, and only onValueChanging is reported; onValueChanged
		// comes from the up event alone.
		if (onValueChangeListener != null) onValueChangeListener.onValueChanging(this, value);
		invalidate();
		return true;
	}

	private boolean onTouchActionUp(MotionEvent event) {
		if (!pressed) return false;
		pressed = false;
		// The final value is computed from the release x rather than the last move.
		Float value = snapValue(posToValue(event.getX()));
		currentValue = value;
		if (onValueChangeListener != null) onValueChangeListener.onValueChanged(this, value);
		invalidate();
		return true;
	}

	private boolean onTouchActionMove(MotionEvent event) {
		if (!pressed) return false;
		Float value = snapValue(posToValue(event.getX()));
		currentValue = value;
		if (onValueChangeListener != null) onValueChangeListener.onValueChanging(this, value);
		invalidate();
		return true;
	}

	private DecimalFormat getValueFormat() {
		// The decimal count comes from the first three fractional digits of step. For example,
		// 0.25 gives 250, which stays "25" after trailing zeros are stripped, so the format is
		// "0.00". A step of 1 gives 1000, whose last three digits "000" become empty, so the
		// format is "0". A step of 0.05 gives 50, padded to "050" and stripped to "05", so the
		// format is "0.00".
		int precision = Math.round(step * 1000);
		String precisionStr = Integer.toString(precision);
		// Pad to at least three digits so the last three are the fraction digits
		while (precisionStr.length() < 3) {
			precisionStr = "0" + precisionStr;
		}
		precisionStr = precisionStr.substring(precisionStr.length() - 3);
		precisionStr = precisionStr.replaceAll("0+$", "");
		int decimalsCount = precisionStr.length();

		StringBuilder format = new StringBuilder("0");
		int decimalIndex = decimalsCount;
		while (decimalIndex > 0) {
			// A point is added only before the first fraction zero.
			if (format.length() == 1) {
				format.append(".");
			}
			format.append("0");
			decimalIndex--;
		}
		return new DecimalFormat(format.toString());
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();

		Bundle viewState = new Bundle();
		// The key is stored only when a value exists. On restore, its absence leaves currentValue
		// unchanged.
		if (currentValue != null) viewState.putFloat(STATE_KEY_CURRENT_VALUE, currentValue);

		return new SavedState(superState, viewState);
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// States from other sources go to the superclass unchanged.
		if (!(state instanceof SavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}

		SavedState savedState = (SavedState)state;
		super.onRestoreInstanceState(savedState.getSuperState());
		Bundle viewState = savedState.getBundle();
		if (viewState.containsKey(STATE_KEY_CURRENT_VALUE)) {
			currentValue = viewState.getFloat(STATE_KEY_CURRENT_VALUE);
		}

		invalidate();
	}

	public interface OnValueChangeListener {
		void onValueChanging(VASSliderView view, float value);
		void onValueChanged(VASSliderView view, float value);
	}

	/**
	 * Holds the superclass state plus this view's bundle. The constructor that reads a parcel must
	 * read in the same order that writeToParcel writes.
	 */
	private static class SavedState extends BaseSavedState {
		/**
		 * Parcelable finds the creator through this static field named CREATOR.
		 */
		public static final SavedStateCreator CREATOR = new SavedStateCreator();

		private Bundle bundle;

		public SavedState(Parcelable superState, Bundle bundle) {
			super(superState);
			this.bundle = bundle;
		}

		public SavedState(Parcel source) {
			super(source);
			bundle = source.readBundle(getClass().getClassLoader());
		}

		public Bundle getBundle() {
			return bundle;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeBundle(bundle);
		}
	}

	/**
	 * Rebuilds a SavedState from a parcel, or makes an array of them.
	 */
	private static class SavedStateCreator implements Parcelable.Creator<SavedState> {
		@Override
		public SavedState createFromParcel(Parcel source) {
			return new SavedState(source);
		}

		@Override
		public SavedState[] newArray(int size) {
			return new SavedState[size];
		}
	}
}
