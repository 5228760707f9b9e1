/*
 * Fills its parent with a clickable overlay background and places one inflated CalendarView inside
 * it. Measuring takes the calendar's natural size, raises its width to a minimum and adds a margin
 * on each side. Layout then widens the calendar up to a maximum width and positions it. It is
 * placed either centered in the margin-inset area or centered on a preferred window point clamped
 * into that area. The preferred point must be set before layout for it to take effect.
 */
package nl.zalleren.activitycoach.androidlib.view.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.view.ViewUtils;

/**
 * A fragment view that displays and positions a {@link CalendarView}.
 */
public class CalendarFragmentView extends ViewGroup {

	private CalendarView calendarView;
	private int[] preferredTopCenter = null;

	/**
	 * These are buffers reused across measure and layout passes, so those passes make no new
	 * allocations. minCalendarSize holds the calendar's natural size in its right and bottom
	 * fields.
	 */
	private final Rect minCalendarSize = new Rect();
	private final int[] locationInWindow = new int[2];
	private final Rect layoutSpace = new Rect();
	private final Rect measureRect = new Rect();

	public CalendarFragmentView(Context context) {
		super(context);
		init(context);
	}

	public CalendarFragmentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CalendarFragmentView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context) {
		Resources res = getResources();

		setClickable(true);
		setBackgroundColor(res.getColor(R.color.fragment_overlay));

		LayoutInflater inflater = LayoutInflater.from(context);
		calendarView = (CalendarView)inflater.inflate(R.layout.view_calendar,
				this, false);
		addView(calendarView);
	}

	public void setPreferredTopCenter(int[] preferredTopCenter) {
		this.preferredTopCenter = preferredTopCenter;
	}

	public CalendarView getCalendarView() {
		return calendarView;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		measureCalendar();

		Resources res = getResources();
		int margin = res.getDimensionPixelSize(R.dimen.major_margin);
		int width = minCalendarSize.right + margin * 2;
		int height = minCalendarSize.bottom + margin * 2;

		// ViewUtils.onMeasure receives the parent's specs and the needed width and height, and the
		// final size is read back from measureRect's right and bottom.
		ViewUtils.onMeasure(widthMeasureSpec, heightMeasureSpec, width, height,
				measureRect);
		setMeasuredDimension(measureRect.right, measureRect.bottom);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		Resources res = getResources();
		measureCalendar();

		int calendarWidth = minCalendarSize.right;

		int calendarMaxWidth =
				res.getDimensionPixelSize(R.dimen.view_calendar_max_width);
		int margin = res.getDimensionPixelSize(R.dimen.major_margin);
		// The window location turns the preferred point, which is in window coordinates, into this
		// view's own coordinates.
		getLocationInWindow(locationInWindow);
		layoutSpace.set(margin, margin, getWidth() - margin,
				getHeight() - margin);
		int layoutW = layoutSpace.width();
		int layoutH = layoutSpace.height();

		// The maximum width is capped by the available space, but the result never drops below the
		// natural width. For example, natural 600, max 800 and space 700 give 700, while space 500
		// gives 600, which overflows the margins.
		calendarWidth = Math.max(calendarWidth,
				Math.min(calendarMaxWidth, layoutW));

		int wms = MeasureSpec.makeMeasureSpec(calendarWidth,
				MeasureSpec.EXACTLY);
		// Height is measured unconstrained at the chosen width, so it can exceed the available
		// height; in that case it is centered and spills past both margins.
		int hms = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		calendarView.measure(wms, hms);

		int calendarHeight = calendarView.getMeasuredHeight();

		int calendarX;
		// The preferred center is used only when the calendar fits, and the result is clamped into
		// the inset area. For example, center x 100, view at window x 0, width 400 and left 16
		// give -100, which is clamped to 16.
		if (preferredTopCenter != null && calendarWidth < layoutW) {
			calendarX = preferredTopCenter[0] - locationInWindow[0] -
					calendarWidth / 2;
			calendarX = Math.max(layoutSpace.left,
					Math.min(layoutSpace.right - calendarWidth, calendarX));
		}
		else {
			calendarX = layoutSpace.left + (layoutW - calendarWidth) / 2;
		}

		int calendarY;
		if (preferredTopCenter != null && calendarHeight < layoutH) {
			calendarY = preferredTopCenter[1] - locationInWindow[1] -
					calendarHeight / 2;
			calendarY = Math.max(layoutSpace.top,
					Math.min(layoutSpace.bottom - calendarHeight, calendarY));
		}
		else {
			calendarY = layoutSpace.top + (layoutH - calendarHeight) / 2;
		}

		calendarView.layout(calendarX, calendarY, calendarX + calendarWidth,
				calendarY + calendarHeight);
	}

	private void measureCalendar() {
		Resources res = getResources();
		int wms = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int hms = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		calendarView.measure(wms, hms);

		minCalendarSize.right = calendarView.getMeasuredWidth();
		int measuredW = calendarView.getMeasuredWidth();
		int minW = res.getDimensionPixelSize(R.dimen.view_calendar_min_width);
		if (measuredW < minW) measuredW = minW;
		minCalendarSize.set(0, 0, measuredW, calendarView.getMeasuredHeight());
	}
}
