/*
 * Shows a fixed-format number as a row of underlined digit boxes and edits it through the three
 * NumericKeyPad listener callbacks, which append a digit, add the decimal separator or remove the
 * last character. Every edit goes through setValue, which splits the text at '.', derives a
 * normalized copy and redraws. The box rectangles, underline paths, separator icon and preferred
 * size are rebuilt lazily in onMeasure or onDraw whenever padding, view size, pattern or the
 * locale's decimal separator differ from the snapshot kept in DrawInputs. Empty parts show a grey
 * placeholder '0' unless password mode shows entered digits as '*'.
 */
package nl.zalleren.activitycoach.androidlib.view.scaled;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.view.ProjectViewUtils;

public class NumericInputView extends View implements
		NumericKeyPad.OnKeyPressListener {
	/**
	 * Distances in scaled units from the digit baseline up to the top of the comma or point icon;
	 * updateDrawProps subtracts them from digitBase.
	 */
	private static final float COMMA_BASE = 14.4f;
	private static final float POINT_BASE = 16f;
	private static final float DECIMAL_ICON_SIZE = 24f;
	private static final int TEXT_SIZE = 22;
	private static final int MIN_DIGIT_BOX_WIDTH = 28;
	private static final int DIGIT_BOX_SPACE = 6;
	private static final int DIGIT_BOX_STROKE_WIDTH = 3;
	/**
	 * Packed ARGB colour for the placeholder digits and the decimal icon while it is inactive.
	 */
	private static final int GREY_TEXT_COLOR = -3552823;

	/**
	 * Project colour "numeric_input_box", used for the underlines, the entered digits and the
	 * active decimal icon.
	 */
	private int filledTextColor;

	/**
	 * Y coordinate of the digit baseline in px, set by updateDrawProps to the top padding plus
	 * digitHeight.
	 */
	private int digitBase;
	private int digitBoxWidth;
	private int digitBoxSpace;
	private int digitBoxStrokeWidth;
	/**
	 * Height of the digit font above the baseline in px, rounded up.
	 */
	private int digitHeight;
	private float commaBase;
	private float pointBase;
	private int decimalIconSize;

	/**
	 * The input pattern. Digits are represented with '0', the decimal point
	 * with '.'.
	 */
	private String pattern;
	/**
	 * The number of digits before the decimal point. Computed from {@link
	 * #pattern}.
	 */
	private int preCount;
	/**
	 * The number of digits after the decimal point. Computed from {@link
	 * #pattern}.
	 */
	private int postCount;
	/**
	 * The value that is currently being input, limited to the pattern.
	 */
	private String value;
	/**
	 * The part of the input value before the decimal point.
	 */
	private String preValue;
	/**
	 * The part of the input value after the decimal point.
	 */
	private String postValue;
	/**
	 * The value that is currently being input, without leading zeros. The
	 * decimal separator is always '.'.
	 */
	private String normValue;
	/**
	 * If true, digits are shown as '*'.
	 */
	private boolean password = false;

	private Paint digitBoxPaint;
	private TextPaint digitNormalPaint;
	private TextPaint digitLightPaint;
	/**
	 * One entry per digit box, integer boxes first, so index preCount is the first fraction box;
	 * the paths hold the matching underlines.
	 */
	private List<Rect> digitBoxRects;
	private List<Path> digitBoxPaths;
	/**
	 * Loaded only when the pattern has fraction digits, and onDraw uses it only in that case.
	 */
	private Drawable decimalIcon;

	private ScaledViewUtils scaleUtils;

	/**
	 * Preferred size from updateDrawProps, which onMeasure applies for UNSPECIFIED and AT_MOST
	 * specs.
	 */
	private int measureWidth;
	private int measureHeight;

	/**
	 * Snapshot of the inputs the geometry was last built from; null until the first measure or
	 * draw.
	 */
	private DrawInputs drawInputs = null;

	public NumericInputView(Context context) {
		super(context);
		init(context, null);
	}

	public NumericInputView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public NumericInputView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}

	/**
	 * The default pattern is set before attributes are read so a pattern attribute can replace it.
	 */
	private void init(Context context, AttributeSet attrs) {
		digitBoxRects = new ArrayList<>();
		digitBoxPaths = new ArrayList<>();

		setPattern("0000");
		if (attrs != null) {
			TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
					R.styleable.NumericInputView, 0, 0);
			for (int i = 0; i < a.getIndexCount(); i++) {
				int attr = a.getIndex(i);
				if (attr == R.styleable.NumericInputView_pattern) {
					String str = a.getString(attr);
					setPattern(str);
				}
				else if (attr == R.styleable.NumericInputView_password) {
					boolean pass = a.getBoolean(attr, false);
					setPassword(pass);
				}
			}
			a.recycle();
		}
		// Starts empty so preValue, postValue and normValue are non-null before any key press or
		// draw.
		setValue("");

		scaleUtils = new ScaledViewUtils(context);
		digitBoxWidth = Math.round(scaleUtils.sizeScaledToPx(
				MIN_DIGIT_BOX_WIDTH));
		digitBoxSpace = Math.round(scaleUtils.sizeScaledToPx(DIGIT_BOX_SPACE));
		digitBoxStrokeWidth = Math.round(scaleUtils.sizeScaledToPx(
				DIGIT_BOX_STROKE_WIDTH));
		digitBoxPaint = new Paint();
		digitBoxPaint.setAntiAlias(false);
		filledTextColor = ProjectViewUtils.getProjectColor(context,
				"numeric_input_box");
		digitBoxPaint.setColor(filledTextColor);
		digitBoxPaint.setStyle(Paint.Style.STROKE);
		digitBoxPaint.setStrokeJoin(Paint.Join.MITER);
		digitBoxPaint.setStrokeWidth(digitBoxStrokeWidth);
		digitBoxPaint.setStrokeCap(Paint.Cap.SQUARE);

		// createDigitPaint reads scaleUtils, so these calls must stay after it is created.
		digitLightPaint = createDigitPaint(GREY_TEXT_COLOR);
		digitNormalPaint = createDigitPaint(filledTextColor);
		// Adjust digit box width if digit width is larger
		int digitWidth = (int)Math.ceil(digitNormalPaint.measureText("0"));
		if (digitWidth > digitBoxWidth) {
			digitBoxWidth = digitWidth;
		}
		// The ascent is negative, so negating it gives the digit height above the baseline.
		digitHeight = (int)Math.ceil(-digitNormalPaint.getFontMetrics().ascent);

		commaBase = scaleUtils.sizeScaledToPx(COMMA_BASE);
		pointBase = scaleUtils.sizeScaledToPx(POINT_BASE);
		decimalIconSize = Math.round(scaleUtils.sizeScaledToPx(
				DECIMAL_ICON_SIZE));
	}

	private TextPaint createDigitPaint(int color) {
		TextPaint paint = new TextPaint();
		paint.setAntiAlias(true);
		paint.setColor(color);
		paint.setStyle(Paint.Style.FILL);
		paint.setTypeface(ResourcesCompat.getFont(getContext(),
				R.font.oswald_semibold));
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(scaleUtils.sizeScaledToPx(TEXT_SIZE));
		return paint;
	}

	/**
	 * Gets the input pattern. Digits are represented by '0'.
	 */
	public String getPattern() {
		return pattern;
	}

	/**
	 * Sets the input pattern. Digits should be represented by '0' and the
	 * decimal point by '.'.
	 */
	public void setPattern(String pattern) {
		this.pattern = pattern;
		// Separate the pre-count and post-count from the pattern
		int separator = pattern.indexOf('.');
		// Only the first '.' splits the pattern; other characters are simply counted. For "00.0"
		// preCount is 2 and postCount 1; for "0000" preCount is 4 and postCount 0.
		preCount = separator == -1 ? pattern.length() : separator;
		postCount = separator == -1 ? 0 : pattern.length() - separator - 1;
		requestLayout();
		invalidate();
	}

	/**
	 * Sets whether input values are shown as passwords.
	 */
	public void setPassword(boolean password) {
		this.password = password;
		invalidate();
	}

	public String getValue() {
		return value;
	}

	public String getNormalizedValue() {
		return normValue;
	}

	/**
	 * Sets the value that is currently being input, limited to the pattern.
	 */
	public void setValue(String value) {
		// No check against the pattern is made here; the key handlers keep the length within
		// preCount and postCount.
		this.value = value;

		// Compute pre-value and post-value
		int separator = value.indexOf('.');
		preValue = separator == -1 ? value : value.substring(0, separator);
		postValue = separator == -1 ? "" : value.substring(separator + 1);

		// Compute normalized value
		normValue = preValue;
		// For "007.5" preValue is "007" and postValue "5", giving normValue "7.5"; an empty value
		// or "0." gives "0".
		normValue = normValue.replaceAll("^0+", "");
		if (normValue.length() == 0) normValue = "0";
		if (postValue.length() > 0) normValue += "." + postValue;

		invalidate();
	}

	@Override
	public void onNumericKeyPress(NumericKeyPad keyPad, int key) {
		// Digits fill the integer part first. Once it is full or a separator exists, they go to
		// the fraction part, and '.' is added automatically if missing. With pattern "00.0",
		// pressing 1, 2, 3 gives "1", "12", "12.3", and later presses are ignored.
		boolean hasDecimalPoint = (value.indexOf('.') != -1);
		if (!hasDecimalPoint && preValue.length() < preCount) {
			setValue(preValue + key);
		} else if (postValue.length() < postCount) {
			if (!hasDecimalPoint) {
				setValue(value + "." + key);
			} else {
				setValue(value + key);
			}
		}
	}

	@Override
	public void onBackspacePress(NumericKeyPad keyPad) {
		if (value.length() > 0) {
			String newValue = value.substring(0, value.length() - 1);
			// Drops a trailing separator only when it follows a full integer part. With pattern
			// "00.0", "12.3" becomes "12", but "1.5" becomes "1.".
			if (newValue.endsWith(".") && newValue.length() == preCount + 1) {
				newValue = newValue.substring(0, newValue.length() - 1);
			}
			setValue(newValue);
		}
	}

	@Override
	public void onDecimalPointPress(NumericKeyPad keyPad) {
		boolean hasDecimalPoint = (value.indexOf('.') != -1);
		if (hasDecimalPoint) return;
		// An empty integer part becomes "0." so the value always has a digit before the separator.
		if (preValue.length() == 0) {
			setValue("0.");
		} else {
			setValue(preValue + ".");
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Geometry is refreshed first because measureWidth and measureHeight come from
		// updateDrawProps; an EXACTLY spec keeps its size unchanged.
		if (drawPropsNeedsUpdate()) {
			updateDrawProps();
		}
		// Determine view width
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int mode = MeasureSpec.getMode(widthMeasureSpec);
		if (mode == MeasureSpec.UNSPECIFIED) {
			width = measureWidth;
		}
		else if (mode == MeasureSpec.AT_MOST) {
			if (measureWidth < width) {
				width = measureWidth;
			}
		}
		// Determine view height
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int hmode = MeasureSpec.getMode(heightMeasureSpec);
		if (hmode == MeasureSpec.UNSPECIFIED) {
			height = measureHeight;
		}
		else if (hmode == MeasureSpec.AT_MOST) {
			if (measureHeight < height) {
				height = measureHeight;
			}
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (drawPropsNeedsUpdate()) {
			updateDrawProps();
		}

		// Draw digit boxes
		for (Path path : digitBoxPaths) {
			canvas.drawPath(path, digitBoxPaint);
		}

		// Draw pre-decimal digits
		for (int i=0; i<preValue.length(); i++) {
			// Integer digits are right-aligned in their boxes: with preCount 4 and preValue "12",
			// digit 0 goes to box 2 and digit 1 to box 3.
			int pos = preCount + i - preValue.length();
			Rect rect = digitBoxRects.get(pos);
			String str = password ? "*" : preValue.substring(i, i+1);
			drawDigit(canvas, rect, str, digitNormalPaint);
		}
		if (!password && preValue.length() == 0) {
			Rect rect = digitBoxRects.get(preCount - 1);
			drawDigit(canvas, rect, "0", digitLightPaint);
		}

		// Draw decimal point
		boolean hasDecimalPoint = value.indexOf('.') != -1;
		if (postCount > 0) {
			// The icon takes the filled colour once a separator is typed or the integer part is
			// full, because the next digit then goes after it.
			if (hasDecimalPoint || preValue.length() >= preCount) {
				decimalIcon.setColorFilter(filledTextColor, PorterDuff.Mode.SRC_IN);
			} else {
				decimalIcon.setColorFilter(GREY_TEXT_COLOR,
						PorterDuff.Mode.SRC_IN);
			}
			decimalIcon.draw(canvas);
		}

		// Draw post-decimal digits
		for (int i=0; i<postValue.length(); i++) {
			// Fraction digits are left-aligned from box preCount.
			int pos = preCount + i;
			Rect rect = digitBoxRects.get(pos);
			String str = password ? "*" : postValue.substring(i, i+1);
			drawDigit(canvas, rect, str, digitNormalPaint);
		}
		if (!password && postValue.length() == 0 && postCount > 0) {
			Rect rect = digitBoxRects.get(preCount);
			drawDigit(canvas, rect, "0", digitLightPaint);
		}
	}

	private void drawDigit(Canvas canvas, Rect rect, String digit,
			TextPaint textPaint) {
		// The paints use centred alignment, so x is the box centre; every digit shares the
		// digitBase baseline.
		float x = rect.left + (float)rect.width()/2;
		canvas.drawText(digit, x, digitBase, textPaint);
	}

	private void updateDrawProps() {
		createDrawInputs();
		// Boxes are laid out left to right from the left padding, and the trailing space is
		// removed from the width. With 30 px boxes and 6 px spacing, two boxes end at left 72, so
		// measureWidth is 66.
		digitBase = getPaddingTop() + digitHeight;
		int left = getPaddingLeft();
		// Measure height
		measureHeight = digitBase + digitBoxSpace + getPaddingBottom();
		// Generate digit box rects
		digitBoxRects.clear();
		digitBoxPaths.clear();
		for (int i=0; i<preCount; i++) {
			addDigitBoxProps(left);
			left += digitBoxWidth + digitBoxSpace;
		}
		if (postCount == 0) {
			// Fraction digits are not used, stop here
			measureWidth = left - digitBoxSpace;
			return;
		}

		// Decimal point icon
		Resources res = getResources();
		int iconTop;
		if (drawInputs.decimal == ',') {
			// mutate keeps the colour filter set in onDraw from changing other users of the same
			// drawable.
			decimalIcon = ResourcesCompat.getDrawable(res, R.drawable.comma, null).mutate();
			// The icon is a decimalIconSize square whose top is placed commaBase or pointBase
			// above the baseline.
			iconTop = Math.round(digitBase - commaBase);
		} else {
			decimalIcon = ResourcesCompat.getDrawable(res, R.drawable.point, null).mutate();
			iconTop = Math.round(digitBase - pointBase);
		}
		int iconBottom = iconTop + decimalIconSize;
		int iconRight = left + decimalIconSize;
		decimalIcon.setBounds(left, iconTop, iconRight, iconBottom);
		// The first fraction box starts one spacing after the icon.
		left = iconRight + digitBoxSpace;

		// Fraction digits
		for (int i=0; i<postCount; i++) {
			addDigitBoxProps(left);
			left += digitBoxWidth + digitBoxSpace;
		}
		// Measure width
		measureWidth = left - digitBoxSpace;
	}

	private void addDigitBoxProps(int left) {
		int top = getPaddingTop();
		// The box reaches digitBoxSpace below the baseline, so its underline sits under the
		// digits.
		int bottom = digitBase + digitBoxSpace;
		int right = left + digitBoxWidth;
		// The path is inset by half the stroke width so the stroke, centred on the path, stays
		// inside the box.
		float strokeWidthF = ((float)digitBoxStrokeWidth) / 2;
		Rect rect = new Rect(left, top, right, bottom);
		digitBoxRects.add(rect);
		Path path = new Path();
		path.moveTo(left + strokeWidthF, bottom - strokeWidthF);
		path.lineTo(right - strokeWidthF, bottom - strokeWidthF);
		digitBoxPaths.add(path);
	}

	/**
	 * Records exactly the values that drawPropsNeedsUpdate compares; both must change together.
	 */
	private void createDrawInputs() {
		if (drawInputs == null) {
			drawInputs = new DrawInputs();
		}
		drawInputs.contentRect.left = getPaddingLeft();
		drawInputs.contentRect.top = getPaddingTop();
		drawInputs.contentRect.right = getWidth() - getPaddingRight();
		drawInputs.contentRect.bottom = getHeight() - getPaddingBottom();
		drawInputs.pattern = pattern;
		drawInputs.decimal = DecimalFormatSymbols.getInstance()
				.getDecimalSeparator();
	}

	/**
	 * Returns true if any snapshot field differs from the current state. The entered value is not
	 * compared because the geometry does not depend on it.
	 */
	private boolean drawPropsNeedsUpdate() {
		if (drawInputs == null) {
			return true;
		}
		else if (drawInputs.contentRect.left != getPaddingLeft()) {
			return true;
		}
		else if (drawInputs.contentRect.top != getPaddingTop()) {
			return true;
		}
		else if (drawInputs.contentRect.right != getWidth() -
				getPaddingRight()) {
			return true;
		}
		else if (drawInputs.contentRect.bottom != getHeight() -
				getPaddingBottom()) {
			return true;
		}
		else if (drawInputs.decimal != DecimalFormatSymbols.getInstance()
				.getDecimalSeparator()) {
			return true;
		}
		else if (!drawInputs.pattern.equals(pattern)) {
			return true;
		}
		return false;
	}

	private static class DrawInputs {
		public Rect contentRect = new Rect();
		public String pattern;
		public char decimal;
	}
}
