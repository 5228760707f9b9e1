package nl.zalleren.activitycoach.androidlib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.view.ViewCompat;

import eu.woolplatform.utils.geom.Point;
import eu.woolplatform.utils.geom.Polygon;
import eu.woolplatform.utils.geom.Rect;

import nl.zalleren.activitycoach.androidlib.R;

/**
 * A text view that allows text with an arbitrary rotation.
 */
public class RotatedTextView extends AppCompatTextView {
	/**
	 * Angle in degrees, read from the textRotation attribute or set by setTextRotation(). Angles
	 * that differ by whole turns, such as -90 and 270, count as equal when checking whether draw
	 * properties need updating.
	 */
	private float textRotation = 0f;

	/**
	 * Size of the rotated text's bounding box plus padding, used by onMeasure() when the spec
	 * allows it.
	 */
	private int prefMeasureWidth;
	private int prefMeasureHeight;
	private StaticLayout textLayout;
	/**
	 * Where the rotated layout's top-left corner lands in view coordinates. onDraw() translates
	 * the canvas to this point before rotating.
	 */
	private float textDx;
	private float textDy;

	/**
	 * Stays null until the first measure or draw, which forces updateDrawProps() to run once.
	 */
	private DrawInputs drawInputs = null;

	public RotatedTextView(@NonNull Context context) {
		super(context);
		init(context, null);
	}

	public RotatedTextView(@NonNull Context context,
						   @Nullable AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}
	
	public RotatedTextView(@NonNull Context context,
						   @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}
	
	private void init(Context context, AttributeSet attrs) {
		if (attrs != null) {
			// Without the attribute, the rotation stays 0.
			TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
					R.styleable.RotatedTextView, 0, 0);
			textRotation = a.getFloat(R.styleable.RotatedTextView_textRotation,
					textRotation);
			a.recycle();
		}
	}

	/**
	 * Returns the text rotation in degrees for when the text is drawn.
	 * 
	 * @return the text rotation in degrees
	 */
	public float getTextRotation() {
		return textRotation;
	}
	
	/**
	 * Sets the text rotation in degrees for when the text is drawn.
	 * 
	 * @param textRotation the text rotation in degrees
	 */
	public void setTextRotation(float textRotation) {
		// drawPropsNeedUpdate() compares the normalized angle, so the new measure and draw rebuild
		// the props.
		this.textRotation = textRotation;
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The preferred size comes from updateDrawProps(), so it must run before the spec is
		// resolved. Before the first layout, getWidth() and getHeight() are 0. Once the real size
		// is known, the content rect differs and onDraw() runs the update again.
		if (drawPropsNeedUpdate()) {
			updateDrawProps();
		}

		int width;
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		// UNSPECIFIED takes the preferred size, AT_MOST takes the smaller of preferred and limit,
		// and EXACTLY takes the spec size.
		if (widthMode == MeasureSpec.UNSPECIFIED) {
			width = prefMeasureWidth;
		} else if (widthMode == MeasureSpec.AT_MOST) {
			if (prefMeasureWidth < widthSize) {
				width = prefMeasureWidth;
			} else {
				width = widthSize;
			}
		} else {
			width = widthSize;
		}
		
		int height;
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		if (heightMode == MeasureSpec.UNSPECIFIED) {
			height = prefMeasureHeight;
		} else if (heightMode == MeasureSpec.AT_MOST) {
			if (prefMeasureHeight < heightSize) {
				height = prefMeasureHeight;
			} else {
				height = heightSize;
			}
		} else {
			height = heightSize;
		}
		
		setMeasuredDimension(width, height);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (drawPropsNeedUpdate()) {
			updateDrawProps();
		}

		canvas.save();
		// Canvas transforms apply to the drawn content in reverse order. The text is rotated about
		// its own origin and then moved, so that origin ends up at (textDx, textDy).
		canvas.translate(textDx, textDy);
		canvas.rotate(textRotation);
		textLayout.draw(canvas);
		canvas.restore();
	}

	private StaticLayout createTextLayout(int widthLimit) {
		TextPaint textPaint = getPaint();
		// StaticLayout draws with the paint's own color, so the current text color is copied into
		// it first.
		textPaint.setColor(getCurrentTextColor());
		return new StaticLayout(getTransformedText(), textPaint, widthLimit,
				getGravityAlignment(), 1f, 0f, true);
	}

	private Layout.Alignment getGravityAlignment() {
		int gravity = getGravity();
		// START and LEFT are checked before END and RIGHT. A gravity that has both left and right
		// bits is therefore aligned to the start.
		if ((gravity & Gravity.START) == Gravity.START ||
				(gravity & Gravity.LEFT) == Gravity.LEFT) {
			return Layout.Alignment.ALIGN_NORMAL;
		} else if ((gravity & Gravity.END) == Gravity.END ||
				(gravity & Gravity.RIGHT) == Gravity.RIGHT) {
			return Layout.Alignment.ALIGN_OPPOSITE;
		} else {
			return Layout.Alignment.ALIGN_CENTER;
		}
	}

	/**
	 * Resolves START and END to absolute LEFT or RIGHT using the layout direction. Gravity.CENTER
	 * is returned as a marker for "neither side", and the switch in updateDrawProps() matches on
	 * it.
	 */
	private int getHorizontalAlignment() {
		int layoutDirection = ViewCompat.getLayoutDirection(this);
		int gravity = getGravity();
		if ((gravity & Gravity.START) == Gravity.START) {
			if (layoutDirection == ViewCompat.LAYOUT_DIRECTION_RTL) {
				return Gravity.RIGHT;
			} else {
				return Gravity.LEFT;
			}
		} else if ((gravity & Gravity.END) == Gravity.END) {
			if (layoutDirection == ViewCompat.LAYOUT_DIRECTION_RTL) {
				return Gravity.LEFT;
			} else {
				return Gravity.RIGHT;
			}
		} else if ((gravity & Gravity.LEFT) == Gravity.LEFT) {
			return Gravity.LEFT;
		} else if ((gravity & Gravity.RIGHT) == Gravity.RIGHT) {
			return Gravity.RIGHT;
		} else {
			return Gravity.CENTER;
		}
	}

	private int getVerticalAlignment() {
		int gravity = getGravity();
		// TOP is checked first, so a gravity with both top and bottom bits, such as FILL_VERTICAL,
		// is treated as top.
		if ((gravity & Gravity.TOP) == Gravity.TOP) {
			return Gravity.TOP;
		} else if ((gravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
			return Gravity.BOTTOM;
		} else {
			return Gravity.CENTER;
		}
	}
	
	/**
	 * Set draw properties for showing the rotated text view.
	 */
	private void updateDrawProps() {
		// Snapshots the inputs before computing, so that later checks compare against the state
		// these props were built from.
		createDrawInputs();

		// Get the maximum line width
		StaticLayout textLayout = createTextLayout(Integer.MAX_VALUE);
		float maxWidth = 0f;
		for (int i=0; i<textLayout.getLineCount(); i++) {
			float lineWidth = textLayout.getLineWidth(i);
			if (lineWidth > maxWidth) {
				maxWidth = lineWidth;
			}
		}

		// Re-create text layout with the new width limit
		textLayout = createTextLayout((int)Math.ceil(maxWidth));
		this.textLayout = textLayout;

		// Get the width and height of the text layout
		int width = textLayout.getWidth();
		int height = textLayout.getHeight();

		// Create a polygon representing the text bounds
		Polygon poly = new Polygon(new Point(0, 0), new Point(width, 0),
				new Point(width, height), new Point(0, height));

		// Rotate the polygon
		poly.rotate(textRotation);

		// Set preferred measurements
		Rect polyBounds = poly.getBounds();
		// For example, a 100x20 layout at 90 degrees has 20x100 bounds, and the padding is added
		// to that.
		this.prefMeasureWidth = (int) Math.ceil(polyBounds.getWidth()) +
				getPaddingLeft() + getPaddingRight();
		this.prefMeasureHeight = (int) Math.ceil(polyBounds.getHeight()) +
				getPaddingTop() + getPaddingBottom();

		// Translate the polygon so that it is in place
		android.graphics.Rect viewBounds = drawInputs.contentRect;
		// polyBounds still holds the bounds from before the offset. Both switches measure against
		// it, and a horizontal shift leaves the top and bottom unchanged. For example, with
		// content left 10, width 200, poly width 50 and poly left -30, CENTER shifts by 115, so
		// the new left is 85 and the center is 110. The shift can be negative when the box is
		// larger than the content rect.
		switch (getHorizontalAlignment()) {
			case Gravity.CENTER:
				poly.offset(viewBounds.left + (viewBounds.width() - polyBounds.getWidth()) / 2 -
						polyBounds.getLeft(), 0);
				break;
			case Gravity.RIGHT:
				poly.offset(viewBounds.right - polyBounds.getRight(), 0);
				break;
			default:
				poly.offset(viewBounds.left - polyBounds.getLeft(), 0);
				break;
		}
		switch (getVerticalAlignment()) {
			case Gravity.CENTER:
				poly.offset(0, viewBounds.top + (viewBounds.height() -
						polyBounds.getHeight()) / 2 - polyBounds.getTop());
				break;
			case Gravity.BOTTOM:
				poly.offset(0, viewBounds.bottom - polyBounds.getBottom());
				break;
			default:
				poly.offset(0, viewBounds.top - polyBounds.getTop());
				break;
		}

		// Get the first point of the polygon. This is the offset we use to
		// translate the rotated text layout in onDraw().
		Point firstPoint = poly.getPoints().get(0);
		this.textDx = (float)firstPoint.getX();
		this.textDy = (float)firstPoint.getY();
	}

	/**
	 * Create an object that describes the inputs for re-drawing this view.
	 */
	private void createDrawInputs() {
		drawInputs = new DrawInputs();
		drawInputs.text = getTransformedText();
		// Stores a copy with the current text color, because getPaint() returns the same object
		// after a change of text size, color or typeface.
		drawInputs.paint = new TextPaint(getPaint());
		drawInputs.paint.setColor(getCurrentTextColor());
		drawInputs.textRotation = getTextRotation();
		drawInputs.gravity = getGravity();
		// Uses the current width and height, so this rect is empty until the view has been laid
		// out.
		drawInputs.contentRect = new android.graphics.Rect(getPaddingLeft(), getPaddingTop(),
				getWidth()-getPaddingRight(), getHeight()-getPaddingBottom());
	}
	
	/**
	 * Checks whether the view state has changed so that the draw properties
	 * need to be updated.
	 * 
	 * @return whether the draw properties need to be updated
	 */
	private boolean drawPropsNeedUpdate() {
		if (drawInputs == null) {
			return true;
		} else if (!drawInputs.text.equals(getTransformedText())) {
			return true;
		} else if (drawInputs.paint.getTextSize() != getTextSize() ||
				drawInputs.paint.getColor() != getCurrentTextColor() ||
				drawInputs.paint.getTypeface() != getTypeface()) {
			return true;
		} else if (Float.compare(getNormalizedRotation(drawInputs.textRotation),
				getNormalizedRotation(textRotation)) != 0) {
			return true;
		} else if (drawInputs.gravity != getGravity()) {
			return true;
		} else if (drawInputs.contentRect.left != getPaddingLeft()) {
			return true;
		} else if (drawInputs.contentRect.top != getPaddingTop()) {
			return true;
		} else if (drawInputs.contentRect.right != getWidth()-getPaddingRight()) {
			return true;
		} else if (drawInputs.contentRect.bottom !=
				getHeight()-getPaddingBottom()) {
			return true;
		} else {
			return false;
		}
	}

	private CharSequence getTransformedText() {
		CharSequence text = getText();
		TransformationMethod transformationMethod = getTransformationMethod();
		if (transformationMethod != null) {
			text = transformationMethod.getTransformation(text, this);
		}
		return text;
	}

	private float getNormalizedRotation(float rotation) {
		// Java % keeps the sign of the dividend, so a negative rest is lifted by one turn. For
		// example, -450 becomes -90 and then 270, and 360 becomes 0.
		rotation %= 360f;
		if (rotation < 0f) rotation += 360f;
		return rotation;
	}

	/**
	 * Describes the properties that are used in onDraw() of this view.
	 */
	private class DrawInputs {
		public CharSequence text;
		public TextPaint paint;
		public float textRotation;
		public int gravity;
		public android.graphics.Rect contentRect;
	}
}
