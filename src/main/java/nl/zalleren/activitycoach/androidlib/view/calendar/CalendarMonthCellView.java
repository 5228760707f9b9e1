/*
 * Shows one month as a full-width text cell, restyled by updateStyle from three flags: contains
 * today, has data and selectable. Each setter stores its flag and restyles the cell; only the
 * data-mark setter returns early on an unchanged value. Unlike the date cell, its layout size
 * never changes after init.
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

/**
 * A month cell in the calendar view, used to show one specific month.
 */
public class CalendarMonthCellView extends AppCompatTextView {
	/**
	 * Cell height in density-independent pixels, converted to pixels in init; for example, 70 at
	 * density 3 gives 210 px.
	 */
	private static final int HEIGHT = 70;

	private boolean hasToday = false;
	private boolean hasDataMark = false;
	/**
	 * True if this cell should allow selection.
	 */
	private boolean selectable = true;

	public CalendarMonthCellView(Context context) {
		super(context);
		init();
	}

	public CalendarMonthCellView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CalendarMonthCellView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		Resources res = getResources();
		float density = res.getDisplayMetrics().density;
		int cellSize = Math.round(HEIGHT * density);

		setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, cellSize));
		setBackgroundResource(R.drawable.white_rect_ripple);
		setGravity(Gravity.CENTER);
		setSingleLine(true);
		setEllipsize(TextUtils.TruncateAt.END);
		setTextSize(TypedValue.COMPLEX_UNIT_PX,
				res.getDimension(R.dimen.constant_medium_text_size));

		updateStyle();
	}

	public void setHasToday(boolean hasToday) {
		this.hasToday = hasToday;
		updateStyle();
	}

	public void setHasDataMark(boolean hasDataMark) {
		if (this.hasDataMark == hasDataMark) return;
		this.hasDataMark = hasDataMark;
		updateStyle();
	}

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
		updateStyle();
	}

	/**
	 * Text color priority runs from unselectable, to today, to no data, to data. Selectable cells
	 * get a ripple background and others a flat light grey. Bold is used only for selectable cells
	 * that have data or contain today.
	 */
	private void updateStyle() {
		Resources res = getResources();

		if (!selectable) {
			setTextColor(res.getColor(R.color.mid_light_grey_2));
		}
		else if (hasToday) {
			setTextColor(res.getColor(R.color.rrd_button_checked));
		}
		else if (!hasDataMark) {
			setTextColor(res.getColor(R.color.mid_grey));
		}
		else {
			setTextColor(res.getColor(R.color.text_darker));
		}

		if (selectable) {
			setBackgroundResource(R.drawable.white_rect_ripple);
		}
		else {
			setBackgroundColor(res.getColor(R.color.lightest_grey));
		}

		if (selectable && (hasDataMark || hasToday)) {
			setTypeface(Typeface.create(getTypeface(), Typeface.BOLD));
		}
		else {
			setTypeface(Typeface.create(getTypeface(), Typeface.NORMAL));
		}
	}
}
