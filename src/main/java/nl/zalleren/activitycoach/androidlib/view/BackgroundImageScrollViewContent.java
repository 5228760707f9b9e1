package nl.zalleren.activitycoach.androidlib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * View for the content of the scroll view in a
 * BackgroundImageScrollViewContainer. Its width is the larger of the width of
 * its child and the width of the background image. Its height is the height
 * of its child plus the height of the background image, so it leaves empty
 * space at the bottom based on the image height.
 * 
 * <p>The background image is not a child of this view. It is set by the
 * BackgroundImageScrollViewContainer.</p>
 */
public class BackgroundImageScrollViewContent extends ViewGroup {
	private BackgroundImage backgroundImage;

	public BackgroundImageScrollViewContent(Context context) {
		super(context);
	}
	
	public BackgroundImageScrollViewContent(Context context,
			AttributeSet attrs) {
		super(context, attrs);
	}
	
	public BackgroundImageScrollViewContent(Context context,
			AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	public BackgroundImage getBackgroundImage() {
		return backgroundImage;
	}

	public void setBackgroundImage(BackgroundImage backgroundImage) {
		this.backgroundImage = backgroundImage;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The measured size set here is replaced by setMeasuredDimension at the end.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// The width is the larger of the child width and the background image
		// width.
		int width = 0;
		if (getChildCount() != 0) {
			View child = getChildAt(0);
			// Only the first child is considered. Further children are not measured or laid out.
			ViewUtils.measureView(child, null, null);
			width = child.getMeasuredWidth();
		}
		if (backgroundImage != null) {
			ViewUtils.measureView(backgroundImage, null, null);
			if (backgroundImage.getMeasuredWidth() > width) {
				width = backgroundImage.getMeasuredWidth();
			}
		}
		
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		if (widthMode != MeasureSpec.UNSPECIFIED &&
				(widthMode != MeasureSpec.AT_MOST || width >= widthSize)) {
			width = widthSize;
		}
		
		int height = 0;
		if (getChildCount() != 0) {
			View child = getChildAt(0);
			ViewUtils.measureView(child, width, null);
			height = child.getMeasuredHeight();
		}
		if (backgroundImage != null) {
			ViewUtils.measureView(backgroundImage, width, null);
			// The image height is added below the child, so scrolling to the end reveals the area
			// where the container draws the image. For example, child 500 and image 300 give 800.
			height += backgroundImage.getMeasuredHeight();
		}

		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		if (heightMode != MeasureSpec.UNSPECIFIED &&
				(heightMode != MeasureSpec.AT_MOST || height >= heightSize)) {
			height = heightSize;
		}

		if (getChildCount() != 0) {
			// Measure the child again with its available height which is
			// calculated using the image height.
			int childHeight = height;
			if (backgroundImage != null) {
				childHeight -= backgroundImage.getMeasuredHeight();
			}
			ViewUtils.measureView(getChildAt(0), width, childHeight);
		}

		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (getChildCount() == 0) {
			return;
		}
		View child = getChildAt(0);
		// The child sits at the top. The space below it stays empty for the image, which is drawn
		// by the container, not by this view.
		child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
	}
}
