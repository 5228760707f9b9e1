/*
 * Draws an image clipped to a rounded rectangle and, when the view is both selectable and
 * selected, strokes a rounded border around it. XML attributes and setters write into one
 * DrawInputFields holder. onDraw compares that holder and the current drawable with the snapshot
 * kept in DrawProperties, and calls updateDrawProperties only when they differ; onSizeChanged
 * always rebuilds. The rebuild renders a masked bitmap, records its position and prepares the
 * border. onMeasure reserves the same border space on each side that the rebuild insets the image
 * by.
 */
package nl.zalleren.activitycoach.androidlib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import androidx.appcompat.widget.AppCompatImageView;

import nl.zalleren.activitycoach.androidlib.R;

public class SelectableImageView extends AppCompatImageView {
	/**
	 * Sizes here are in dp; the DrawInputFields constructor multiplies them by display density, so
	 * a 4dp width becomes 8 px at density 2.
	 */
	private static final float DEFAULT_CORNER_RADIUS = 0f;
	private static final int DEFAULT_SELECTION_COLOR = Color.BLACK;
	private static final float DEFAULT_SELECTION_WIDTH = 4f;
	private static final float DEFAULT_SELECTION_MARGIN = 0f;

	/**
	 * Live input values, read by onMeasure and updateDrawProperties; a copy in drawProperties
	 * records what the current cache was built from.
	 */
	private DrawInputFields drawInputFields;
	/**
	 * The draw properties. If this field is null, the properties should be
	 * calculated using {@link #updateDrawProperties()}.
	 */
	private DrawProperties drawProperties = null;
	
	public SelectableImageView(Context context) {
		super(context);
		init(context, null);
	}
	
	public SelectableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}
	
	public SelectableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}

	/**
	 * Starts from the density-scaled defaults and overrides only the attributes present in XML;
	 * with null attrs the defaults stay.
	 */
	private void init(Context context, AttributeSet attrs) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		drawInputFields = new DrawInputFields();
		if (attrs != null) {
			// A one-element array, so index 0 in the TypedArray below refers to android:radius.
			int[] attrsArr = new int[] { android.R.attr.radius };
			TypedArray ta = context.getTheme().obtainStyledAttributes(attrs,
					attrsArr, 0, 0);
			drawInputFields.radius = ta.getDimension(0, drawInputFields.radius);
			ta.recycle();
			ta = context.getTheme().obtainStyledAttributes(attrs,
					R.styleable.SelectableImageView, 0, 0);
			drawInputFields.selectable = ta.getBoolean(R.styleable.SelectableImageView_selectable,
					drawInputFields.selectable);
			drawInputFields.selected = ta.getBoolean(R.styleable.SelectableImageView_selected,
					drawInputFields.selected);
			drawInputFields.selectionColor = ta.getColor(
					R.styleable.SelectableImageView_selectionColor,
					drawInputFields.selectionColor);
			drawInputFields.selectionWidth = ta.getDimension(
					R.styleable.SelectableImageView_selectionWidth,
					drawInputFields.selectionWidth);
			drawInputFields.selectionMargin = ta.getDimension(
					R.styleable.SelectableImageView_selectionMargin,
					drawInputFields.selectionMargin);
			ta.recycle();
		}
	}

	public float getRadius() {
		return drawInputFields.radius;
	}

	public void setRadius(float radius) {
		this.drawInputFields.radius = radius;
	}

	public boolean isSelectable() {
		return drawInputFields.selectable;
	}

	public void setSelectable(boolean selectable) {
		this.drawInputFields.selectable = selectable;
	}

	/**
	 * Reports the local flag rather than View's own selected state; setSelected keeps the two in
	 * step.
	 */
	@Override
	public boolean isSelected() {
		return drawInputFields.selected;
	}

	@Override
	public void setSelected(boolean selected) {
		this.drawInputFields.selected = selected;
		// Also updates View's selected and drawable state, so state-based behaviour of the
		// superclass still works.
		super.setSelected(selected);
	}

	public int getSelectionColor() {
		return drawInputFields.selectionColor;
	}

	public void setSelectionColor(int selectionColor) {
		this.drawInputFields.selectionColor = selectionColor;
	}

	public float getSelectionWidth() {
		return drawInputFields.selectionWidth;
	}

	public void setSelectionWidth(int selectionWidth) {
		this.drawInputFields.selectionWidth = selectionWidth;
	}

	public float getSelectionMargin() {
		return drawInputFields.selectionMargin;
	}

	public void setSelectionMargin(float selectionMargin) {
		this.drawInputFields.selectionMargin = selectionMargin;
	}
	
	/**
	 * The desired size is the drawable's intrinsic size plus padding, plus border space on both
	 * sides when selectable. For example, a 100x80 drawable with no padding, width 4 and margin
	 * 2.5 gives ceil(6.5)*2 = 14, so 114x94.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable drawable = getDrawable();
		// Without a drawable, and for drawables without an intrinsic size (-1), the size is 0
		// before adding padding.
		int desiredWidth = drawable == null ? 0 : drawable.getIntrinsicWidth();
		if (desiredWidth < 0) desiredWidth = 0;
		int desiredHeight = drawable == null ? 0 : drawable.getIntrinsicHeight();
		if (desiredHeight < 0) desiredHeight = 0;
		
		desiredWidth += getPaddingLeft() + getPaddingRight();
		desiredHeight += getPaddingTop() + getPaddingBottom();
		if (drawInputFields.selectable) {
			int margins = (int)Math.ceil(drawInputFields.selectionWidth +
					drawInputFields.selectionMargin) * 2;
			desiredWidth += margins;
			desiredHeight += margins;
		}
		
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int width;
		// EXACTLY takes the parent's size, AT_MOST caps the desired size at it, and UNSPECIFIED
		// uses the desired size as is; height follows the same rule.
		if (widthMode == MeasureSpec.EXACTLY) {
			width = widthSize;
		} else if (widthMode == MeasureSpec.AT_MOST) {
			width = desiredWidth < widthSize ? desiredWidth : widthSize;
		} else {
			width = desiredWidth;
		}
		
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int height;
		if (heightMode == MeasureSpec.EXACTLY) {
			height = heightSize;
		} else if (heightMode == MeasureSpec.AT_MOST) {
			height = desiredHeight < heightSize ? desiredHeight :
					heightSize;
		} else {
			height = desiredHeight;
		}
		
		setMeasuredDimension(width, height);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The bitmap size depends on the view size, and isUpdateDrawPropertiesNeeded does not
		// compare sizes, so the rebuild happens here.
		updateDrawProperties();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// The cache is rebuilt only when none exists, the drawable instance changed or an input
		// field changed.
		if (isUpdateDrawPropertiesNeeded()) {
			updateDrawProperties();
		}
		
		// The bitmap is null without a drawable, or when no image area is left after padding and
		// border space.
		if (drawProperties.maskedBitmap == null) return;
		canvas.drawBitmap(drawProperties.maskedBitmap, drawProperties.imgLeft,
				drawProperties.imgTop, drawProperties.imgPaint);
		if (drawProperties.selectRect == null) return;
		canvas.drawRoundRect(drawProperties.selectRect,
				drawProperties.selectRadius, drawProperties.selectRadius,
				drawProperties.selectPaint);
	}
	
	/**
	 * The drawable is compared by reference, so new content drawn by the same Drawable instance
	 * does not trigger a rebuild; padding is not compared either.
	 */
	private boolean isUpdateDrawPropertiesNeeded() {
		if (drawProperties == null) return true;
		if (drawProperties.drawable != getDrawable()) return true;
		return !drawProperties.drawInputFields.equals(drawInputFields);
	}

	private void updateDrawProperties() {
		drawProperties = new DrawProperties();
		drawProperties.drawable = getDrawable();
		// A copy rather than a reference, so later setter changes make equals fail and trigger a
		// rebuild.
		drawProperties.drawInputFields = new DrawInputFields(drawInputFields);
		Rect contentRect = new Rect(getPaddingLeft(), getPaddingTop(),
				getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
		Rect imgRect = new Rect(contentRect);
		if (drawInputFields.selectable) {
			int margins = (int)Math.ceil(drawInputFields.selectionWidth +
					drawInputFields.selectionMargin);
			// Same per-side amount that onMeasure reserves, so the image keeps its size inside the
			// added space.
			imgRect.inset(margins, margins);
		}
		// Returning here leaves the new drawProperties with a null bitmap but a current snapshot.
		// onDraw then draws nothing and does not rebuild again until an input or the drawable
		// changes.
		if (drawProperties.drawable == null || (imgRect.width() <= 0) ||
				(imgRect.height() <= 0)) return;
			
		// Calculate the bitmap for the mask
		Rect imgOffsetRect = new Rect(imgRect);
		// Moved to the origin so both bitmaps are exactly image-sized; imgLeft and imgTop place
		// them back on the view canvas.
		imgOffsetRect.offset(-imgRect.left, -imgRect.top);
		Bitmap bmp = Bitmap.createBitmap(imgOffsetRect.width(),
				imgOffsetRect.height(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setColor(Color.WHITE);
		p.setStyle(Paint.Style.FILL);
		// Only the alpha of this opaque rounded rectangle matters; it serves as the mask for the
		// DST_IN pass below.
		canvas.drawRoundRect(new RectF(imgOffsetRect), drawInputFields.radius,
				drawInputFields.radius, p);
		
		Bitmap maskedBitmap = Bitmap.createBitmap(imgOffsetRect.width(),
				imgOffsetRect.height(), Bitmap.Config.ARGB_8888);
		canvas = new Canvas(maskedBitmap);
		// The drawable is given the whole image area as its bounds, so it draws into the full
		// bitmap.
		drawProperties.drawable.setBounds(imgOffsetRect);
		drawProperties.drawable.draw(canvas);
		p = new Paint();
		// DST_IN keeps the drawn image only where the mask is opaque, which cuts away the rounded
		// corners.
		p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		canvas.drawBitmap(bmp, 0, 0, p);
		drawProperties.imgLeft = imgRect.left;
		drawProperties.imgTop = imgRect.top;
		drawProperties.maskedBitmap = maskedBitmap;
		drawProperties.imgPaint = new Paint();
		
		// Without both flags, selectRect stays null and onDraw stops after the image.
		if (drawInputFields.selectable && drawInputFields.selected) {
			// A stroke is centred on its path, so the path sits margin plus half the width outside
			// the image. With margin 2 and width 4 the offset is 4, and the stroke covers 2 to 6
			// px outside the image, within the ceil(6) px reserved.
			float offset = drawInputFields.selectionMargin +
					drawInputFields.selectionWidth / 2;
            RectF borderRect = new RectF(imgRect);
            borderRect.inset(-offset, -offset);
            Paint borderPaint = new Paint();
            borderPaint.setAntiAlias(true);
            borderPaint.setColor(drawInputFields.selectionColor);
            borderPaint.setStrokeWidth(drawInputFields.selectionWidth);
            borderPaint.setStyle(Paint.Style.STROKE);
            
            drawProperties.selectRect = borderRect;
            drawProperties.selectPaint = borderPaint;
            // Growing the radius by the offset keeps the border corners concentric with the image
            // corners, for example radius 8 and offset 4 give 12.
            drawProperties.selectRadius = drawInputFields.radius + offset;
		}
	}
	
	/**
	 * Value holder whose equals compares all six fields, so a copied snapshot can detect any
	 * change.
	 */
	private class DrawInputFields {
		public float radius;
		public boolean selectable;
		public boolean selected;
		public int selectionColor;
		public float selectionWidth;
		public float selectionMargin;
		
		/**
		 * Uses the enclosing view's resources for density, so it can only be created once the view
		 * has its context.
		 */
		public DrawInputFields() {
			DisplayMetrics dm = getResources().getDisplayMetrics();
			this.radius = DEFAULT_CORNER_RADIUS * dm.density;
			this.selectable = false;
			this.selected = false;
			this.selectionColor = DEFAULT_SELECTION_COLOR;
			this.selectionWidth = DEFAULT_SELECTION_WIDTH * dm.density;
			this.selectionMargin = DEFAULT_SELECTION_MARGIN * dm.density;
		}
		
		public DrawInputFields(DrawInputFields fields) {
			this.radius = fields.radius;
			this.selectable = fields.selectable;
			this.selected = fields.selected;
			this.selectionColor = fields.selectionColor;
			this.selectionWidth = fields.selectionWidth;
			this.selectionMargin = fields.selectionMargin;
		}

		@Override
		public int hashCode() {
			// -0.0f compares equal to +0.0f here, so both hash to 0; equals separates them, so
			// objects that are equal still hash alike.
			int result = (radius != +0.0f ? Float.floatToIntBits(radius) : 0);
			result = 31 * result + (selectable ? 1 : 0);
			result = 31 * result + (selected ? 1 : 0);
			result = 31 * result + selectionColor;
			result = 31 * result + (selectionWidth != +0.0f ? Float.floatToIntBits(selectionWidth) : 0);
			result = 31 * result + (selectionMargin != +0.0f ? Float.floatToIntBits(selectionMargin) : 0);
			return result;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			DrawInputFields that = (DrawInputFields) o;

			// Float.compare treats NaN as equal to itself, so a NaN input does not make every
			// onDraw rebuild.
			if (Float.compare(that.radius, radius) != 0) return false;
			if (selectable != that.selectable) return false;
			if (selected != that.selected) return false;
			if (selectionColor != that.selectionColor) return false;
			if (Float.compare(that.selectionWidth, selectionWidth) != 0) return false;
			return Float.compare(that.selectionMargin, selectionMargin) == 0;
		}
	}
	
	/**
	 * The draw properties of SelectableImageView.
	 */
	private class DrawProperties {
		/**
		 * drawable and drawInputFields record the inputs used; the other fields are outputs, and a
		 * null maskedBitmap means nothing is drawn.
		 */
		public Drawable drawable;
		public DrawInputFields drawInputFields;
		public int imgLeft = 0;
		public int imgTop = 0;
		public Bitmap maskedBitmap = null;
		public Paint imgPaint = null;
		public RectF selectRect = null;
		public Paint selectPaint = null;
		public float selectRadius = 0;
	}
}
