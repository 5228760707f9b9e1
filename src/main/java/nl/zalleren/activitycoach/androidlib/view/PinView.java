/*
 * Draws one box per PIN digit and puts an asterisk in the first pinFilled boxes, using the text
 * view's own paint. Box size, spacing and positions are rebuilt lazily by updateDrawProperties,
 * which both onMeasure and onDraw call. It redoes the work only when the DrawInputs snapshot
 * (padded content rect, text ascent and PIN length) differs from the last one. Each box is drawn
 * as a short bracket along its bottom edge, not a full outline.
 */
package nl.zalleren.activitycoach.androidlib.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.R;

/**
 * The pin view shows a box for each digit of a PIN, with an asterisk in each
 * filled box.
 */
public class PinView extends AppCompatTextView {
	// Both values are in dp
	private static final float BOX_STROKE_WIDTH = 2;
	/**
	 * How far the side strokes reach up from the bottom edge of a box.
	 */
	private static final float BOX_STROKE_HEIGHT = 6;

	/**
	 * rect is the pixel square of the box. baseline is its top plus the text ascent, so an
	 * asterisk's ascent fits inside the square.
	 */
	private class DigitBox {
		public Rect rect;
		public Path strokePath;
		public float baseline;
	}

	/**
	 * Snapshot of every value the box layout depends on. A change in any field triggers a full
	 * recompute.
	 */
	private class DrawInputs {
		public Rect contentRect;
		public float textHeight;
		public int pinLength;

		@Override
		public boolean equals(Object o) {
			if (o == this)
				return true;
			if (o == null || o.getClass() != getClass())
				return false;
			DrawInputs i = (DrawInputs)o;
			if (!contentRect.equals(i.contentRect))
				return false;
			if (Float.compare(textHeight, i.textHeight) != 0)
				return false;
			if (pinLength != i.pinLength)
				return false;
			return true;
		}

		@Override
		public int hashCode() {
			int result = contentRect.hashCode();
			// Matches equals, which uses Float.compare, so -0.0f and +0.0f differ in both.
			result = 31 * result + (textHeight != +0.0f ?
					Float.floatToIntBits(textHeight) : 0);
			result = 31 * result + pinLength;
			return result;
		}
	}

	private int pinLength = 4;
	private int pinFilled = 0;
	/**
	 * digitBoxSpace comes from a resource in init. The other two are set by updateDrawProperties.
	 */
	private int digitBoxSize, contentWidth, digitBoxSpace;
	private Paint boxPaint;
	private float boxStrokeHeight, boxStrokeWidth;
	/**
	 * Null until the first layout pass, so the first call always computes.
	 */
	private DrawInputs drawInputs = null;
	private List<DigitBox> digitBoxes = new ArrayList<>();

	public PinView(Context context) {
		super(context);
		init();
	}

	public PinView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PinView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		Resources res = getResources();
		DisplayMetrics metrics = res.getDisplayMetrics();
		digitBoxSpace = res.getDimensionPixelSize(R.dimen.minor_margin);
		boxPaint = new Paint();
		boxPaint.setColor(Color.BLACK);
		boxPaint.setStyle(Paint.Style.STROKE);
		// Converts dp to pixels. At density 2, the 2dp stroke becomes 4px and the 6dp bracket
		// height becomes 12px.
		boxStrokeWidth = metrics.density * BOX_STROKE_WIDTH;
		boxStrokeHeight = metrics.density * BOX_STROKE_HEIGHT;
		boxPaint.setStrokeWidth(boxStrokeWidth);
		boxPaint.setAntiAlias(false);
		boxPaint.setStrokeCap(Paint.Cap.SQUARE);
		boxPaint.setStrokeJoin(Paint.Join.MITER);
	}

	public int getPinLength() {
		return pinLength;
	}

	public void setPinLength(int pinLength) {
		this.pinLength = pinLength;
	}

	public int getPinFilled() {
		return pinFilled;
	}

	/**
	 * The value is not clamped, and onDraw compares i < pinFilled, so zero or a negative value
	 * leaves every box empty.
	 */
	public void setPinFilled(int pinFilled) {
		// Values above pinLength fill every box.
		this.pinFilled = pinFilled;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The view size may have changed since measuring, so the cached layout is checked again.
		updateDrawProperties();
		for (int i = 0; i < pinLength; i++) {
			// After updateDrawProperties, digitBoxes has exactly pinLength entries, because
			// pinLength is part of DrawInputs.
			DigitBox box = digitBoxes.get(i);
			if (i < pinFilled) {
				float x = box.rect.left + box.rect.width() / 2f;
				// Sets the alignment on the text view's shared paint, so later text drawing with
				// it is also centred.
				Paint paint = getPaint();
				paint.setTextAlign(Paint.Align.CENTER);
				canvas.drawText("*", x, box.baseline, paint);
			}
			canvas.drawPath(box.strokePath, boxPaint);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Only textHeight and pinLength feed contentWidth and digitBoxSize, so they are valid even
		// before the view has a size. With ascent 20.3, 4 digits and an 8px margin: box 21,
		// content 4*21+3*8 = 108.
		updateDrawProperties();
		int minWidth = contentWidth + getPaddingLeft() + getPaddingRight();
		int minHeight = digitBoxSize + getPaddingTop() + getPaddingBottom();

		// Gather inputs
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		// Measure width
		int width;
		if (widthMode == MeasureSpec.EXACTLY) {
			// Must be this size
			width = widthSize;
		} else if (widthMode == MeasureSpec.AT_MOST) {
			// Can't be bigger than...
			width = minWidth < widthSize ? minWidth : widthSize;
		} else {
			// Be whatever you want
			width = minWidth;
		}

		// Measure height
		int height;
		if (heightMode == MeasureSpec.EXACTLY) {
			// Must be this size
			height = heightSize;
		} else if (heightMode == MeasureSpec.AT_MOST) {
			// Can't be bigger than...
			height = minHeight < heightSize ? minHeight : heightSize;
		} else {
			// Be whatever you want
			height = minHeight;
		}

		setMeasuredDimension(width, height);
	}

	private void updateDrawProperties() {
		DrawInputs currentInputs = getDrawInputs();
		// Unchanged inputs keep the existing boxes and paths.
		if (this.drawInputs != null && this.drawInputs.equals(currentInputs))
			return;
		this.drawInputs = currentInputs;

		// Rounds up so the whole ascent fits. An ascent of 20.3 gives 21px boxes.
		this.digitBoxSize = (int)Math.ceil(currentInputs.textHeight);
		this.contentWidth = this.digitBoxSize * pinLength + (pinLength - 1) *
				this.digitBoxSpace;

		// Centres the row in the padded area with integer division. If the row is wider, the
		// offset goes negative: a width of 100 with content 108 starts 4px left of the padding.
		int contentX = drawInputs.contentRect.left + (drawInputs.contentRect.width() -
				this.contentWidth) / 2;
		int contentY = drawInputs.contentRect.top + (drawInputs.contentRect.height() -
				this.digitBoxSize) / 2;
		digitBoxes.clear();
		for (int i = 0; i < pinLength; i++) {
			DigitBox box = new DigitBox();
			int boxX = contentX + i * (this.digitBoxSize + this.digitBoxSpace);
			box.rect = new Rect(boxX, contentY, boxX + digitBoxSize, contentY +
					digitBoxSize);
			box.baseline = box.rect.top + drawInputs.textHeight;
			digitBoxes.add(box);

			// Strokes are centred on the path, so the path is inset by half the stroke width. The
			// square caps set in init then reach the rect edges.
			float boxStrokeLeft = box.rect.left + boxStrokeWidth / 2f;
			float boxStrokeRight = box.rect.right - boxStrokeWidth / 2f;
			// The side strokes rise boxStrokeHeight from the bottom, measured to the outer edge of
			// the stroke.
			float boxStrokeTop = box.rect.bottom - boxStrokeHeight +
					boxStrokeWidth / 2f;
			float boxStrokeBottom = box.rect.bottom - boxStrokeWidth / 2f;
			box.strokePath = new Path();
			// Open-topped path: down the left side, across the bottom, up the right side.
			box.strokePath.moveTo(boxStrokeLeft, boxStrokeTop);
			box.strokePath.lineTo(boxStrokeLeft, boxStrokeBottom);
			box.strokePath.lineTo(boxStrokeRight, boxStrokeBottom);
			box.strokePath.lineTo(boxStrokeRight, boxStrokeTop);
		}
	}

	private DrawInputs getDrawInputs() {
		DrawInputs inputs = new DrawInputs();
		Paint paint = getPaint();
		Paint.FontMetrics metrics = paint.getFontMetrics();
		inputs.contentRect = new Rect(getPaddingLeft(), getPaddingTop(),
				getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
		// The ascent is negative, so its negation is the text height above the
		// baseline
		inputs.textHeight = -metrics.ascent;
		inputs.pinLength = pinLength;
		return inputs;
	}
}
