package nl.zalleren.activitycoach.androidlib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

/**
 * View container which contains a background image and a scroll view. The
 * background image appears behind the scroll view, aligned to the bottom of
 * the container.
 *
 * <p>The content of the scroll view must be a
 * BackgroundImageScrollViewContent. It gets the background image, so that it
 * can leave space for the image at the bottom.</p>
 *
 * <p>The measurements and layout are achieved by overriding onMeasure and
 * onLayout as follows:</p>
 *
 * <ul>
 * <li>The BackgroundImage sizes itself based on its content.</li>
 * <li>BackgroundImageScrollViewContainer is resized to match the larger
 * width and height of its two children: the ScrollView, and the
 * BackgroundImage, within the space given by its parent.</li>
 * <li>The ScrollView is given the width and height of
 * BackgroundImageScrollViewContainer, and the BackgroundImage is
 * bottom-aligned.</li>
 * </ul>
 *
 * <p>Currently only one BackgroundImage is supported and it doesn't support
 * margins.</p>
 *
 * @see BackgroundImage
 * @see BackgroundImageScrollViewContent
 */
public class BackgroundImageScrollViewContainer extends ViewGroup {
	private BackgroundImage backgroundImage = null;
	private ScrollView scrollView = null;
	private BackgroundImageScrollViewContent content = null;
	
	public BackgroundImageScrollViewContainer(Context context) {
		super(context);
	}
	
	public BackgroundImageScrollViewContainer(Context context,
			AttributeSet attrs) {
		super(context, attrs);
	}
	
	public BackgroundImageScrollViewContainer(Context context,
			AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Children are recognized by type as they are added. The first child of the scroll view is
	 * cast without a check, so it must be a BackgroundImageScrollViewContent.
	 */
	@Override
	public void onViewAdded(View child) {
		super.onViewAdded(child);
		if (child instanceof BackgroundImage) {
			setBackgroundImage((BackgroundImage)child);
		} else if (child instanceof ScrollView) {
			initScrollView((ScrollView) child);
		}
	}

	private void initScrollView(ScrollView scrollView) {
		this.scrollView = scrollView;
		if (scrollView.getChildCount() != 0) {
			setContent((BackgroundImageScrollViewContent)
					scrollView.getChildAt(0));
		} else {
			// If the scroll view has no content yet, initialization is repeated once a child is
			// added. This replaces any hierarchy listener already set on the scroll view.
			scrollView.setOnHierarchyChangeListener(
					new OnHierarchyChangeListener() {
				@Override
				public void onChildViewAdded(View parent, View child) {
					initScrollView(scrollView);
				}
				@Override
				public void onChildViewRemoved(View parent, View child) {
				}
			});
		}
	}

	/**
	 * The image and the content may arrive in either order. Whichever arrives second links them.
	 */
	private void setBackgroundImage(BackgroundImage backgroundImage) {
		this.backgroundImage = backgroundImage;
		if (content != null) {
			content.setBackgroundImage(backgroundImage);
		}
	}

	private void setContent(BackgroundImageScrollViewContent content) {
		this.content = content;
		if (backgroundImage != null) {
			content.setBackgroundImage(backgroundImage);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = 0;
		int height = 0;

		if (scrollView != null) {
			// First pass: the natural width is the larger of the scroll view and image widths.
			ViewUtils.measureView(scrollView, 0, 0);
			width = scrollView.getMeasuredWidth();
		}
		if (backgroundImage != null) {
			ViewUtils.measureView(backgroundImage, 0, 0);
			if (backgroundImage.getMeasuredWidth() > width) {
				width = backgroundImage.getMeasuredWidth();
			}
		}

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		// EXACTLY takes the spec size, AT_MOST caps the width at the spec size, and UNSPECIFIED
		// keeps the natural width.
		if (widthMode != MeasureSpec.UNSPECIFIED &&
				(widthMode != MeasureSpec.AT_MOST || width >= widthSize)) {
			width = widthSize;
		}

		// Second pass at the final width, so the heights correspond to it.
		if (scrollView != null) {
			ViewUtils.measureView(scrollView, width, 0);
			height = scrollView.getMeasuredHeight();
		}
		if (backgroundImage != null) {
			ViewUtils.measureView(backgroundImage, width, 0);
			if (backgroundImage.getMeasuredHeight() > height) {
				height = backgroundImage.getMeasuredHeight();
			}
		}

		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		if (heightMode != MeasureSpec.UNSPECIFIED &&
				(heightMode != MeasureSpec.AT_MOST || height >= heightSize)) {
			height = heightSize;
		}

		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		if (scrollView != null) {
			// Re-measured to exactly the container size, so the scroll view fills it whatever was
			// measured before.
			ViewUtils.measureView(scrollView, getWidth(), getHeight());
			scrollView.layout(0, 0, scrollView.getMeasuredWidth(),
					scrollView.getMeasuredHeight());
		}
		if (backgroundImage != null) {
			ViewUtils.measureView(backgroundImage, getWidth(), null);
			int imageHeight = backgroundImage.getMeasuredHeight();
			// Bottom-aligned: for example, a container 800 tall with an image 300 tall puts the
			// image top at 500.
			backgroundImage.layout(0, getHeight()-imageHeight,
					backgroundImage.getMeasuredWidth(), getHeight());
		}
	}
}
