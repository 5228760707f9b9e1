package nl.zalleren.activitycoach.androidlib.view.scaled;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import nl.zalleren.activitycoach.androidlib.R;

/**
 * This text view diminishes the font until the text fits the view size, and
 * then switches to another colour so that scaled down text can easily be
 * distinguished from not scaled down text.
 *
 * <p>Default padding is scaled to the screen when this view is created, but
 * padding can be set by the user using {@link #setPadding(int, int, int, int)},
 * {@link #setPaddingRelative(int, int, int, int)}, etc.
 *
 * <p>This text view ignores padding in text alignment (e.g.
 * {@link #setGravity(int)} with {@link Gravity#CENTER_HORIZONTAL}).
 */
public class ScaledToFitTextView extends AppCompatTextView {
	private TextPaint paint;
	private CharSequence textToPaint;
	private StaticLayout staticLayout = null;
	private ScaledViewUtils scaleUtils;

	private Integer scaledDownTextColor = null;

	public ScaledToFitTextView(Context context) {
		super(context);
		init(context, null);
	}

	public ScaledToFitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public ScaledToFitTextView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	/**
	 * The paint is separate from TextView's own paint, so shrinking never changes the size
	 * reported by getTextSize().
	 */
	private void init(Context context, AttributeSet attrs) {
		scaleUtils = new ScaledViewUtils(context);
		paint = new TextPaint();
		// Enable anti aliasing
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		if (attrs == null) return;
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.ScaledToFitTextView, 0, 0);
		for (int i=0; i<a.getIndexCount(); i++) {
			int attrIndex = a.getIndex(i);
			// XML gives a dimension in pixels. At density 3, "16dp" resolves to 48 px, which
			// converts back to 16 scaled units, so a dp value in XML is read as scaled units.
			if (attrIndex == R.styleable.ScaledToFitTextView_scaledTextSize) {
				float textSize = a.getDimension(attrIndex, 0);
				setScaledTextSize(scaleUtils.sizeResPxToScaled(textSize));
			} else if (attrIndex ==
					R.styleable.ScaledToFitTextView_scaledDownTextColor) {
				// Without a colour value the attribute falls back to the text colour that is
				// current at this point.
				setScaledDownTextColor(a.getColor(attrIndex,
						getCurrentTextColor()));
			}
		}
		a.recycle();
		// Runs after the other attributes, and scaled padding overrides any padding set from XML.
		scaleUtils.initScaledPadding(this, "ScaledToFitTextView", attrs);
	}

	/**
	 * Returns the scaled text size (standard normalized screen dp; see
	 * {@link ScaledViewUtils#NORM_SCREEN_WIDTH}).
	 *
	 * @return the scaled text size
	 */
	public float getScaledTextSize() {
		return scaleUtils.sizePxToScaled(getTextSize());
	}

	/**
	 * Sets the text size to the specified scaled (pixel-independent)
	 * value.
	 *
	 * @param size the scaled text size (normalized screen dp; see {@link
	 *             ScaledViewUtils#NORM_SCREEN_WIDTH})
	 */
	public void setScaledTextSize(float size) {
		setTextSize(TypedValue.COMPLEX_UNIT_PX,
				scaleUtils.sizeScaledToPx(size));
	}

	/**
	 * Returns the text colour when the text doesn't fit the view size and it is
	 * scaled down. Null means normal text colour.
	 *
	 * @return the scaled down text color or null
	 */
	public Integer getScaledDownTextColor() {
		return scaledDownTextColor;
	}

	/**
	 * Sets the text colour when the text doesn't fit the view size and it is
	 * scaled down. Null means normal text colour.
	 *
	 * @param scaledDownTextColor the scaled down text color or null
	 */
	public void setScaledDownTextColor(Integer scaledDownTextColor) {
		this.scaledDownTextColor = scaledDownTextColor;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Text and size are read again on every measure pass, so changes made with setText or
		// setTextSize since the last pass are included.
		initPaint();

		// Calculate the view's whole size including padding
		int width = (int)Math.ceil(paint.measureText(textToPaint,
				0, textToPaint.length())) + getPaddingLeft() +
				getPaddingRight();
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		if (widthMode == MeasureSpec.EXACTLY || (widthMode ==
				MeasureSpec.AT_MOST && width >= widthSize)) {
			width = widthSize;
		}

		// The layout is built for the content width, so the height below includes line wrapping at
		// that width.
		createStaticLayout(width - getPaddingLeft() - getPaddingRight());
		int height = staticLayout.getHeight() + getPaddingTop() +
				getPaddingBottom();
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		if (heightMode == MeasureSpec.EXACTLY || (heightMode ==
				MeasureSpec.AT_MOST && height >= heightSize)) {
			height = heightSize;
		}

		setMeasuredDimension(width, height);
	}

	private void createStaticLayout(int width) {
		// START and END are kept relative by the mask below. LEFT and RIGHT are absolute, so they
		// are mapped through the layout direction. Any other value, including START, falls back to
		// ALIGN_NORMAL.
		boolean ltr = (getLayoutDirection() == View.LAYOUT_DIRECTION_LTR);
		Layout.Alignment textAlignment = Layout.Alignment.ALIGN_NORMAL;
		int gravity = getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK;
		if (gravity == Gravity.CENTER_HORIZONTAL) {
			textAlignment = Layout.Alignment.ALIGN_CENTER;
		} else if (gravity == Gravity.END) {
			textAlignment = Layout.Alignment.ALIGN_OPPOSITE;
		} else if (gravity == Gravity.LEFT) {
			if (ltr) {
				textAlignment = Layout.Alignment.ALIGN_NORMAL;
			} else {
				textAlignment = Layout.Alignment.ALIGN_OPPOSITE;
			}
		} else if (gravity == Gravity.RIGHT) {
			if (ltr) {
				textAlignment = Layout.Alignment.ALIGN_OPPOSITE;
			} else {
				textAlignment = Layout.Alignment.ALIGN_NORMAL;
			}
		}
		staticLayout = new StaticLayout(textToPaint, paint, width,
				textAlignment, getLineSpacingMultiplier(),
				getLineSpacingExtra(), true);
	}

	/**
	 * Applies the transformation method so the drawn text matches what TextView would show, for
	 * example all-caps or password dots. Resetting the paint size here makes every draw start
	 * again from the full text size before shrinking.
	 */
	private void initPaint() {
		textToPaint = getText();
		TransformationMethod transformationMethod = getTransformationMethod();
		if (transformationMethod != null) {
			textToPaint = transformationMethod.getTransformation(textToPaint,
					this);
		}

		paint.setTextSize(getTextSize());
		paint.setTypeface(getTypeface());
	}

	/**
	 * Shrinks only the paint's own size, never the view's text size, so getTextSize() keeps the
	 * configured value. Each step goes to the next whole pixel below: 14.6 becomes 14, and 14
	 * becomes 13. Stops once the wrapped layout fits the height, or at size 0 even if it still
	 * overflows. Returns true if any step was taken.
	 */
	private boolean scaleToFit(int width, int height) {
		boolean scaled = false;
		while (paint.getTextSize() > 0 && staticLayout.getHeight() > height) {
			int newTextSize = (int)Math.floor(paint.getTextSize());
			if (newTextSize == paint.getTextSize()) newTextSize--;
			paint.setTextSize(newTextSize);
			createStaticLayout(width);
			scaled = true;
		}
		return scaled;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Only the content area counts. Padding is excluded from both the fit test and the text
		// alignment.
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();

		initPaint();
		createStaticLayout(width);
		boolean scaledDown = scaleToFit(width, height);
		// Colour is set again on every draw, so text that fits again goes back to the normal
		// colour.
		if (scaledDown && scaledDownTextColor != null) {
			paint.setColor(scaledDownTextColor);
		} else {
			paint.setColor(getCurrentTextColor());
		}

		canvas.save();
		canvas.translate(getPaddingLeft(), getPaddingTop());
		staticLayout.draw(canvas);
		canvas.restore();
	}
}
