package nl.zalleren.activitycoach.androidlib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;

import nl.zalleren.activitycoach.androidlib.R;

/**
 * View for a background image. The image is drawn aligned to the top right
 * and scaled to the view width, where the image width is a percentage of the
 * view width that depends on the display ratio.
 */
public class BackgroundImage extends View {
	/**
	 * Shared scratch buffer for all instances. getImageWidthPct overwrites it on every call and
	 * reads it immediately afterwards.
	 */
	private static final Point displaySize = new Point();
	
	private Drawable drawable = null;
	
	public BackgroundImage(Context context) {
		super(context);
		init(context, null);
	}
	
	public BackgroundImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}
	
	public BackgroundImage(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}
	
	private void init(Context context, AttributeSet attrs) {
		if (attrs == null) {
			return;
		}
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.BackgroundImage, 0, 0);
		for (int i=0; i<a.getIndexCount(); i++) {
			int index = a.getIndex(i);
			if (index == R.styleable.BackgroundImage_android_src) {
				drawable = a.getDrawable(index);
			}
		}
		a.recycle();
	}

	public Drawable getDrawable() {
		return drawable;
	}

	public void setDrawable(Drawable drawable) {
		this.drawable = drawable;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Requires the view to be attached to a window, because View.getDisplay returns null
		// otherwise.
		float pct = getImageWidthPct(this);
		int width = 0;
		int height = 0;
		if (drawable != null) {
			// For example, an image 1000 px wide on a 16:9 display (75%) measures 750 wide.
			width = Math.round(drawable.getIntrinsicWidth() * pct);
			height = drawable.getIntrinsicHeight();
		}

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		if (widthMode == MeasureSpec.UNSPECIFIED ||
				(widthMode == MeasureSpec.AT_MOST && width < widthSize)) {
			widthSize = width;
		}
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		if (width > 0) {
			// Keeps the aspect ratio of the scaled width. For example, intrinsic height 600,
			// scaled width 750 and final width 1500 give 600 * 1500 / 750 = 1200. Integer division
			// truncates.
			height = height * widthSize / width;
		} else {
			height = 0;
		}
		if (heightMode == MeasureSpec.UNSPECIFIED ||
				(heightMode == MeasureSpec.AT_MOST && height < heightSize)) {
			heightSize = height;
		}
		setMeasuredDimension(widthSize, heightSize);
	}
	
	/**
	 * Returns the image width as a percentage of the view width, depending on
	 * the ratio of the device display height and width. A 4:3 display gets
	 * 100%, a 16:9 display gets 75%, and ratios in between get a percentage
	 * in between.
	 *
	 * @param view the view
	 * @return the image width percentage
	 */
	public static float getImageWidthPct(View view) {
		// Measure screen height vs. width in pixels. The ratio ranges from
		// 4 / 3 for a 4:3 screen, to 16 / 9 for a 16:9 screen.
		Display display = view.getDisplay();
		display.getRealSize(displaySize);
		// Landscape displays give a ratio below 4/3 and are clamped to 100%. For example, a ratio
		// of 1.555 gives factor 0.5 and a width of 87.5%.
		float screenRatio = (float)displaySize.y / displaySize.x;
		// Compute a factor based on the screen ratio. A 16:9 screen gets
		// a factor 1, a 4:3 screen gets factor 0, and everything in between
		// gets factor 0 to 1.
		final float minRatio = 4f / 3f;
		final float maxRatio = 16f / 9f;
		float factor = (Math.max(minRatio, Math.min(maxRatio, screenRatio)) -
				minRatio) / (maxRatio - minRatio);
		// Compute the image width percentage using the factor. A
		// factor of 0 is mapped to width percentage 1; a factor of 1 is
		// mapped to width percentage 0.75.
		float widthPct = 0.75f + (1 - factor) * 0.25f;
		return widthPct;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (drawable == null) {
			return;
		}
		
		// Compute the image width.
		float pct = getImageWidthPct(this);
		int width = Math.round(drawable.getIntrinsicWidth() * pct);
		int height = drawable.getIntrinsicHeight();
		// Guards the divisions by width below.
		if (width == 0 || height == 0) {
			return;
		}
		
		int viewWidth = getWidth();
		// Scale the image so that the computed image width matches the view
		// width.
		int drawWidth = viewWidth * drawable.getIntrinsicWidth() / width;
		int drawHeight = viewWidth * height / width;
		
		drawable.setBounds(viewWidth-drawWidth, 0, viewWidth, drawHeight);
		drawable.draw(canvas);
	}
}
