/*
 * Shows one of two drawables depending on the button's checked state: drawableOn when checked,
 * drawableOff otherwise. The drawables come from XML attributes in init or from the setters.
 * onMeasure asks for room for the larger of the two images plus padding, and onDraw scales the
 * chosen image to fit the padded area, keeping its aspect ratio and centering it.
 */
package nl.zalleren.activitycoach.androidlib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import nl.zalleren.activitycoach.androidlib.R;

/**
 * An image view that toggles between two images that can be specified using XML attributes (drawableOn and drawableOff).
 */
public class ToggleImageView extends CompoundButton {
	private Drawable drawableOn = null;
	private Drawable drawableOff = null;
	private final Rect contentRect = new Rect();

	public ToggleImageView(Context context) {
		super(context);

		init(context, null);
	}

	public ToggleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context, attrs);
	}

	public ToggleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		// Without attributes, as with the code-only constructor, both drawables stay null and
		// nothing is drawn until a setter supplies one.
		if (attrs == null) return;

		TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ToggleImageView,
				0, 0);

		// Only attributes actually set in XML are visited, so an absent one leaves its drawable
		// null.
		for (int i = 0; i < attributes.getIndexCount(); i++) {
			int attr = attributes.getIndex(i);
			if (attr == R.styleable.ToggleImageView_drawableOn) {
				drawableOn = attributes.getDrawable(attr);
			} else if (attr == R.styleable.ToggleImageView_drawableOff) {
				drawableOff = attributes.getDrawable(attr);
			}
		}
		attributes.recycle();
	}

	public Drawable getDrawableOn() {
		return drawableOn;
	}

	public void setDrawableOn(Drawable drawableOn) {
		this.drawableOn = drawableOn;
	}

	public Drawable getDrawableOff() {
		return drawableOff;
	}

	public void setDrawableOff(Drawable drawableOff) {
		this.drawableOff = drawableOff;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Width and height are maximised separately, so drawableOn 24x24 and drawableOff 32x16
		// give 32x24 before padding.
		int maxWidth = 0;
		int maxHeight = 0;
		if (drawableOn != null) {
			maxWidth = drawableOn.getIntrinsicWidth();
			maxHeight = drawableOn.getIntrinsicHeight();
		}
		if (drawableOff != null) {
			if (drawableOff.getIntrinsicWidth() > maxWidth) maxWidth = drawableOff.getIntrinsicWidth();
			if (drawableOff.getIntrinsicHeight() > maxHeight) maxHeight = drawableOff.getIntrinsicHeight();
		}

		maxWidth += getPaddingStart() + getPaddingEnd();
		maxHeight += getPaddingTop() + getPaddingBottom();

		int width, height;

		int specWidth = MeasureSpec.getSize(widthMeasureSpec);
		int specHeightWidth = MeasureSpec.getMode(widthMeasureSpec);
		// UNSPECIFIED, or AT_MOST with room to spare, takes the image size; EXACTLY, or AT_MOST
		// when the image would not fit, takes the spec size. This result replaces what
		// super.onMeasure set above.
		if (specHeightWidth == MeasureSpec.UNSPECIFIED || (specHeightWidth == MeasureSpec.AT_MOST &&
				maxWidth < specWidth)) {
			width = maxWidth;
		} else {
			width = specWidth;
		}

		int specHeight = MeasureSpec.getSize(heightMeasureSpec);
		int specHeightMode = MeasureSpec.getMode(heightMeasureSpec);
		if (specHeightMode == MeasureSpec.UNSPECIFIED || (specHeightMode == MeasureSpec.AT_MOST &&
				maxHeight < specHeight)) {
			height = maxHeight;
		} else {
			height = specHeight;
		}

		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The button's own drawing comes first, so the image is painted over it.
		super.onDraw(canvas);

		Drawable drawable;
		if (isChecked()) {
			drawable = drawableOn;
		} else {
			drawable = drawableOff;
		}

		if (drawable == null) return;

		contentRect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() -
				getPaddingBottom());
		drawImage(canvas, drawable, contentRect);
	}

	private void drawImage(Canvas canvas, Drawable drawable, Rect containerRect) {
		int drawableWidth = drawable.getIntrinsicWidth();
		int drawableHeight = drawable.getIntrinsicHeight();
		float scaleX = (float) containerRect.width() / drawableWidth;
		float scaleY = (float) containerRect.height() / drawableHeight;
		// The smaller scale keeps the whole image inside the area: a 50x50 image in a 100x60 area
		// scales by min(2, 1.2) = 1.2 to 60x60 and is placed 20 pixels in from the left, flush
		// with the top.
		float scale = Math.min(scaleX, scaleY);
		int scaledWidth = Math.round(drawableWidth * scale);
		int scaledHeight = Math.round(drawableHeight * scale);
		int left = containerRect.left + (containerRect.width() - scaledWidth) / 2;
		int top = containerRect.top + (containerRect.height() - scaledHeight) / 2;
		drawable.setBounds(left, top, left + scaledWidth, top + scaledHeight);
		drawable.draw(canvas);
	}
}
