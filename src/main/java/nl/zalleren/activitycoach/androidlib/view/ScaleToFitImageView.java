/*
 * Measures and draws the view's drawable so that it is centred in the content area and only ever
 * shrunk, never enlarged, while keeping its aspect ratio. onMeasure derives the size from the
 * drawable's intrinsic size and the parent's limits. onDraw lazily recomputes the drawable bounds
 * through updateDrawProps, but only when drawPropsNeedsUpdate sees that the drawable or the
 * content rectangle has changed since the last recompute.
 */
package nl.zalleren.activitycoach.androidlib.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view that draws its {@link Drawable} centered in the content area.
 * If the drawable is larger than the content area, it is scaled down to fit
 * while keeping its aspect ratio. The measured dimensions are calculated such
 * that the drawable will maximally fit in the parent container.
 */
public class ScaleToFitImageView extends AppCompatImageView {
	private DrawInputs drawInputs = null;
	private final Rect drawableBounds = new Rect();
	
	public ScaleToFitImageView(@NonNull Context context) {
		super(context);
	}

	public ScaleToFitImageView(@NonNull Context context,
							   @Nullable AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ScaleToFitImageView(@NonNull Context context,
							   @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable drawable = getDrawable();
		if (drawable == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		// Null means the parent imposes no limit in that direction, so that side plays no part in
		// the scale.
		Integer targetWidth = null;
		Integer targetHeight = null;

		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		if (widthMode == MeasureSpec.EXACTLY ||
				widthMode == MeasureSpec.AT_MOST) {
			targetWidth = widthSize;
		}
		
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		if (heightMode == MeasureSpec.EXACTLY ||
				heightMode == MeasureSpec.AT_MOST) {
			targetHeight = heightSize;
		}
		
		int drawableWidth = drawable.getIntrinsicWidth();
		int drawableHeight = drawable.getIntrinsicHeight();
		
		// Starting at 1 means the image can shrink but never grow. Example: a 200x100 drawable
		// with an AT_MOST width of 150 and an UNSPECIFIED height gives scale 0.75, so the size is
		// 150x75.
		double scale = 1f;
		if (targetWidth != null) {
			scale = Math.min(scale, targetWidth / (double)drawableWidth);
		}
		if (targetHeight != null) {
			scale = Math.min(scale, targetHeight / (double)drawableHeight);
		}
		
		int width = (int)Math.round(drawableWidth * scale);
		int height = (int)Math.round(drawableHeight * scale);

		// In that example, 150 is not less than 150, so the width takes widthSize (150), and the
		// UNSPECIFIED height takes 75.
		int resultWidth = (widthMode == MeasureSpec.UNSPECIFIED ||
				(widthMode == MeasureSpec.AT_MOST && width < widthSize)) ?
				width : widthSize;
		int resultHeight = (heightMode == MeasureSpec.UNSPECIFIED ||
				(heightMode == MeasureSpec.AT_MOST && height < heightSize)) ?
				height : heightSize;
		setMeasuredDimension(resultWidth, resultHeight);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// With no drawable, nothing is drawn and no draw inputs are cached.
		if (getDrawable() == null) return;
		if (drawPropsNeedsUpdate()) {
			updateDrawProps();
		}

		Drawable drawable = getDrawable();
		// The cached bounds are set on the drawable before each draw, so it draws at the computed
		// position.
		drawable.setBounds(drawableBounds);
		drawable.draw(canvas);
	}

	private void updateDrawProps() {
		createDrawInputs();
		Drawable drawable = getDrawable();
		int drawableWidth = drawable.getIntrinsicWidth();
		int drawableHeight = drawable.getIntrinsicHeight();
		int viewWidth = drawInputs.contentRect.width();
		int viewHeight = drawInputs.contentRect.height();

		// Scales down only. Example: a 200x50 drawable in a 100x100 content area gives scale
		// min(0.5, 2) = 0.5, so 100x25, placed at left = padLeft and top = padTop + 37 after
		// integer division.
		if (drawableWidth > viewWidth || drawableHeight > viewHeight) {
			double scale;
			scale = Math.min(viewWidth / (double)drawableWidth,
					viewHeight / (double)drawableHeight);
			drawableWidth = (int)Math.round(drawableWidth * scale);
			drawableHeight = (int)Math.round(drawableHeight * scale);
		}

		int left = drawInputs.contentRect.left + (viewWidth - drawableWidth) / 2;
		int top = drawInputs.contentRect.top + (viewHeight - drawableHeight) / 2;
		drawableBounds.set(left, top, left + drawableWidth,
				top + drawableHeight);
	}

	private void createDrawInputs() {
		// Reuses the same DrawInputs and Rect instances across updates, so each recompute does not
		// allocate.
		if (drawInputs == null) drawInputs = new DrawInputs();
		drawInputs.drawable = getDrawable();
		drawInputs.contentRect.set(getPaddingLeft(), getPaddingTop(),
				getWidth()-getPaddingRight(), getHeight()-getPaddingBottom());
	}

	private boolean drawPropsNeedsUpdate() {
		if (drawInputs == null) {
			return true;
		} else if (drawInputs.drawable != getDrawable()) {
			return true;
		} else if (drawInputs.contentRect.left != getPaddingLeft()) {
			return true;
		} else if (drawInputs.contentRect.top != getPaddingTop()) {
			return true;
		} else if (drawInputs.contentRect.right != getWidth()-getPaddingRight()) {
			return true;
		} else if (drawInputs.contentRect.bottom != getHeight()-getPaddingBottom()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Describes the properties that are used in updateDrawProps().
	 */
	private class DrawInputs {
		public Drawable drawable;
		public final Rect contentRect = new Rect();
	}
}
