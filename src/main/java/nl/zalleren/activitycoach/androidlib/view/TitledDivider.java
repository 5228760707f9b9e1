package nl.zalleren.activitycoach.androidlib.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import androidx.appcompat.widget.AppCompatTextView;

import nl.zalleren.activitycoach.androidlib.R;

/**
 * A text view that displays user provided text as a (small-size) label centered in a horizontal line with a border.
 * There are defined horizontal and vertical margins between the text and the border. The background of the area
 * behind the text is set to a transparent color by default. The text color is read from the XML attribute for the text
 * view. The other properties can be set using XML attributes.
 */
public class TitledDivider extends AppCompatTextView {
	private static final float STROKE_WIDTH = 1;
	
	private static final float VERTICAL_MARGIN = 4;
	private static final float HORIZONTAL_MARGIN = 8;

	/** The stroke paint for the border of the container and lines. */
	private Paint strokePaint;
	/** The paint for the background of the label container. */
	private Paint textBackgroundPaint;
	/** The paint for the label text. */
	private TextPaint textPaint;

	/** The stroke width for the border of the container and lines. */
	private float strokeWidth;

	/** The height of the label text (without margins). */
	private int textHeight;

	/** The left margin for the content. */
	private int leftMargin;
	/** The right margin for the content. */
	private int rightMargin;
	/** The top margin for the content. */
	private int topMargin;
	/** The bottom margin for the content. */
	private int bottomMargin;

	/** The label container height. */
	private int labelContainerHeight;
	/** The label container width. */
	private int labelContainerWidth;

	/** The label container rectangle. */
	private RectF labelContainer;
	/** The left start of the left line. */
	private float leftStart;
	/** The right end of the left line. */
	private float leftEnd;
	/** The left start of the right line. */
	private float rightStart;
	/** The right end of the right line. */
	private float rightEnd;
	/** The Y position of the line. */
	private float linePos;
	/** The corner radius of the label container. */
	private float labelCornerRadius;

	/** The text X position. */
	private float textX;
	/** The text Y position. */
	private float textY;
	/** The text layout. */
	private StaticLayout textLayout;

	/** The inputs that were used to generate the current draw properties from ({@link #updateDrawProperties()}). */
	private DrawInputs drawInputs = null;
	
	public TitledDivider(Context context) {
		super(context);
		
		init(null);
	}

	public TitledDivider(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init(attrs);
	}

	public TitledDivider(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		
		init(attrs);
	}

	/**
	 * Reads stroke color, stroke width and text background color from XML. Without attributes the
	 * stroke is grey and 1 dp wide and the background is transparent. The text color is copied
	 * from the text view once, here.
	 */
	private void init(AttributeSet attrs) {
		Resources res = getResources();
		DisplayMetrics metrics = res.getDisplayMetrics();

		int strokeColor = res.getColor(R.color.mid_light_grey_1);
		float strokeWidth = metrics.density * STROKE_WIDTH;
		int textBackgroundColor = Color.TRANSPARENT;

		if (attrs != null) {
			TypedArray attributes = getContext().getTheme().obtainStyledAttributes(attrs,
					R.styleable.TitledDivider, 0, 0);

			strokeColor = attributes.getColor(R.styleable.TitledDivider_android_strokeColor, strokeColor);
			strokeWidth = attributes.getDimension(R.styleable.TitledDivider_strokeDimension, strokeWidth);
			textBackgroundColor = attributes.getColor(R.styleable.TitledDivider_textBackgroundColor,
					textBackgroundColor);
			attributes.recycle();
		}
		
		// Padding is folded into the margins here, using the padding as it is at construction. At
		// density 2 the top and bottom margins are 8 px each and the left and right margins 16 px
		// each, before padding.
		this.topMargin = Math.round(VERTICAL_MARGIN * metrics.density) + getPaddingTop();
		this.bottomMargin = Math.round(VERTICAL_MARGIN * metrics.density) + getPaddingBottom();
		this.leftMargin = Math.round(HORIZONTAL_MARGIN * metrics.density) + getPaddingLeft();
		this.rightMargin = Math.round(HORIZONTAL_MARGIN * metrics.density) + getPaddingRight();
		
		textPaint = new TextPaint();
		textPaint.setAntiAlias(true);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextSize(res.getDimension(R.dimen.small_text_size));
		textPaint.setColor(getCurrentTextColor());
		textBackgroundPaint = new Paint();
		textBackgroundPaint.setAntiAlias(true);
		textBackgroundPaint.setStyle(Paint.Style.FILL);
		textBackgroundPaint.setColor(textBackgroundColor);
		// Remember the height of the text so we can use it as the height of the label
		textHeight = -textPaint.getFontMetricsInt().top;

		this.strokeWidth = strokeWidth;
		strokePaint = new Paint();
		strokePaint.setAntiAlias(true);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setColor(strokeColor);
		strokePaint.setStrokeCap(Paint.Cap.BUTT);
		strokePaint.setStrokeWidth(strokeWidth);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		updateDrawProperties();

		int width, height;
		
		int specWidth = MeasureSpec.getSize(widthMeasureSpec);
		int specHeightWidth = MeasureSpec.getMode(widthMeasureSpec);
		// The view asks for the label container size. With no limit, or with an AT_MOST limit
		// larger than the container, the container size is used; otherwise the spec size is used.
		// The lines fill whatever width is left beside the label.
		if (specHeightWidth == MeasureSpec.UNSPECIFIED || (specHeightWidth == MeasureSpec.AT_MOST &&
				labelContainerWidth < specWidth)) {
			width = labelContainerWidth;
		} else {
			width = specWidth;
		}
		
		int specHeight = MeasureSpec.getSize(heightMeasureSpec);
		int specHeightMode = MeasureSpec.getMode(heightMeasureSpec);
		if (specHeightMode == MeasureSpec.UNSPECIFIED || (specHeightMode == MeasureSpec.AT_MOST &&
				labelContainerHeight < specHeight)) {
			height = labelContainerHeight;
		} else {
			height = specHeight;
		}
		
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		updateDrawProperties();
		
		canvas.drawLine(leftStart, linePos, leftEnd, linePos, strokePaint);
		canvas.drawLine(rightStart, linePos, rightEnd, linePos, strokePaint);
		
		// Background first and border second, so the border is drawn over the fill.
		canvas.drawRoundRect(labelContainer, labelCornerRadius, labelCornerRadius, textBackgroundPaint);
		canvas.drawRoundRect(labelContainer, labelCornerRadius, labelCornerRadius, strokePaint);
		
		canvas.save();
		canvas.translate(textX, textY);
		textLayout.draw(canvas);
		canvas.restore();
	}

	private void updateDrawProperties() {
		DrawInputs newInputs = getDrawInputs();
		// Runs from both onMeasure and onDraw, and recomputes only when the text or the view size
		// has changed. During the first measure the view size is usually still 0×0, so the
		// positions are computed again at draw time. The container size depends only on the text
		// and the margins.
		if (this.drawInputs != null && this.drawInputs.equals(newInputs)) return;
		this.drawInputs = newInputs;
		
		float textWidth = StaticLayout.getDesiredWidth(drawInputs.text, textPaint);
		
		labelContainerHeight = topMargin + textHeight + bottomMargin;
		// The text width is rounded up. Example: a 50.3 px wide text at density 2 with no padding
		// gives 51 + 16 + 16 = 83 px.
		labelContainerWidth = (int) Math.ceil(textWidth) + leftMargin + rightMargin;
		
		// Centres the container in the view. Integer division rounds down, so a 300 px wide view
		// with an 83 px container gives labelX = 108.
		int labelX = drawInputs.contentRect.left + (drawInputs.contentRect.width() - labelContainerWidth) / 2;
		int labelY = drawInputs.contentRect.top + (drawInputs.contentRect.height() - labelContainerHeight) / 2;

		leftStart = drawInputs.contentRect.left;
		leftEnd = labelX;
		rightStart = labelX + labelContainerWidth;
		rightEnd = drawInputs.contentRect.right;
		linePos = labelY + labelContainerHeight / 2f;
		// Inset by half the stroke width so the stroked border stays inside the container bounds.
		// Using half the height as the corner radius gives fully rounded ends.
		labelContainer =
				new RectF(labelX + strokeWidth / 2, labelY + strokeWidth / 2, labelX + labelContainerWidth -
						strokeWidth / 2, labelY + labelContainerHeight - strokeWidth / 2);
		labelCornerRadius = labelContainer.height() / 2;
		
		// The layout width is the rounded-up text width, so the label stays on one line.
		textLayout = new StaticLayout(drawInputs.text, textPaint, (int) Math.ceil(textWidth),
				Layout.Alignment.ALIGN_CENTER, 1, 0, false);
		textX = labelX + leftMargin;
		textY = labelY + topMargin;
	}
	
	private DrawInputs getDrawInputs() {
		DrawInputs inputs = new DrawInputs();

		inputs.contentRect = new Rect(0, 0, getWidth(), getHeight());
		// The text is drawn upper-cased. The cache key holds the upper-cased string and the full
		// view bounds, because padding is already part of the margins.
		inputs.text = getText().toString().toUpperCase();
		
		return inputs;
	}
	
	/**
	 * Cache key for updateDrawProperties. getDrawInputs always sets both fields, so equals and
	 * hashCode assume they are non-null.
	 */
	private class DrawInputs {
		public Rect contentRect;
		public String text;

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			DrawInputs that = (DrawInputs) o;
			if (!text.equals(that.text)) return false;
			return contentRect.equals(that.contentRect);
		}

		@Override
		public int hashCode() {
			int result;
			result = contentRect.hashCode();
			result = 31 * result + text.hashCode();
			return result;
		}
	}
}
