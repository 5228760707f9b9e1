/*
 * Draws a checkable option with its own background drawable, a circle, an optional icon and
 * wrapped text; onDraw paints everything itself without calling super. init converts the fixed
 * margin constants and the dimension resources to pixels and prepares the paints. onMeasure and
 * onDraw both take the circle diameter from getMinHeight and share the same margin arithmetic, so
 * text wrapped during measuring fits the width used when drawing. The checked state only changes
 * the text colour and whether the inner filled circle appears.
 */
package nl.zalleren.activitycoach.androidlib.view.scaled;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;

import androidx.core.content.res.ResourcesCompat;

import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.view.ProjectViewUtils;

public class ScaledMultipleChoiceButton extends CompoundButton {
	/**
	 * Sizes in the scaled unit, converted once in init through sizeScaledToPx. TEXT_ABOVE_CENTER
	 * is how far the text's top sits above the circle's centre line.
	 */
	private static final int OUTER_CIRCLE_MARGIN = 4;
	/**
	 * Although declared as a float, it is rounded into an int field, so the inner circle inset is
	 * a whole number of pixels.
	 */
	private static final float INNER_CIRCLE_MARGIN = 8.5f;
	private static final int TEXT_HORZ_MARGIN = 16;
	private static final int TEXT_ABOVE_CENTER = 16;
	private static final int TEXT_BOTTOM_MARGIN = 12;

	/**
	 * Pixel versions of the constants above, set in init and read by onMeasure and onDraw.
	 */
	private int outerCircleMargin;
	private int innerCircleMargin;
	private int textHorzMargin;
	private int textAboveCenter;
	private int textBottomMargin;
	private int uncheckedTextColor;

	private TextPaint textPaint;
	private Paint outerCircleFillPaint;
	private Paint outerCircleStrokePaint;
	private Paint innerCirclePaint;
	/**
	 * onDraw reads only the horizontal part of this value. Its initial 0 resolves to the left
	 * side.
	 */
	private int circleGravity;

	private float strokeWidth;

	/**
	 * Only the width and height of its current bounds are used for spacing. onDraw moves the
	 * bounds but keeps their size, so the size must be set before the icon is assigned.
	 */
	private Drawable icon = null;

	public ScaledMultipleChoiceButton(Context context) {
		super(context);
		init(context);
	}

	public ScaledMultipleChoiceButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ScaledMultipleChoiceButton(Context context,
			AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Takes no style attributes. It uses only the fixed constants, dimension resources, a font and
	 * project colours.
	 */
	private void init(Context context) {
		ScaledViewUtils scaleUtils = new ScaledViewUtils(context);
		Resources res = context.getResources();
		setBackground(scaleUtils.getScaledDrawable(
				R.raw.multiple_choice_background));

		// Initialize sizes from scaled measurement unit to pixels.
		outerCircleMargin = Math.round(
			scaleUtils.sizeScaledToPx(OUTER_CIRCLE_MARGIN));
		innerCircleMargin = Math.round(
				scaleUtils.sizeScaledToPx(INNER_CIRCLE_MARGIN));
		textHorzMargin = Math.round(
				scaleUtils.sizeScaledToPx(TEXT_HORZ_MARGIN));
		textAboveCenter = Math.round(
				scaleUtils.sizeScaledToPx(TEXT_ABOVE_CENTER));
		textBottomMargin = Math.round(
				scaleUtils.sizeScaledToPx(TEXT_BOTTOM_MARGIN));

		// Initialize the label paint.
		textPaint = new TextPaint();
		textPaint.setAntiAlias(true);
		textPaint.setStyle(Paint.Style.FILL);
		// Text size and stroke width come from dimension resources through sizeResPxToScreenPx,
		// whereas the margins come from constants through sizeScaledToPx.
		float textSize = scaleUtils.sizeResPxToScreenPx(
				res.getDimension(R.dimen.multiple_choice_text_size));
		textPaint.setTextSize(textSize);
		textPaint.setTypeface(ResourcesCompat.getFont(context,
				R.font.oswald_regular));

		// Initialize the outer circle stroke.
		this.strokeWidth = scaleUtils.sizeResPxToScreenPx(
				res.getDimension(R.dimen.multiple_choice_stroke));
		int outerCircleStrokeColor = ProjectViewUtils.getProjectColor(context,
				"multiple_choice_stroke");

		// Initialize the outer circle fill paint.
		outerCircleFillPaint = new Paint();
		outerCircleFillPaint.setAntiAlias(true);
		outerCircleFillPaint.setColor(Color.WHITE);
		outerCircleFillPaint.setStyle(Paint.Style.FILL);

		// Initialize the outer circle stroke paint.
		outerCircleStrokePaint = new Paint();
		outerCircleStrokePaint.setAntiAlias(true);
		outerCircleStrokePaint.setColor(outerCircleStrokeColor);
		outerCircleStrokePaint.setStrokeWidth(strokeWidth);
		outerCircleStrokePaint.setStyle(Paint.Style.STROKE);

		// Initialize the inner circle paint.
		innerCirclePaint = new Paint();
		innerCirclePaint.setAntiAlias(true);
		int innerCirclePaintColor = ProjectViewUtils.getProjectColor(context,
				"default_blue");
		innerCirclePaint.setColor(innerCirclePaintColor);
		innerCirclePaint.setStyle(Paint.Style.FILL);

		// Initialize the unchecked text color.
		uncheckedTextColor = ProjectViewUtils.getProjectColor(context,
				"widget_text");
	}

	public int getCircleGravity() {
		return circleGravity;
	}

	public void setCircleGravity(int circleGravity) {
		this.circleGravity = circleGravity;
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The superclass measures first, but its result is overwritten by setMeasuredDimension at
		// the end.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		CharSequence text = getText();
		int outerCircleDiameter = getMinHeight();
		int textTotalWidth = (int)Math.ceil(
				textPaint.measureText(text, 0, text.length()));

		// Preferred width is the padding, the circle diameter minus one outer margin, a text
		// margin on each side of the single-line text width, and, with an icon, its width plus
		// another margin. Example: no padding or icon, minHeight 60, margins 4 and 16 and 100 px
		// of text give 60-4+16+100+16 = 188.
		int totalPreferredWidth = getPaddingStart() + outerCircleDiameter -
				outerCircleMargin + textHorzMargin + textTotalWidth +
				textHorzMargin + getPaddingEnd();
		if (icon != null) totalPreferredWidth += icon.getBounds().width() +
				textHorzMargin;

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		if (widthMode == MeasureSpec.UNSPECIFIED || (
				widthMode == MeasureSpec.AT_MOST &&
				totalPreferredWidth < widthSize))
			widthSize = totalPreferredWidth;

		// The same sum solved backwards from the resolved width, so wrapping uses the space
		// actually granted.
		int textContentWidth = widthSize - getPaddingStart() - textHorzMargin -
				textHorzMargin - getPaddingEnd() - outerCircleDiameter +
				outerCircleMargin;
		if (icon != null) textContentWidth -= icon.getBounds().width() +
				textHorzMargin;
		int totalPreferredHeight = outerCircleDiameter;
		// Height is at least the circle diameter. When text has room, it is wrapped, and its
		// bottom is its top plus its height and bottom margin. Example: diameter 60,
		// textAboveCenter 16, 40 px of wrapped text and a 12 px margin give 30-16+40+12 = 66,
		// which exceeds 60.
		if (textContentWidth > 0) {
			int textTop = outerCircleDiameter / 2 - textAboveCenter;
			StaticLayout textLayout = new StaticLayout(text, textPaint,
					textContentWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0,
					true);
			int textBottom = textTop + textLayout.getHeight() +
					textBottomMargin;
			if (textBottom > totalPreferredHeight)
				totalPreferredHeight = textBottom;
		}
		totalPreferredHeight += getPaddingTop() + getPaddingBottom();

		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		if (heightMode == MeasureSpec.UNSPECIFIED || (
				heightMode == MeasureSpec.AT_MOST &&
				totalPreferredHeight < heightSize))
			heightSize = totalPreferredHeight;

		setMeasuredDimension(widthSize, heightSize);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		CharSequence text = getText();

		// Initialize the text left and right.
		int outerCircleDiameter = getMinHeight();
		// innerLeft is where the icon starts and textLeft where the text starts. Both shift right
		// past the circle when it is on the left, while textRight moves in from the right edge
		// when the circle is on the right.
		int innerLeft = getPaddingStart() + textHorzMargin;
		int textLeft = innerLeft;
		if (icon != null) textLeft += icon.getBounds().width() + textHorzMargin;
		int textRight = getWidth() - getPaddingEnd() - textHorzMargin;
		int diameter = outerCircleDiameter - (outerCircleMargin * 2);

		// Apply the circle gravity.
		int gravity = circleGravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK;
		int layoutDir = getLayoutDirection();
		boolean ltr = layoutDir == View.LAYOUT_DIRECTION_LTR;
		// The circle goes right for RIGHT, for END in left-to-right layouts and for START in
		// right-to-left layouts. Every other value, including 0 or LEFT, keeps it left.
		boolean resolvedLeft = !((gravity == Gravity.END && ltr) ||
				(gravity == Gravity.START && !ltr) ||
				(gravity == Gravity.RIGHT));
		if (!resolvedLeft) {
			// Move circle to right.
			textRight -= outerCircleMargin + diameter;
		} else {
			// Move circle to left.
			innerLeft += outerCircleMargin + diameter;
			textLeft += outerCircleMargin + diameter;
		}

		// Initialize the circle.
		float circleCenterY = getPaddingTop() + outerCircleMargin +
				((outerCircleDiameter - outerCircleMargin * 2) / 2f);

		// Draw the icon.
		if (icon != null) {
			// Centres the icon vertically on the circle while keeping its width and height; only
			// its position changes.
			int iconTop = Math.round(circleCenterY - icon.getBounds().height()/2f);
			icon.setBounds(innerLeft, iconTop,
					innerLeft + icon.getBounds().width(),
					iconTop + icon.getBounds().height());
			icon.draw(canvas);
		}

		// Draw the text.
		if (textLeft < textRight) {
			// The paint is shared, so its colour is set on every draw: white when checked, the
			// widget_text colour otherwise.
			if (isChecked()) {
				textPaint.setColor(Color.WHITE);
			} else {
				textPaint.setColor(uncheckedTextColor);
			}
			StaticLayout textLayout = new StaticLayout(text, textPaint,
					textRight-textLeft, Layout.Alignment.ALIGN_NORMAL, 1, 0,
					true);
			canvas.save();
			// StaticLayout draws from its own origin, so translating puts the text's top-left at
			// textLeft, textAboveCenter above the circle centre. This matches the text top that
			// onMeasure assumed.
			canvas.translate(textLeft, circleCenterY - textAboveCenter);
			textLayout.draw(canvas);
			canvas.restore();
		}

		float circleCenterX;
		// The centre lies half the inner diameter in from the outer margin on the resolved side.
		if (resolvedLeft) {
			circleCenterX = getPaddingLeft() + outerCircleMargin +
					((outerCircleDiameter - outerCircleMargin * 2) / 2f);
		} else {
			circleCenterX = getWidth() - getPaddingRight() -
					outerCircleMargin - ((outerCircleDiameter -
					outerCircleMargin * 2) / 2f);
		}

		// Draw the circle.
		float circleRadius = (outerCircleDiameter - outerCircleMargin * 2) / 2f;
		// The white fill uses the full radius. The stroke is drawn at the radius minus half its
		// width, so its outer edge meets the fill's edge instead of spilling past it.
		canvas.drawCircle(circleCenterX, circleCenterY,
				circleRadius, outerCircleFillPaint);
		canvas.drawCircle(circleCenterX, circleCenterY,
				circleRadius - (strokeWidth / 2f), outerCircleStrokePaint);

		// Draw the inner circle if checked.
		if (isChecked()) {
			// The inset is taken from the whole minHeight box rather than from the outer circle,
			// so this radius is innerCircleMargin minus outerCircleMargin smaller than the outer
			// one.
			float innerCircleRadius =
					(outerCircleDiameter - innerCircleMargin * 2) / 2f;
			canvas.drawCircle(circleCenterX, circleCenterY,
					innerCircleRadius, innerCirclePaint);
		}
	}
}
