/*
 * Draws a stretchable box just below a separate sensor icon view, with a pointer image at the
 * box's top edge under the icon's centre, and lays out the first child inside that box. The icon's
 * position is read in window coordinates and turned into this view's coordinates. onLayout and
 * onDraw each recompute it, along with a box height of at least minBoxHeight, so the child and the
 * drawn box stay aligned. The child is measured only when both the width and the height are exact.
 * setSensorIcon triggers a new layout and redraw.
 */
package nl.zalleren.activitycoach.androidlib.view.scaled;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.view.ViewUtils;

public class SensorConnectionBackground extends ViewGroup {
	
	/**
	 * Insets passed to ScaledNinePatchDrawable together with the image name, in the same scaled
	 * units as the other size constants.
	 */
	private static final float BG_LEFT = 16;
	private static final float BG_TOP = 28.75f;
	private static final float BG_RIGHT = 16;
	private static final float BG_BOTTOM = 16;
	/**
	 * Margins in scaled units, converted to whole pixels in init. The left and right margins bound
	 * the child's width and the box's sides. The top margin is the gap between the icon's bottom
	 * and the box's top.
	 */
	private static final int BG_MARGIN_LEFT = 32;
	private static final int BG_MARGIN_TOP = 2;
	private static final int BG_MARGIN_RIGHT = 10;
	
	/**
	 * The left and right content margins widen the drawn box beyond the background margins. The
	 * top and bottom margins add space above and below the child inside the box.
	 */
	private static final float CONTENT_MARGIN_LEFT = 2.25f;
	private static final float CONTENT_MARGIN_TOP = 14.5f;
	private static final float CONTENT_MARGIN_RIGHT = 2.25f;
	private static final float CONTENT_MARGIN_BOTTOM = 3;

	/**
	 * The pointer's size, and the distance subtracted from the horizontal target centre to get the
	 * pointer's left edge.
	 */
	private static final float POINTER_WIDTH = 20;
	private static final float POINTER_HEIGHT = 15;
	private static final float POINTER_OFFSET = 18.75f;
	
	private static final int MIN_BOX_HEIGHT = 40;

	private int minBoxHeight;
	private int bgMarginLeft;
	private int bgMarginTop;
	private int bgMarginRight;
	private int contentMarginLeft;
	private int contentMarginTop;
	private int contentMarginRight;
	private int contentMarginBottom;
	private int pointerWidth;
	private int pointerHeight;
	private int pointerOffset;
	private ScaledNinePatchDrawable backgroundDrawable;
	private Drawable pointerDrawable;
	/**
	 * When null, the icon rectangle is empty at the origin, so the box starts at bgMarginTop and
	 * the pointer is centred between the side margins.
	 */
	private View sensorIcon = null;
	
	// Cached per-layout objects
	private final int[] layoutLocation = new int[2];
	private final Rect sensorIconRect = new Rect();
	private final Rect drawRect = new Rect();

	public SensorConnectionBackground(Context context) {
		super(context);
		init(context);
	}

	public SensorConnectionBackground(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SensorConnectionBackground(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}
	
	/**
	 * Rounds every scaled size to pixels once, so that later layout and drawing use only integer
	 * arithmetic.
	 */
	private void init(Context context) {
		// A ViewGroup skips onDraw by default, and the box and pointer are drawn there.
		setWillNotDraw(false);
		backgroundDrawable = new ScaledNinePatchDrawable(context,
				"bg_sensor_status", BG_LEFT, BG_TOP, BG_RIGHT, BG_BOTTOM);
		ScaledViewUtils utils = new ScaledViewUtils(context);
		minBoxHeight = Math.round(utils.sizeScaledToPx(MIN_BOX_HEIGHT));
		bgMarginLeft = Math.round(utils.sizeScaledToPx(BG_MARGIN_LEFT));
		bgMarginRight = Math.round(utils.sizeScaledToPx(BG_MARGIN_RIGHT));
		bgMarginTop = Math.round(utils.sizeScaledToPx(BG_MARGIN_TOP));
		contentMarginLeft = Math.round(utils.sizeScaledToPx(
				CONTENT_MARGIN_LEFT));
		contentMarginTop = Math.round(utils.sizeScaledToPx(
				CONTENT_MARGIN_TOP));
		contentMarginRight = Math.round(utils.sizeScaledToPx(
				CONTENT_MARGIN_RIGHT));
		contentMarginBottom = Math.round(utils.sizeScaledToPx(
				CONTENT_MARGIN_BOTTOM));
		pointerWidth = Math.round(utils.sizeScaledToPx(POINTER_WIDTH));
		pointerHeight = Math.round(utils.sizeScaledToPx(POINTER_HEIGHT));
		pointerOffset = Math.round(utils.sizeScaledToPx(POINTER_OFFSET));
		pointerDrawable = ContextCompat.getDrawable(context,
				R.drawable.bg_sensor_status_pointer);
	}

	/**
	 * The icon position drives both where the child goes and where the box is drawn, so both a
	 * layout and a redraw are needed.
	 */
	public void setSensorIcon(View sensorIcon) {
		this.sensorIcon = sensorIcon;
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		if (widthMode != MeasureSpec.EXACTLY ||
				heightMode != MeasureSpec.EXACTLY) {
			// With any non-exact dimension, measuring is left to View's default and the child is
			// not measured.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		
		int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
		int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
		if (getChildCount() == 0) {
			// With no child, the view simply takes the full exact size.
			setMeasuredDimension(maxWidth, maxHeight);
			return;
		}
		
		View contentView = getChildAt(0);
		// For example, a width of 320 px with margins of 64 px and 20 px leaves 236 px for the
		// child.
		int availableWidth = maxWidth - bgMarginLeft - bgMarginRight;
		if (availableWidth <= 0) {
			// With no room left, the child is still measured, at zero by zero, so its measured
			// size is defined for onLayout and onDraw.
			ViewUtils.measureView(contentView, null, null,
					0, 0);
			setMeasuredDimension(maxWidth, maxHeight);
			return;
		}
		ViewUtils.measureView(contentView, null, null,
				availableWidth, null);
		setMeasuredDimension(maxWidth, maxHeight);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (getChildCount() == 0) {
			return;
		}
		
		View contentView = getChildAt(0);
		// The box is at least minBoxHeight tall. A taller child sets the height itself, making the
		// centring offset below zero.
		int boxHeight = minBoxHeight;
		if (contentView.getMeasuredHeight() > boxHeight) {
			boxHeight = contentView.getMeasuredHeight();
		}

		// This depends on the icon having been laid out already. An icon that is not yet
		// positioned gives a stale or zero rectangle.
		getSensorIconRect(sensorIconRect);

		// The child sits contentMarginTop below the box top and is centred in the box. For
		// example, a box of 80 px with a 50 px child adds a 15 px offset.
		int childTop = sensorIconRect.bottom + bgMarginTop +
				contentMarginTop + ((boxHeight -
				contentView.getMeasuredHeight()) / 2);
		int childLeft = bgMarginLeft;
		contentView.layout(childLeft, childTop,
				childLeft + contentView.getMeasuredWidth(), childTop +
				contentView.getMeasuredHeight());
	}
	
	/**
	 * Subtracts this view's window location from the icon's window location, so the rectangle is
	 * in this view's coordinates. layoutLocation is reused for both calls.
	 */
	private void getSensorIconRect(Rect result) {
		if (sensorIcon == null) {
			result.set(0, 0, 0, 0);
		} else {
			sensorIcon.getLocationInWindow(layoutLocation);
			int sensorIconLeft = layoutLocation[0];
			int sensorIconTop = layoutLocation[1];
			getLocationInWindow(layoutLocation);
			int layoutLeft = layoutLocation[0];
			int layoutTop = layoutLocation[1];
			int x = sensorIconLeft - layoutLeft;
			int y = sensorIconTop - layoutTop;
			result.set(x, y, x + sensorIcon.getWidth(),
					y + sensorIcon.getHeight());
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		getSensorIconRect(sensorIconRect);
		// The sides extend past the background margins by the content margins, so the child's area
		// is inset within the image.
		int left = bgMarginLeft - contentMarginLeft;
		// This matches the top used in onLayout without contentMarginTop, so the child lands
		// contentMarginTop below the drawn top.
		int top = sensorIconRect.bottom + bgMarginTop;
		int right = getWidth() - bgMarginRight + contentMarginRight;
		int boxHeight = minBoxHeight;
		if (getChildCount() > 0) {
			View contentView = getChildAt(0);
			if (contentView.getMeasuredHeight() > boxHeight) {
				boxHeight = contentView.getMeasuredHeight();
			}
		}
		// The total height adds both content margins to the same box height rule used in onLayout.
		int bottom = top + contentMarginTop + boxHeight + contentMarginBottom;
		drawRect.set(left, top, right, bottom);
		backgroundDrawable.draw(canvas, drawRect);
		
		int pointerLeft;
		if (sensorIcon == null) {
			// With no icon, the pointer targets the midpoint of the region between the side
			// margins.
			pointerLeft = (bgMarginLeft + (getWidth() - bgMarginRight)) / 2 -
					pointerOffset;
		} else {
			pointerLeft = ((sensorIconRect.left + sensorIconRect.right) / 2) -
					pointerOffset;
		}
		// The pointer's top is level with the box's top, so it overlaps the box's upper edge.
		pointerDrawable.setBounds(pointerLeft, top,
				pointerLeft + pointerWidth, top + pointerHeight);
		pointerDrawable.draw(canvas);
	}

}
