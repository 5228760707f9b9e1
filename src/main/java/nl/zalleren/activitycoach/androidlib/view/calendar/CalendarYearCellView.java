/*
 * A centred, single-line, fixed-height text cell whose text colour, background and weight follow
 * three flags: selectable, has today and has a data mark. Each setter stores its flag and then
 * updateStyle recomputes the whole style from all three.
 */
package nl.zalleren.activitycoach.androidlib.view.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;

import nl.zalleren.activitycoach.androidlib.R;

public class CalendarYearCellView extends AppCompatTextView {
	/**
	 * Turned into pixels with the screen density in init, e.g. density 2 gives 140 px.
	 */
	private static final int HEIGHT = 70; // dp

	private boolean hasToday = false;
	private boolean hasDataMark = false;
	private boolean selectable = true;

	public CalendarYearCellView(Context context) {
		super(context);
		init();
	}

	public CalendarYearCellView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CalendarYearCellView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public void setHasToday(boolean hasToday) {
		this.hasToday = hasToday;
		updateStyle();
	}

	public void setHasDataMark(boolean hasDataMark) {
		// Only this setter skips restyling when the flag is unchanged.
		if (this.hasDataMark == hasDataMark) return;
		this.hasDataMark = hasDataMark;
		updateStyle();
	}

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
		updateStyle();
	}

	private void init() {
		Resources res = getResources();
		int height = Math.round(res.getDisplayMetrics().density * HEIGHT);
		setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, height));
		setBackgroundResource(R.drawable.white_rect_ripple);
		setGravity(Gravity.CENTER);
		setSingleLine(true);
		setEllipsize(TextUtils.TruncateAt.END);
		setTextSize(TypedValue.COMPLEX_UNIT_PX,
				res.getDimension(R.dimen.constant_medium_text_size));
		updateStyle();
	}

	/**
	 * The colour checks run in priority order: not selectable overrides today, and today overrides
	 * the data mark.
	 */
	private void updateStyle() {
		Resources res = getResources();
		if (!selectable) {
			setTextColor(res.getColor(R.color.mid_light_grey_2));
		} else if (hasToday) {
			setTextColor(res.getColor(R.color.rrd_button_checked));
		} else if (!hasDataMark) {
			// hasDataMark is false.
			setTextColor(res.getColor(R.color.mid_grey));
		} else {
			// hasDataMark is true.
			setTextColor(res.getColor(R.color.text_darker));
		}

		// A selectable cell gets the ripple back because an unselectable one replaces it with a
		// flat colour.
		if (selectable) {
			setBackgroundResource(R.drawable.white_rect_ripple);
		} else {
			setBackgroundColor(res.getColor(R.color.lightest_grey));
		}

		// Bold only for selectable cells that are today or marked; the style is derived from the
		// current typeface, so its family stays the same.
		if (selectable && (hasDataMark || hasToday)) {
			setTypeface(Typeface.create(getTypeface(), Typeface.BOLD));
		} else {
			setTypeface(Typeface.create(getTypeface(), Typeface.NORMAL));
		}
	}
}
